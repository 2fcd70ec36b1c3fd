package com.rensavan.app.download

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Foreground service that fetches the downloads DownloadManagerApp queues (transfer in the next commit). */
class DownloadService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
