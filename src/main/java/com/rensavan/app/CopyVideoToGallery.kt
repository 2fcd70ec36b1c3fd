/*
 * Saves a downloaded video into the shared gallery under DCIM/RensaVan. It first tries a
 * MediaStore insert and streams into the returned URI. If the insert yields no URI, it writes the
 * file directly and then asks the media scanner to index it. A local copy loop feeds throttled
 * progress to the UI. Success and failure handlers are both run on the main thread after the work
 * ends.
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
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Copies the file into the shared DCIM/RensaVan folder, reporting progress, then switches to the
 * main thread to show the saved state, or the error if any step throws.
 */
suspend fun DownloadsFragment.copyVideoToGallery(
    srcFile: File,
    pbSaving: ProgressBar,
    tvStatus: TextView,
    ivSaved: View,
    btnSave: View,
    dialog: Dialog,
    btnCancel: View
) {
    try {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, srcFile.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            // The relative-path column only exists from API 29, so older versions insert without
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/RensaVan")
            }
        }

        // These three values are captured and updated by copyStream below, so progress accumulates
        // across the whole copy.
        val totalSize = srcFile.length()
        var copied = 0L
        var lastUpdate = System.currentTimeMillis()

        // Copies in 8 KB chunks until read returns -1, adding each chunk's length to the running
        // byte count.
        fun copyStream(input: InputStream, output: OutputStream) {
            val buf = ByteArray(8192)
            var len: Int
            while (input.read(buf).also { len = it } != -1) {
                output.write(buf, 0, len)
                copied += len

                // Post progress to the UI at most every 100 ms
                val now = System.currentTimeMillis()
                if (now - lastUpdate > 100) {
                    lastUpdate = now
                    // The percentage is computed in floating point, so large files do not
                    // overflow. For example, 20 MB copied of a 50 MB file gives 40.
                    val progress = ((copied.toDouble() / totalSize) * 100).toInt()
                    // Progress posts are fire-and-forget launches, so the copy loop keeps running
                    // without waiting for the UI.
                    lifecycleScope.launch(Dispatchers.Main) {
                        updateSaveProgress(pbSaving, progress, tvStatus)
                    }
                }
            }
        }

        val resolver = requireContext().contentResolver
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        if (uri != null) {
            resolver.openOutputStream(uri)?.use { out ->
                srcFile.inputStream().use { input ->
                    copyStream(input, out)
                }
            }
        } else {
            // If MediaStore gave no URI, the code builds the public DCIM path itself and creates
            // the folder if it is missing.
            val galleryDir =
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RensaVan")
            if (!galleryDir.exists()) galleryDir.mkdirs()
            val outFile = File(galleryDir, srcFile.name)
            outFile.outputStream().use { out ->
                srcFile.inputStream().use { input ->
                    copyStream(input, out)
                }
            }
            // A direct file write is not indexed automatically, so a scan is requested for the
            // gallery to see it.
            MediaScannerConnection.scanFile(requireContext(), arrayOf(outFile.toString()), null, null)
        }

        withContext(Dispatchers.Main) {
            showSaveSuccess(pbSaving, ivSaved, tvStatus, btnSave, dialog)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showSaveError(e, tvStatus, btnCancel)
        }
    }
}
