/*
 * error logs through Log.e. onReceiveReferral builds a tracer from the shared request parameter
 * and sends the referral together with the activities read from ActivityInfoDAO, which stay
 * stored.
 */
package com.igaworks.adbrixtracersdk.interfaces;

import android.content.Context;
import android.util.Log;

import com.igaworks.adbrixtracersdk.cores.ADBrixTracer;
import com.igaworks.adbrixtracersdk.cores.ATRequestParameter;
import com.igaworks.adbrixtracersdk.db.ActivityInfoDAO;

public class ADBrixManager {

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Sends the referral kept by ADBrixReceiver, with the activities whose earlier referral call
     * failed.
     */
    public static void onReceiveReferral(Context context) {
        ATRequestParameter parameter = ATRequestParameter.getATRequestParameter(context);
        ADBrixTracer tracer = new ADBrixTracer(parameter.getAppkey(), parameter.getHashkey(),
                context.getPackageName(), parameter.isSecurity_enable(), false, context);
        tracer.referrerCallForADBrix(parameter, context, ActivityInfoDAO.getReferralTrackingInfo(context));
    }
}
