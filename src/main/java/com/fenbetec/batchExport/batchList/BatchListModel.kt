/*
 * Holds one row's name, post, company and bitmap, and exposes a data-binding adapter that puts a
 * bitmap into an ImageView. It reports item_batch_list as its layout resource through the Binder
 * override.
 */
package com.fenbetec.batchExport.batchList

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.databinding.BindingAdapter
import com.domain.Binder
import com.fenbetec.R

class BatchListModel(var name:String="", var post:String="", var company:String="", var bitmap: Bitmap):Binder
{
    companion object
    {
        // Layouts that use the "loadBitmap" attribute call this; @JvmStatic gives data binding the
        // static method it needs.
        @BindingAdapter("loadBitmap")
        @JvmStatic
        fun load(imageView: ImageView, bitmap: Bitmap)
        {
            imageView.setImageBitmap(bitmap)
        }
    }

    override fun getLayoutRes() = R.layout.item_batch_list
}
