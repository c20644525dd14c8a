/*
 * Sets up the app's Glide instance so its disk cache, kept in the photo cache directory, and its
 * memory cache share one size limit.
 */
package com.utility.glide

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.module.AppGlideModule

@com.bumptech.glide.annotation.GlideModule
class GlideModule : AppGlideModule() {
    /**
     * 1024 * 1024 * 50 = 52,428,800 bytes, applied as the maximum size of each cache separately.
     */
    private val CASHE: Long = 1024L * 1024 * 50

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        val cacheDir = Glide.getPhotoCacheDir(context)!!
        builder.setDiskCache(DiskLruCacheFactory(cacheDir.absolutePath, CASHE))
        builder.setMemoryCache(LruResourceCache(CASHE))
    }
}
