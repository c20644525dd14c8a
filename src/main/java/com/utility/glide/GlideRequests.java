/*
 * Extends Glide's RequestManager so that every request it starts is a GlideRequest and its default
 * options are stored as GlideOptions. as() is the factory; the asBitmap, asDrawable, load and
 * download overrides call into the superclass, which routes through as(), and then cast the
 * result. setRequestOptions wraps any plain RequestOptions before it is stored.
 */
package com.utility.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {

	public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context)
	{
		super(glide, lifecycle, treeNode, context);
	}

	/**
	 * Every builder this manager creates passes through here. That is why the casts in the typed
	 * overrides below succeed.
	 */
	@Override
	public<ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass){
		return new GlideRequest<>(glide, this, resourceClass, context);
	}

	/**
	 * Synchronized on this manager so that concurrent changes to the default options are
	 * serialized. apply merges the new options into the current defaults, while
	 * setDefaultRequestOptions below replaces them.
	 */
	@Override
	public synchronized GlideRequests applyDefaultRequestOptions(RequestOptions options){
		return  (GlideRequests) super.applyDefaultRequestOptions(options);
	}

	@Override
	public  synchronized GlideRequests setDefaultRequestOptions(RequestOptions options){
		return (GlideRequests)super.setDefaultRequestOptions(options);
	}

	@Override
	public GlideRequests addDefaultRequestListener(RequestListener<Object> listener){
		return (GlideRequests) super.addDefaultRequestListener(listener);
	}

	/**
	 * Fixes the transcode type to Bitmap before any model is loaded, so later chained calls return
	 * GlideRequest<Bitmap>.
	 */
	@Override
	public GlideRequest<Bitmap> asBitmap(){
		return (GlideRequest<Bitmap>) super.asBitmap();
	}
	@Override
	public GlideRequest<GifDrawable> asGif(){
		return (GlideRequest<GifDrawable>)super.asGif();
	}
	@Override
	public GlideRequest<Drawable> asDrawable(){
		return (GlideRequest<Drawable>)super.asDrawable();
	}
	/**
	 * Load overloads on the manager default to a Drawable transcode type. Call asBitmap, asGif or
	 * asFile first to get a different output type.
	 */
	@Override
	public GlideRequest<Drawable> load(Bitmap bitmap){
		return (GlideRequest<Drawable>) super.load(bitmap);
	}

	@Override
	public GlideRequest<Drawable> load(Drawable drawable){
		return (GlideRequest<Drawable>)super.load(drawable);
	}

	@Override
	public GlideRequest<Drawable> load(String string){
		return (GlideRequest<Drawable>)super.load(string);
	}

	@Override
	public GlideRequest<Drawable> load(Uri uri){
		return (GlideRequest<Drawable>)super.load(uri);
	}

	@Override
	public GlideRequest<Drawable> load(File file){
		return (GlideRequest<Drawable>)super.load(file);
	}

	@Override
	public GlideRequest<Drawable> load(Integer resourceId){
		return (GlideRequest<Drawable>)super.load(resourceId);
	}

	@Deprecated
	@Override
	public GlideRequest<Drawable> load(URL url){
		return (GlideRequest<Drawable>)super.load(url);
	}

	@Override
	public GlideRequest<Drawable> load(byte[] model){
		return (GlideRequest<Drawable>)super.load(model);
	}


	@Override
	public GlideRequest<Drawable> load(Object model){
		return (GlideRequest<Drawable>)super.load(model);
	}

	/**
	 * Returns a File-typed builder for fetching the source into the cache without decoding it for
	 * display.
	 */
	@Override
	public GlideRequest<File> downloadOnly(){
		return (GlideRequest<File>)super.downloadOnly();
	}

	@Override
	public GlideRequest<File> download(Object model){
		return (GlideRequest<File>)super.download(model);
	}

	@Override
	public GlideRequest<File> asFile(){
		return (GlideRequest<File>)super.asFile();
	}

	/**
	 * A GlideOptions instance is stored as given. Any other RequestOptions is copied into a fresh
	 * GlideOptions through apply, so its settings carry over while the stored object is built from
	 * GlideOptions.
	 */
	@Override
	protected void setRequestOptions(RequestOptions toSet)
	{
		if (toSet instanceof GlideOptions)
		{
			super.setRequestOptions(toSet);
		} else
		{
			super.setRequestOptions(new GlideOptions().apply(toSet));
		}
	}


}
