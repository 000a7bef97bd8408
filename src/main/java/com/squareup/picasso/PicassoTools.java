package com.squareup.picasso;

/**
 * Sits in Picasso's package to reach its memory cache, so a log-out drops the images of the
 * previous account.
 */
public final class PicassoTools {
    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
