/*
 * Helpers that avoid loading images into views whose Activity is gone. They prefer a saved local
 * thumbnail over the remote cover.
 */
package com.rensavan.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File

/**
 * Unwraps ContextWrapper layers until an Activity is found. A null context counts as destroyed. A
 * context with no Activity behind it, such as the application context, counts as alive.
 */
fun Context?.isDestroyed(): Boolean {
    if (this == null) return true
    var ctx: Context? = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) {
            return ctx.isDestroyed || ctx.isFinishing
        }
        ctx = ctx.baseContext
    }
    return false
}

fun ImageView.loadThumbnail(movieId: String, coverUrl: String) {
    val ctx = context
    // Glide refuses to start a load for a destroyed Activity, so the load is skipped in that case.
    if (ctx.isDestroyed()) return

    val thumbnailFile = File(ctx.getDir("thumbnails", Context.MODE_PRIVATE), "${movieId}.jpg")
    Glide.with(ctx).apply {
        // An empty thumbnail file is treated as absent, so the remote cover is loaded and fully
        // disk-cached instead.
        if (thumbnailFile.exists() && thumbnailFile.length() > 0) {
            load(thumbnailFile).placeholder(R.drawable.bg_panel_card).centerCrop().into(this@loadThumbnail)
        } else {
            load(coverUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_panel_card).centerCrop().into(this@loadThumbnail)
        }
    }
}
