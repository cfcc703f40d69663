/*
 * Resends CPE completions still waiting in the retry store, and hands out one ImageDownloader
 * shared by all callers.
 */
package com.igaworks.adbrixtracersdk.cpe;

import android.content.Context;

import com.igaworks.adbrixtracersdk.cores.ADBrixTracer;
import com.igaworks.adbrixtracersdk.cores.ATRequestParameter;
import com.igaworks.adbrixtracersdk.db.ConversionDAOForRetryCompletion;
import com.igaworks.adbrixtracersdk.model.Engagement;
import com.igaworks.adbrixtracersdk.util.image.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class CPECompletionHandler {
    private static final ImageDownloader imageDownloader = new ImageDownloader();

    /**
     * Sends again the CPE completions that failed: the kept conversion keys of the schedule's
     * engagements that are not completed yet. They leave the store; a failed answer puts them
     * back.
     */
    public static void restoreCPEAction(Context context, ATRequestParameter parameter, ADBrixTracer tracer) {
        // Without a stored schedule no key can be matched, so the retry store is left as it is.
        if (ADBrixTracer.schedule == null || ADBrixTracer.schedule.getSchedule() == null)
            return;
        ConversionDAOForRetryCompletion retryDao = ConversionDAOForRetryCompletion.getDAO(context);
        List<Integer> completed = parameter.getConversionCache();
        ArrayList<Integer> conversions = new ArrayList<Integer>();
        // Takes a stored key only if an engagement in the current schedule has it and the
        // conversion cache lacks it; a taken key is removed before the call. With store [8, 99],
        // engagements for 8 only and an empty cache, 8 is sent and 99 stays.
        for (int key : retryDao.getRetryConversions()) {
            for (Engagement engagement : ADBrixTracer.schedule.getSchedule().getEngagements()) {
                if (engagement.getConversionKey() == key && !completed.contains(key)) {
                    conversions.add(key);
                    retryDao.removeRetryConversion(key);
                    // Stops at the first matching engagement, so a key listed by two engagements
                    // is still added once.
                    break;
                }
            }
        }
        // When nothing matched, no request is made.
        if (conversions.size() > 0)
            tracer.completeCPECallForADBrix(parameter, context, null, null, conversions);
    }

    /**
     * Always returns the single instance created when the class loads.
     */
    public static ImageDownloader getImageDownloader(Context context) {
        return imageDownloader;
    }
}
