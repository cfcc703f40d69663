/*
 * A model filled by Gson from the progress answer. Fields absent from the answer stay false, 0 or
 * null, so getCompletedConversionKeys can return null.
 */
package com.igaworks.adbrixtracersdk.model;

import java.util.List;

/**
 * A user's progress in a campaign: the conversion keys of the engagements already completed.
 */
public class ParticipationProgressResponseModel {
    private boolean result;
    private int code;
    private String message;
    private List<Integer> completedConversionKeys;

    public boolean getResult() {
        return result;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<Integer> getCompletedConversionKeys() {
        return completedConversionKeys;
    }
}
