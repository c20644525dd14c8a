package com.utility.glide;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * The entry Glide's annotation processor writes for the app's @GlideModule (the build does not run
 * that processor): Glide's requests typed as the app's GlideRequests.
 */
public final class GlideApp {
	private GlideApp() {
	}

	public static GlideRequests with(Context context) {
		return (GlideRequests) Glide.with(context);
	}
}
