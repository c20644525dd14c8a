/*
 * Data-binding adapter that sets a bitmap on an ImageView through the loadBitmap attribute.
 */
package com.ui

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.databinding.BindingAdapter

object ImageLoader {

    @JvmStatic
    @BindingAdapter("loadBitmap")
    fun loadBitmap(imageView: ImageView, bitmap: Bitmap?){
        // A null bitmap leaves the current image in place.
        bitmap?.let {
            imageView.setImageBitmap(it)
        }
    }
}
