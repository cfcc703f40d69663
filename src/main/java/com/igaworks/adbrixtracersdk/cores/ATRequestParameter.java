/*
 * Holds the app key, hash key and security flag, read once from the manifest meta-data, and the
 * prefs file tracerRequestParameter, which keeps referral data, user info and completed conversion
 * keys. getATRequestParameter shares one instance per application context. The builder methods
 * return JSON text: each starts from body() with appkey, the encrypted PUID and activity_info,
 * then adds impression, conversion, demographic or referral fields. A null list becomes an empty
 * JSON array.
 */
package com.igaworks.adbrixtracersdk.cores;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one request parameter. Its keys come from the app's manifest meta-data
 * (tracer_app_key, tracer_hash_key, tracer_security_enable), so that a receiver that has only a
 * context can make requests; what the servers answered is kept in SharedPreferences.
 */
public class ATRequestParameter {
    private static final String PREF = "tracerRequestParameter";
    private static ATRequestParameter instance;

    private final Context context;
    private final SharedPreferences pref;
    private String appkey;
    private String hashkey;
    private boolean security_enable;

    /**
     * The constructor is private; instances come only from getATRequestParameter.
     */
    private ATRequestParameter(Context context) {
        this.context = context;
        this.pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // With no meta-data at all, or when the package lookup fails, both keys stay null and
            // security_enable stays false.
            if (metaData != null) {
                // String.valueOf also turns a numeric manifest value, which the Bundle holds as a
                // number, into text, for example 12345 into "12345".
                appkey = metaData.containsKey("tracer_app_key") ? String.valueOf(metaData.get("tracer_app_key")) : null;
                hashkey = metaData.containsKey("tracer_hash_key") ? String.valueOf(metaData.get("tracer_hash_key")) : null;
                // getBoolean gives false when the key is absent or is not a boolean.
                security_enable = metaData.getBoolean("tracer_security_enable");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static synchronized ATRequestParameter getATRequestParameter(Context context) {
        Context app = context.getApplicationContext();
        // The contexts are compared by identity, so a different application context replaces the
        // cached instance instead of reusing one whose prefs belong to another app.
        if (instance == null || instance.context != app) {
            instance = new ATRequestParameter(app);
        }
        return instance;
    }

    public String getAppkey() {
        return appkey;
    }

    public String getHashkey() {
        return hashkey;
    }

    public boolean isSecurity_enable() {
        return security_enable;
    }

    public void setReferralInfo(int conversionKey, long sessionNo, String referrer) {
        pref.edit().putInt("conversion_key", conversionKey).putLong("session_no", sessionNo)
                .putString("referrer", referrer).commit();
    }

    /**
     * Gives -1 until setADBrixUserInfo_ReferralKey has stored a value; setReferralInfo does not
     * write this key.
     */
    public long getReferralKey() {
        return pref.getLong("referral_key", -1);
    }

    public void setADBrixUserInfo_ReferralKey(long referralKey) {
        pref.edit().putLong("referral_key", referralKey).commit();
    }

    public void setADBrixUserInfo(long userNo, long time) {
        pref.edit().putLong("user_no", userNo).putLong("user_no_time", time).commit();
    }

    public void setChannelType(int channelType) {
        pref.edit().putInt("channel_type", channelType).commit();
    }

    /**
     * Parses the JSON array stored as text, defaulting to "[]". If an element cannot be read as an
     * int, the exception is caught and the elements read before it are returned.
     */
    public List<Integer> getConversionCache() {
        List<Integer> cache = new ArrayList<Integer>();
        try {
            JSONArray keys = new JSONArray(pref.getString("conversion_cache", "[]"));
            for (int i = 0; i < keys.length(); i++) {
                cache.add(keys.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cache;
    }

    /**
     * Adds a key only once. With the cache at [8], setting 8 again writes nothing, while setting
     * 99 stores "[8,99]".
     */
    public void setConversionCache(int conversionKey) {
        List<Integer> cache = getConversionCache();
        if (!cache.contains(conversionKey)) {
            cache.add(conversionKey);
            pref.edit().putString("conversion_cache", new JSONArray(cache).toString()).commit();
        }
    }

    /** The query that media tracking sends; category and track_code are appended to it. */
    public String getTrackingParameter() {
        // Gives text such as appkey=<key>&puid=<encrypted id>; a null appkey appears as the word
        // null.
        return "appkey=" + appkey + "&puid=" + new ATGetPUID().getAESPuid(context);
    }

    public String getTrackingParameterForADBrix(Context context, ArrayList<String> activity_info_list,
            ArrayList<String> imp_info_list) throws JSONException {
        // Passes null for the conversions, which body building turns into "conversion_keys":[].
        return getTrackingParameterForADBrix(context, activity_info_list, imp_info_list, null);
    }

    public String getTrackingParameterForADBrix(Context context, ArrayList<String> activity_info_list,
            ArrayList<String> imp_info_list, ArrayList<Integer> complete_conversion_list) throws JSONException {
        JSONObject body = body(activity_info_list);
        body.put("impression_info", new JSONArray(list(imp_info_list)));
        body.put("conversion_keys", new JSONArray(list(complete_conversion_list)));
        return body.toString();
    }

    public String getCompleteParameterForADBrix(ArrayList<String> activity_info_list,
            ArrayList<String> imp_info_list) throws JSONException {
        // Same as the tracking body but without conversion_keys.
        JSONObject body = body(activity_info_list);
        body.put("impression_info", new JSONArray(list(imp_info_list)));
        return body.toString();
    }

    /** The entries kept in prefs demoForTracking. */
    public String getDemographicParameter() throws JSONException {
        JSONObject body = body(null);
        // Copies every entry of demoForTracking. An entry age set to "34" gives
        // "demographics":{"age":"34"}. This method removes no entries.
        Map<String, ?> demo = context.getSharedPreferences("demoForTracking", Context.MODE_PRIVATE).getAll();
        body.put("demographics", new JSONObject(demo));
        return body.toString();
    }

    public String getReferrerTrackingParameter(Context context, ArrayList<String> activity_info_list,
            ArrayList<String> imp_info_list) throws JSONException {
        JSONObject body = body(activity_info_list);
        body.put("impression_info", new JSONArray(list(imp_info_list)));
        // Each field falls back to -1, -1 or an empty string when setReferralInfo has not run yet.
        body.put("conversion_key", pref.getInt("conversion_key", -1));
        body.put("session_no", pref.getLong("session_no", -1));
        body.put("referrer", pref.getString("referrer", ""));
        return body.toString();
    }

    /**
     * Every builder starts here. Android's JSONObject.put with a null value removes the name, so a
     * null appkey is left out of the body rather than sent as null.
     */
    private JSONObject body(ArrayList<String> activity_info_list) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("appkey", appkey);
        body.put("puid", new ATGetPUID().getAESPuid(context));
        body.put("activity_info", new JSONArray(list(activity_info_list)));
        return body;
    }

    /**
     * Returns the given list itself when non-null, so callers get empty arrays in place of null.
     */
    private static <T> List<T> list(List<T> list) {
        return list != null ? list : new ArrayList<T>();
    }
}
