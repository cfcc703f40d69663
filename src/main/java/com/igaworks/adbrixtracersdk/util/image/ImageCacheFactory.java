/*
 * Hands out one shared map of bitmaps per cache name from a single process-wide instance; asking
 * again with the same name returns the same map, so every user of a name sees the others' entries.
 */
package com.igaworks.adbrixtracersdk.util.image;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Named bitmap caches, keyed by image url; each is made on first use.
 */
public class ImageCacheFactory {
    private static final ImageCacheFactory instance = new ImageCacheFactory();
    private final Map<String, Map<String, Bitmap>> caches = new HashMap<String, Map<String, Bitmap>>();

    public static ImageCacheFactory getInstance() {
        return instance;
    }

    /**
     * Synchronized so two threads asking for a new name at once cannot each create and store a
     * different map.
     */
    public synchronized Map<String, Bitmap> get(String name) {
        Map<String, Bitmap> cache = caches.get(name);
        if (cache == null) {
            // Each map is a synchronized view, since bitmaps may be put into it from one thread
            // while others read it.
            cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
            caches.put(name, cache);
        }
        return cache;
    }
}
