/*
 * Returns the install's encrypted id. The first call creates a random UUID and stores it in prefs
 * tracerInstall under install_id; every call then encrypts that stored id with ATAESGetPuid. If
 * encryption throws, it returns an empty string.
 */
package com.igaworks.adbrixtracersdk.cores;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The PUID: this install's id, made once and kept, encrypted by ATAESGetPuid.
 */
public class ATGetPUID {

    public String getAESPuid(Context context) {
        SharedPreferences pref = context.getSharedPreferences("tracerInstall", Context.MODE_PRIVATE);
        String installId = pref.getString("install_id", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            // commit writes before returning, so a later call in the same process reads and
            // encrypts the same id.
            pref.edit().putString("install_id", installId).commit();
        }
        try {
            return ATAESGetPuid.encrypt(installId);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
