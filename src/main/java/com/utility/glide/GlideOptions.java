package com.utility.glide;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options class Glide's annotation processor writes for the app's @GlideModule (the
 * build does not run that processor); the app adds no options of its own.
 */
public final class GlideOptions extends RequestOptions {
}
