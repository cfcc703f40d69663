/*
 * One Gson instance serves both conversions. Gson's fromJson returns null for a null or empty
 * string and throws JsonSyntaxException on malformed JSON; neither case is caught here.
 */
package com.igaworks.adbrixtracersdk.json;

import android.content.Context;

import com.google.gson.Gson;
import com.igaworks.adbrixtracersdk.model.ParticipationProgressResponseModel;
import com.igaworks.adbrixtracersdk.model.ScheduleContainer;

/**
 * Reads the campaign servers' answers into the model; their keys are the model's field names.
 */
public class JSON2ScheduleConverter {
    private static final Gson gson = new Gson();

    public static ScheduleContainer json2ScheduleV2(Context context, String json) {
        return gson.fromJson(json, ScheduleContainer.class);
    }

    public static ParticipationProgressResponseModel json2ParticipationProgressModel(String json) {
        return gson.fromJson(json, ParticipationProgressResponseModel.class);
    }
}
