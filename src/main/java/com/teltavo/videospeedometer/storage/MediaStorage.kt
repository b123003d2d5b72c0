/*
 * Writes trip photos and videos into folders under the app's external files directory and turns
 * byte counts into megabyte strings; availableStorage parses two such strings back, reading only
 * the number before the first space.
 */
package com.teltavo.videospeedometer.storage

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import java.io.File
import java.util.Locale

/** Trip media in the app's media folder; sizes are strings such as "12.50 MB". */
object MediaStorage {
    private const val MB = 1024.0 * 1024.0

    fun folder(context: Context, folder: String) = File(context.getExternalFilesDir(null), folder).apply { mkdirs() }

    fun saveImage(context: Context, bitmap: Bitmap, folder: String) {
        // createTempFile only picks a unique IMG_ .jpg name in the folder; the JPEG is written at
        // quality 100, and use closes the stream.
        File.createTempFile("IMG_", ".jpg", folder(context, folder)).outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
    }

    fun saveVideo(context: Context, videoFile: File, folder: String) {
        // Overwrites any file of the same name, then deletes the source.
        videoFile.copyTo(File(folder(context, folder), videoFile.name), true)
        videoFile.delete()
    }

    /**
     * For example, 10,223,616 bytes divided by 1,048,576 gives 9.75, formatted as "9.75 MB".
     */
    fun size(bytes: Long) = megabytes(bytes / MB)

    fun storageSpace() = size(Environment.getExternalStorageDirectory().freeSpace)

    fun totalStorage() = size(Environment.getExternalStorageDirectory().totalSpace)

    fun availableStorage(used: String, total: String) =
        megabytes(total.substringBefore(' ').toDouble() - used.substringBefore(' ').toDouble())

    private fun megabytes(value: Double) = String.format(Locale.US, "%.2f MB", value)
}
