/*
 * Copies every existing episode file of a folder from the app's external Movies directory into the
 * shared video collection, then reports the result on the main thread. For each file it first
 * tries a MediaStore video entry and streams into it. If the insert returns null, it writes into a
 * public DCIM folder and asks the media scanner to index the file. Byte progress is counted across
 * the whole batch and throttled before reaching updateSaveBatchProgress. The run ends in either
 * showSaveSuccess or showSaveError, both switched to Dispatchers.Main.
 */
package com.rensavan.app

import android.app.Dialog
import android.content.ContentValues
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun saveBatchItems(
    folder: DownloadsFragment.FolderItem,
    fragment: DownloadsFragment,
    tvStatus: TextView,
    btnCancel: View,
    pbSaving: ProgressBar,
    ivSaved: View,
    view: View,
    dialog: Dialog
) {
    try {
        // Each episode path is resolved relative to the app-specific Movies directory. Missing
        // files are dropped silently, so the rest of the batch and its size total cover only files
        // that exist.
        val files = folder.episodes.map { File(fragment.requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), it.filePath) }.filter { it.exists() }
        // With nothing to copy, it returns before any MediaStore entry is created.
        if (files.isEmpty()) {
            withContext(Dispatchers.Main) { fragment.showNoValidFiles(tvStatus, btnCancel) }
            return
        }
        // Progress is measured against the batch total, not per file. With files of 300 and 700
        // bytes, after the first file and 200 bytes of the second, currentSaved is 500, which
        // shows as 50%.
        val totalSize = files.sumOf { it.length() }
        var currentSaved = 0L
        // This timestamp is shared by both copy branches and all files, so the throttle carries
        // across file boundaries.
        var lastProgressUpdate = System.currentTimeMillis()
        for (file in files) {
            val contentValues = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                // RELATIVE_PATH exists only from Android Q. Older versions get no folder hint
                // here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/RensaVan")
                }
            }
            val resolver = fragment.requireContext().contentResolver
            val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
            if (uri != null) {
                // If no stream opens, this file is skipped and its bytes never add to
                // currentSaved.
                val os = resolver.openOutputStream(uri) ?: continue
                os.use { out ->
                    FileInputStream(file).use { input ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        // read returns -1 at end of stream. The also block stores the count so the
                        // write uses only the bytes actually filled.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            out.write(buffer, 0, bytesRead)
                            currentSaved += bytesRead
                            val now = System.currentTimeMillis()
                            // This allows at most one UI update per 100 ms, so a large file does
                            // not queue a coroutine for every 8 KB chunk.
                            if (now - lastProgressUpdate > 100) { 
                                lastProgressUpdate = now
                                val progress = ((currentSaved.toDouble() / totalSize) * 100).toInt()
                                // The update is launched rather than awaited, so copying never
                                // waits for the UI.
                                fragment.lifecycleScope.launch(Dispatchers.Main) { updateSaveBatchProgress(pbSaving, progress, tvStatus) }
                            }
                        }
                    }
                }
            } else {
                // Fallback path writes to DCIM/RensaVan, matching the relative path used with
                // MediaStore.
                val destDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RensaVan")
                // mkdirs also creates any missing parent directories.
                if (!destDir.exists()) destDir.mkdirs()
                // The source name is kept, so an existing file with that name in the folder is
                // overwritten.
                val destFile = File(destDir, file.name)
                FileOutputStream(destFile).use { out ->
                    FileInputStream(file).use { input ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            out.write(buffer, 0, bytesRead)
                            currentSaved += bytesRead
                            val now = System.currentTimeMillis()
                            if (now - lastProgressUpdate > 100) { 
                                lastProgressUpdate = now
                                val progress = ((currentSaved.toDouble() / totalSize) * 100).toInt()
                                fragment.lifecycleScope.launch(Dispatchers.Main) { updateSaveBatchProgress(pbSaving, progress, tvStatus) }
                            }
                        }
                    }
                }
                // Files written directly bypass MediaStore, so the scan registers the file for
                // gallery apps. No MIME type or callback is passed.
                MediaScannerConnection.scanFile(fragment.requireContext(), arrayOf(destFile.toString()), null, null)
            }
        }
        // Success is shown only after the loop has finished every file.
        withContext(Dispatchers.Main) { showSaveSuccess(fragment, pbSaving, ivSaved, tvStatus, view, dialog) }
    } catch (e: Exception) {
        // Any exception stops the remaining files. Files already copied stay where they were
        // written.
        withContext(Dispatchers.Main) { showSaveError(fragment, tvStatus, e, btnCancel) }
    }
}
