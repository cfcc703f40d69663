/*
 * Parses a campaign activity response. The constructor wraps the text in brackets so it can be
 * read as a JSON array. AnalyzeCampaignActivityResponse then reads the result flags, the activity
 * names and the popup step data into fields that the getters expose. That call must come first;
 * until then the getters return defaults and getCampaignActivity returns null. It returns
 * ATCode.SUCCESS or one of the listed error codes, maps a false result or an unknown code to
 * ERRORCODE_100, and rethrows any JSONException after logging it.
 */
package com.igaworks.adbrixtracersdk.cores;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ATCampaignJsonParser {
    /**
     * Null until a response with Result true and a non-empty ActivityInfo array is analyzed; it
     * holds only the Activity names, while Group values are logged and dropped.
     */
    private List<String> campaignActivity;

    private String completeJsonString = "";
    private boolean isTest;
    private boolean result;
    private int resultCode;
    private String resultMsg = "";
    private int currentStep;
    private int maxStep;
    private boolean isPopUp;
    private String Message = "";
    private String Title = "";

    private String popupInfo = "";
    private String detail = "";

    private ATLogger advLog;
    private String logMessage;
    private StackTraceElement[] Trace;

    private String TAG = "ATCompleteJsonParser";

    private String IS_TEST = "IsTest";
    private String RESULT = "Result";
    private String RESULT_CODE = "ResultCode";
    private String RESULT_MSG = "ResultMsg";

    private String ACTIVITY_INFO = "ActivityInfo";
    private String ACTIVITY = "Activity";
    private String GROUP = "Group";

    private String POPUP_INFO = "PopUpInfo";
    private String DETAIL = "Detail";
    private String CURRENT_STEP = "CurrentStep";
    private String MAX_STEP = "MaxStep";
    private String IS_POPUP = "IsPopUp";
    private String MESSAGE = "Message";
    private String TITLE = "Title";

    public ATCampaignJsonParser(String response) {
        // Wrapping turns a single object into a one-element array: {"Result":true} becomes
        // [{"Result":true}].
        completeJsonString = "[" + response + "]";
        advLog = new ATLogger();
    }

    public int AnalyzeCampaignActivityResponse() throws JSONException {
        try {
            JSONArray jsonArray = new JSONArray(completeJsonString);
            JSONObject jsonObject = new JSONObject();

            // Only the last element survives this loop, so for several comma-separated objects the
            // fields come from the final one; an empty array leaves an empty object, and the
            // getBoolean call below then throws.
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
            }

            // RESULT_ROOT_KEY parsing
            isTest = jsonObject.getBoolean(IS_TEST);
            // These root keys and IsTest are required even when Result is false; a missing one
            // throws JSONException.
            result = jsonObject.getBoolean(RESULT);
            resultCode = jsonObject.getInt(RESULT_CODE);
            resultMsg = jsonObject.getString(RESULT_MSG);

            JSONArray eventArray;

            // Activity and popup data are read only when Result is true, so after a false Result
            // those fields keep their earlier values.
            if (result) {
                Log.d(TAG, "start Activity_Info parsing");
                JSONArray activityInfoArray = jsonObject.getJSONArray(ACTIVITY_INFO);
                if (activityInfoArray.length() > 0) {
                    // The same array is parsed a second time from its string form, giving the
                    // elements already in activityInfoArray.
                    eventArray = new JSONArray(jsonObject.getString(ACTIVITY_INFO));
                    campaignActivity = new ArrayList<String>(eventArray.length());

                    for (int i = 0; i < eventArray.length(); i++) {
                        JSONObject jsonBuf = eventArray.getJSONObject(i);
                        String activity = jsonBuf.getString(ACTIVITY);
                        String group = jsonBuf.getString(GROUP);

                        Log.d(TAG, "activity : " + activity + " group : " + group);
                        campaignActivity.add(activity);
                    }
                }

                Log.d(TAG, "start Popup_Info parsing");
                // PopUpInfo and Detail are fetched as strings and parsed again into objects.
                // Detail carries the step counters, while IsPopUp, Message and Title sit on
                // PopUpInfo itself.
                popupInfo = jsonObject.getString(POPUP_INFO);
                JSONObject popupInfoObject = new JSONObject(popupInfo);

                detail = popupInfoObject.getString(DETAIL);
                JSONObject detailObject = new JSONObject(detail);

                currentStep = detailObject.getInt(CURRENT_STEP);
                maxStep = detailObject.getInt(MAX_STEP);
                isPopUp = popupInfoObject.getBoolean(IS_POPUP);
                Message = popupInfoObject.getString(MESSAGE);
                Title = popupInfoObject.getString(TITLE);
            }
        } catch (JSONException e) {
            // Logs the exception and rethrows it, so the caller sees the same exception and the
            // result fields may be only partly filled.
            e.printStackTrace();
            logMessage = "JSONException";
            Trace = new Throwable().getStackTrace();
            advLog.Logging(TAG, Trace, logMessage, ATLogger.LOG_E);
            throw e;
        }
        if (result) {

            logMessage = "Result = " + String.valueOf(result);
            Trace = new Throwable().getStackTrace();
            advLog.Logging(TAG, Trace, logMessage, ATLogger.LOG_I);

            // Each known code is logged and returned unchanged: ResultCode 1100 returns
            // ERRORCODE_1100, while 2000 falls to default and returns ERRORCODE_100.
            switch (resultCode) {
            case ATCode.SUCCESS:
                logMessage = "Error Code = " + String.valueOf(ATCode.SUCCESS);
                Trace = new Throwable().getStackTrace();
                advLog.Logging(TAG, Trace, logMessage, ATLogger.LOG_I);
                return ATCode.SUCCESS;
            case ATCode.ERRORCODE_100:
                logMessage = "Error Code = " + String.valueOf(ATCode.ERRORCODE_100);
                Trace = new Throwable().getStackTrace();
                advLog.Logging(TAG, Trace, logMessage, ATLogger.LOG_I);
                return ATCode.ERRORCODE_100;
            case ATCode.ERRORCODE_1000:
                logMessage = "Error Code = " + String.valueOf(ATCode.ERRORCODE_1000);
                Trace = new Throwable().getStackTrace();
                advLog.Logging(TAG, Trace, logMessage, ATLogger.LOG_I);
                return ATCode.ERRORCODE_1000;
            case ATCode.ERRORCODE_1100:
                logMessage = "Error Code = " + String.valueOf(ATCode.ERRORCODE_1100);
                Trace = new Throwable().getStackTrace();
                advLog.Logging(TAG, Trace, logMessage, ATLogger.LOG_I);
                return ATCode.ERRORCODE_1100;
            case ATCode.ERRORCODE_4900:
                logMessage = "Error Code = " + String.valueOf(ATCode.ERRORCODE_4900);
                Trace = new Throwable().getStackTrace();
                advLog.Logging(TAG, Trace, logMessage, ATLogger.LOG_I);
                return ATCode.ERRORCODE_4900;
            default:
                logMessage = "Undefined Error Code";
                Trace = new Throwable().getStackTrace();
                advLog.Logging(TAG, Trace, logMessage, ATLogger.LOG_I);
                logMessage = "Error Code = " + String.valueOf(ATCode.ERRORCODE_100);
                advLog.Logging(TAG, Trace, logMessage, ATLogger.LOG_I);
                return ATCode.ERRORCODE_100;
            }
        } else {
            // A false Result always yields ERRORCODE_100 whatever the ResultCode, though
            // getResultCode still returns the value the server sent.
            logMessage = "Result" + String.valueOf(result);
            Trace = new Throwable().getStackTrace();
            advLog.Logging(TAG, Trace, logMessage, ATLogger.LOG_I);
            logMessage = "Error Code = " + String.valueOf(ATCode.ERRORCODE_100);
            advLog.Logging(TAG, Trace, logMessage, ATLogger.LOG_I);
            return ATCode.ERRORCODE_100;
        }
    }

    public boolean getResult() {
        return result;
    }

    public boolean isTest() {
        return isTest;
    }

    /**
     * Setters overwrite parsed values, and a later analyze call replaces them again.
     */
    public void setTest(boolean isTest) {
        this.isTest = isTest;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public int getMaxStep() {
        return maxStep;
    }

    public void setMaxStep(int maxStep) {
        this.maxStep = maxStep;
    }

    public boolean getIsPopUp() {
        return isPopUp;
    }

    public void setIsPopUp(boolean isPopUp) {
        this.isPopUp = isPopUp;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        this.Message = message;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    public List<String> getCampaignActivity() {
        return campaignActivity;
    }
}
