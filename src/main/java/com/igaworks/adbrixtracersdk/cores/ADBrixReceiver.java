/*
 * Handles the Play Store install-referrer broadcast. It reads the referrer extra, URL-decodes it
 * and pulls the numeric ck and sn query values into the conversion key and session number. It
 * stores these with the raw referrer through ATRequestParameter and then notifies ADBrixManager.
 * It then reads its own receiver meta-data and hands the same intent to each BroadcastReceiver
 * class named there, created by reflection. Any other action is only logged. Both parsed values
 * are instance fields that start at -1, so a missing or unparsable value reaches setReferralInfo
 * as -1.
 */
package com.igaworks.adbrixtracersdk.cores;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.igaworks.adbrixtracersdk.interfaces.ADBrixManager;
import com.igaworks.adbrixtracersdk.util.AdbrixLogger;

import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Set;

public class ADBrixReceiver extends BroadcastReceiver {
    private final String REFERRER = "referrer";
    /**
     * Stays -1 unless the referrer carries a ck value that parses as an int; a non-numeric ck also
     * resets it to -1.
     */
    private int conversion_key = -1;
    /**
     * Same rule as conversion_key, but for sn, parsed as a long.
     */
    private long session_no = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        String act = intent.getAction();
        AdbrixLogger.Logging(context, "IGAW_QA", "adbrix receiver onReceive() >> action : " + act,
                ATLogger.LOG_D);
        if (act.equals("com.android.vending.INSTALL_REFERRER")) {
            ATRequestParameter parameter = ATRequestParameter.getATRequestParameter(context);
            Bundle extras = intent.getExtras();
            String referrerParam = "";
            Set<String> extraKeys = extras != null ? extras.keySet() : null;
            if (extraKeys != null) {
                // Only the value under the referrer key is appended, and each key is visited once,
                // so referrerParam ends as that single value or stays empty when it is absent.
                for (String str : extraKeys) {
                    if (str.equals(REFERRER)) {
                        referrerParam += extras.getString(str);
                    }
                }
            }
            AdbrixLogger.Logging(context, "IGAW_QA",
                    "adbrix receiver onReceive() >> referrer param = " + referrerParam, ATLogger.LOG_D);
            // The raw referrerParam is kept apart from the decoded form, which is used only to
            // read ck and sn.
            if (extras != null && extras.containsKey(REFERRER)) {
                String referrer = extras.getString(REFERRER);
                AdbrixLogger.Logging(context, "IGAW_QA", "adbrix receiver onReceive() >> referrer : " + referrer,
                        ATLogger.LOG_D);
                String decodedReferrer = "";
                try {
                    decodedReferrer = URLDecoder.decode(referrer, "utf-8");
                    // Decoding runs once, then any still-encoded = and & are replaced by hand: a
                    // doubly encoded ck%253D12 decodes to ck%3D12 and the replacement turns it
                    // into ck=12.
                    if (decodedReferrer.contains("%3D") || decodedReferrer.contains("%26")) {
                        decodedReferrer = decodedReferrer.replace("%3D", "=");
                        decodedReferrer = decodedReferrer.replace("%26", "&");
                    }
                    AdbrixLogger.Logging(context, "IGAW_QA",
                            "adbrix receiver onReceive() >> decodedReferrer : " + decodedReferrer,
                            ATLogger.LOG_D);

                    // Prefixing a fixed host and a question mark turns the referrer into a query
                    // string that getQueryParameter can read; for ck=12&sn=345 this gives
                    // conversion_key 12 and session_no 345.
                    Uri uri = Uri.parse("http://referrer.ad-brix.com?" + decodedReferrer);
                    String ck = null;
                    // If reading the parameter throws, ck stays null and conversion_key keeps its
                    // current value.
                    try {
                        ck = uri.getQueryParameter("ck");
                    } catch (Exception e2) {

                    }
                    if (ck != null) {
                        try {
                            conversion_key = Integer.parseInt(ck);
                        } catch (Exception e) {
                            conversion_key = -1;
                        }
                    }
                    String sn = null;
                    try {
                        sn = uri.getQueryParameter("sn");
                    } catch (Exception e2) {

                    }
                    if (sn != null) {
                        try {
                            session_no = Long.parseLong(sn);
                        } catch (Exception e) {
                            session_no = -1;
                        }

                    }
                    AdbrixLogger.Logging(
                            context,
                            "IGAW_QA",
                            String.format(
                                    "adbrix receiver onReceive() >> recieved Google referrer, it will call setReferralInfo and getReferral(conversion_key = %d, session_no = %d)",
                                    conversion_key, session_no), ATLogger.LOG_D, false);
                    // The parsed values are stored before ADBrixManager is notified. Both calls
                    // run only when the whole decode block succeeded. An exception there is
                    // printed, and the forwarding below still runs.
                    parameter.setReferralInfo(conversion_key, session_no, referrerParam);
                    ADBrixManager.onReceiveReferral(context);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                AdbrixLogger.Logging(context, "IGAW_QA",
                        "adbrix receiver onReceive() >> referrer paramter is null", ATLogger.LOG_D);

            }
            AdbrixLogger.Logging(context, "IGAW_QA",
                    "adbrix receiver onReceive() >> Forward INSTALL_REFERRER start...", ATLogger.LOG_D,
                    false);

            // Forward the referrer to every receiver class listed in this receiver's meta-data
            try {
                // The receiver looks itself up by a fixed class name to read the meta-data on its
                // own manifest entry; each meta-data value is taken as the fully qualified name of
                // another receiver.
                PackageManager pm = context.getPackageManager();
                ComponentName cn = new ComponentName(context, "com.igaworks.adbrixtracersdk.cores.ADBrixReceiver");
                ActivityInfo ai = pm.getReceiverInfo(cn, PackageManager.GET_META_DATA);
                if (ai != null) {
                    Bundle metaData = ai.metaData;
                    if (metaData != null) {
                        Set<String> keys = metaData.keySet();
                        if (keys != null) {
                            AdbrixLogger.Logging(context, "IGAW_QA",
                                    "adbrix receiver onReceive() >> Forward INSTALL_REFERRER count : " + keys.size(),
                                    ATLogger.LOG_D, false);
                            Iterator<String> iterator = keys.iterator();
                            if (iterator != null) {
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    String clsName = metaData.getString(key);
                                    // Each named class needs a public no-argument constructor and
                                    // must be a BroadcastReceiver. A failure on one entry jumps to
                                    // the catch blocks and stops forwarding to the entries after
                                    // it.
                                    Class<?> cls = Class.forName(clsName);
                                    BroadcastReceiver receiver = (BroadcastReceiver) cls.newInstance();
                                    // The forwarded receiver runs synchronously with the same
                                    // context and intent, so its work adds to this onReceive call.
                                    receiver.onReceive(context, intent);
                                    AdbrixLogger.Logging(context, "IGAW_QA",
                                            "adbrix receiver onReceive() >> Forward INSTALL_REFERRER to " + clsName,
                                            ATLogger.LOG_D, false);
                                }
                                return;
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Every forwarding failure is logged at warning level only and never propagates
                // out of onReceive.
                AdbrixLogger.Logging(context, "IGAW_QA",
                        "adbrix receiver onReceive() >> Forward INSTALL_REFERRER error : " + e.toString(),
                        ATLogger.LOG_W, false);
            } catch (InstantiationException e) {
                AdbrixLogger.Logging(context, "IGAW_QA",
                        "adbrix receiver onReceive() >> Forward INSTALL_REFERRER error : " + e.toString(),
                        ATLogger.LOG_W, false);
            } catch (IllegalAccessException e) {
                AdbrixLogger.Logging(context, "IGAW_QA",
                        "adbrix receiver onReceive() >> Forward INSTALL_REFERRER error : " + e.toString(),
                        ATLogger.LOG_W, false);
            } catch (ClassNotFoundException e) {
                AdbrixLogger.Logging(context, "IGAW_QA",
                        "adbrix receiver onReceive() >> Forward INSTALL_REFERRER error : " + e.toString(),
                        ATLogger.LOG_W, false);
            } catch (Exception e) {
                AdbrixLogger.Logging(context, "IGAW_QA",
                        "adbrix receiver onReceive() >> Forward INSTALL_REFERRER error : " + e.toString(),
                        ATLogger.LOG_W, false);
            }
        }
    }

}
