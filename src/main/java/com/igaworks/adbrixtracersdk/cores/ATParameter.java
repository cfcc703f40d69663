/*
 * A plain holder with getters and setters and no logic. Until set, the strings are null, the flags
 * false and completeId 0. Its setters and getters do not all share names (setAppkey pairs with
 * getAppKey), and activity and completeId can be set but have no getter here.
 */
package com.igaworks.adbrixtracersdk.cores;

/**
 * The keys and flags an AdPOPcornTracer was made with, and the activity it reports.
 */
public class ATParameter {
    private String appkey;
    private String hashKey;
    private String vendor;
    private boolean security_enable;
    private boolean test_server_enable;
    /**
     * Separate from activityId: setting either one leaves the other unchanged.
     */
    private String activity;
    private String activityId;
    private int completeId;

    public String getAppKey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getHashKey() {
        return hashKey;
    }

    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public boolean isSecurity_enable() {
        return security_enable;
    }

    public void setSecurity_enable(boolean security_enable) {
        this.security_enable = security_enable;
    }

    public boolean isTest_server_enable() {
        return test_server_enable;
    }

    public void setTest_server_enable(boolean test_server_enable) {
        this.test_server_enable = test_server_enable;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public void setCompleteId(int completeId) {
        this.completeId = completeId;
    }
}
