/*
 * A model filled by Gson, with private fields and getters only. A missing conversionKey reads as 0
 * and missing displayData as null.
 */
package com.igaworks.adbrixtracersdk.model;

/**
 * A CPE engagement: its conversion key and the toast shown when it completes.
 */
public class Engagement {
    private int conversionKey;
    private DisplayData displayData;

    public int getConversionKey() {
        return conversionKey;
    }

    public DisplayData getDisplayData() {
        return displayData;
    }

    public static class DisplayData {
        private String completeMessage;
        private long completeToastMSec;

        public String getCompleteMessage() {
            return completeMessage;
        }

        public long getCompleteToastMSec() {
            return completeToastMSec;
        }
    }
}
