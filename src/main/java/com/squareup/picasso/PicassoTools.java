package com.squareup.picasso;

/**
 * Reaches Picasso's memory cache, which only Picasso's own package can see.
 */
public class PicassoTools {

    /** Forgets every image in the memory cache, so a file written anew under the same name is read again. */
    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
