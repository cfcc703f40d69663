/*
 * Each call starts a new thread that opens the url, decodes the stream into a bitmap and posts the
 * result to the main looper, where the callback caches and delivers it.
 */
package com.igaworks.adbrixtracersdk.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches and decodes images off the main thread. The SDK's callers pass null as the view, the
 * default image and the options; they are not used.
 */
public class ImageDownloader {

    public void download(final String url, Object view, Object defaultImage, Object options,
            final ImageDownloadAsyncCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                // Any failure, such as a bad url or a network error, is printed and leaves the
                // bitmap null; decodeStream also yields null for data that is not an image.
                try {
                    InputStream in = new URL(url).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied to a final local so the posted runnable can capture it.
                final Bitmap result = bitmap;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }
}
