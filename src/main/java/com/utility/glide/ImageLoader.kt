/*
 * Shows card images in views through the generated Glide API, falling back to a watermark drawable
 * when there is nothing to show. It also downloads remote images into the data store.
 * createImagesFromUrl writes bitmaps under a key, and the id-based loadImage reads them back from
 * the same data store.
 */
package com.utility.glide

import android.graphics.Bitmap
import android.widget.ImageView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.fenbetec.R
import com.fenbetec.ScanBizCardApplication
import com.fenbetec.util.SBCLog

object ImageLoader {

    fun loadImage(imageView: ImageView, cardId: Long) {
        val dataStore = ScanBizCardApplication.getInstance().getDataStore()
        val image = dataStore.getImage(cardId)
        GlideApp
                .with(ScanBizCardApplication.getInstance().applicationContext)
                .load(image)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .placeholder(R.drawable.ic_watermark)
                .error(R.drawable.ic_watermark)
                .into(imageView)
    }

    fun loadImage(imageView: ImageView, bitmap: Bitmap?) {
        // With no bitmap there is nothing to load, so the watermark is set directly and no request
        // is made.
        if (bitmap == null) {
            imageView.setImageResource(R.drawable.ic_watermark)
        } else {
            GlideApp
                    .with(ScanBizCardApplication.getInstance().applicationContext)
                    .load(bitmap)
                    .placeholder(R.drawable.ic_watermark)
                    .error(R.drawable.ic_watermark)
                    .into(imageView)
        }
    }

    fun createImagesFromUrl(key: Long, url: String)  {
        val dataStore = ScanBizCardApplication.getInstance().getDataStore()
        // submit returns a future target rather than loading into a view, decoding the bitmap to
        // fit within 1024 by 720 pixels.
        val target = GlideApp.with(ScanBizCardApplication.getInstance().applicationContext)
                .asBitmap().load(url)
                .submit(1024, 720)
        try {
            // get blocks the calling thread until the load ends; any failure goes to the catch, is
            // logged, and leaves the data store unchanged.
            val bitmap = target.get()
            if (bitmap != null) {
                dataStore.setImage(key, bitmap)
                // The target is cleared only after a successful store, which releases the request
                // Glide holds for it.
                GlideApp.with(ScanBizCardApplication.getInstance().applicationContext).clear(target)
            }
        } catch (e: Exception) {
            SBCLog.e("Exception bitmap resource", e)
        }
    }
}
