/*
 * Writes each line through one shared ATLogger and, unless toast is false, posts a toast of the
 * same message to the main looper, so callers on any thread can log; ATLogger.ToastLog then
 * decides whether the toast actually shows.
 */
package com.igaworks.adbrixtracersdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.igaworks.adbrixtracersdk.cores.ATLogger;

/**
 * Logs a line by its level (ATLogger.LOG_E to LOG_V) and, unless asked not to, shows it as a
 * toast log too: on the main thread, and only while toast logs are enabled.
 */
public class AdbrixLogger {
    private static final ATLogger logger = new ATLogger();

    public static void Logging(Context context, String tag, String msg, int level) {
        Logging(context, tag, msg, level, true);
    }

    public static void Logging(final Context context, String tag, final String msg, int level, boolean toast) {
        logger.Logging(tag, msg, level);
        // A null context skips only the toast; the log line above is still written.
        if (toast && context != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    ATLogger.ToastLog(msg, context);
                }
            });
        }
    }
}
