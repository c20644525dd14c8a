package com.fenbelix.files

import android.media.Image
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Saves an [Image] into the specified [File].
 */
class ImageSaver
/**
 *
 * @param image The image to save.
 * @param file  The file in which the image will be saved.
 */
constructor(
    /**
     * The image
     */
    private val image: Image,
    /**
     * The file we save the image into.
     */
    private val file: File
) : Runnable {

    override fun run() {
        // Only plane 0 is written, which holds the full image only for single-plane formats like
        // JPEG.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        var output: FileOutputStream? = null
        try {
            output = FileOutputStream(file)
            output.write(bytes)
        } catch (e: IOException) {
            Log.e(TAG, e.toString())
        } finally {
            // Closed in finally so the image is released even if writing fails; errors are only
            // logged, so the file may be partial.
            image.close()
            if (null != output) {
                try {
                    output.close()
                } catch (e: IOException) {
                    Log.e(TAG, e.toString())
                }

            }
        }
    }

    companion object {

        /**
         * Tag for the [Log].
         */
        private const val TAG = "ImageSaver"
    }

}
