// Stand-in for CameraKit's camera device: photos are blank bitmaps of the view's size, videos empty files.
package com.wonderkiln.camerakit

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import java.io.File

interface CameraKitEventCallback<T> {
    fun callback(t: T)
}

class CameraKitImage(val bitmap: Bitmap)

class CameraKitVideo(val videoFile: File)

class CameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var quality = 0
    private var started = false
    private var video: Pair<File, CameraKitEventCallback<CameraKitVideo>>? = null

    fun setVideoQuality(videoQuality: Int) = run { quality = videoQuality }

    /**
     * Empty here, while CameraKit applies the JPEG quality and capture method to its output.
     */
    fun setJpegQuality(jpegQuality: Int) {}

    fun setMethod(method: Int) {}

    fun start() = run { started = true }

    fun stop() = run { started = false }

    fun captureImage(callback: CameraKitEventCallback<CameraKitImage>) {
        if (started) callback.callback(CameraKitImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
    }

    fun captureVideo(callback: CameraKitEventCallback<CameraKitVideo>) {
        if (started) video = File.createTempFile("video", ".mp4", context.cacheDir) to callback
    }

    fun stopVideo() {
        video?.let { (file, callback) -> video = null; callback.callback(CameraKitVideo(file)) }
    }
}
