/*
 * Stores a fetched bitmap in the caller's cache under the url given at construction, then hands it
 * to the subclass. A null bitmap or a null cache skips the store, but onResultCustom is still
 * called, with null in the first case.
 */
package com.igaworks.adbrixtracersdk.util.image;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * Told, on the main thread, of the bitmap that ImageDownloader fetched for its url, after the
 * bitmap was put in its cache. The SDK's callers pass null as the view and the options; they
 * are not used.
 */
public abstract class ImageDownloadAsyncCallback {
    private final String url;
    private final Map<String, Bitmap> cache;

    public ImageDownloadAsyncCallback(String url, Object view, Map<String, Bitmap> cache, Object options) {
        this.url = url;
        this.cache = cache;
    }

    void onResult(Bitmap bitmap) {
        if (bitmap != null && cache != null)
            cache.put(url, bitmap);
        onResultCustom(bitmap);
    }

    /** The bitmap, or null when it could not be fetched or decoded. */
    public abstract void onResultCustom(Bitmap bitmap);
}
