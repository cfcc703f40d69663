/*
 * Keeps the last intent delivered to it in a static field, which the example reads after the
 * referral broadcast to see whether it was handed on.
 */
package com.example.tracerhost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The host app's own install-referral receiver, named in the meta-data of the SDK's receiver,
 * which hands the broadcast on to it.
 */
public class HostReferrerReceiver extends BroadcastReceiver {
    public static Intent lastIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastIntent = intent;
    }
}
