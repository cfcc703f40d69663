/*
 * Starts the local answering server, reads back its request log over HTTP, and runs Robolectric's
 * main looper so that callbacks posted there are handled while a test waits for a result.
 */
package com.igaworks.adbrixtracersdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** The stand-in server for the tests, and waiting for its answers to be handled. */
public class StandIn {

    public static void start() throws Exception {
        StandInServer.start();
    }

    /** What the stand-in received so far, one line per request. */
    public static String received() throws Exception {
        try (InputStream in = new URL("http://api.adtracker.example/stand-in/log").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds, for 15 seconds at most. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        // 300 tries with a 50 ms sleep give the 15 seconds; the condition is checked after each
        // idle, so a condition that already holds returns true after the first idle.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return true;
            Thread.sleep(50);
        }
        return false;
    }
}
