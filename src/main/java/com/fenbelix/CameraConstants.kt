/*
 * Holds the picture file name, the camera permission request code and a toast helper that posts to
 * the UI thread.
 */
@file:JvmName("CameraConstants")

package com.fenbelix

import android.widget.Toast
import androidx.fragment.app.FragmentActivity

const val PIC_FILE_NAME = "sbc.jpg"
const val REQUEST_CAMERA_PERMISSION = 0x123

fun FragmentActivity.showToast(text: String) {
    runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
}
