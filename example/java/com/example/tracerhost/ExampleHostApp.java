/*
 * Drives the SDK end to end inside Robolectric. One test method sends the install-referral
 * broadcast and then calls each tracer job in turn. Between calls it lets the main looper and
 * background threads run. It prints what each job left in SharedPreferences, in static fields or
 * as shown toasts. All jobs share the app-wide ATRequestParameter and its prefs, so printed values
 * can include what earlier jobs stored: the conversion cache is printed after the referral and
 * again after the CPE completion. Nothing is asserted, and results go to standard output only.
 */
package com.example.tracerhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.igaworks.adbrixtracersdk.cores.ADBrixTracer;
import com.igaworks.adbrixtracersdk.cores.ATGetPUID;
import com.igaworks.adbrixtracersdk.cores.ATRequestParameter;
import com.igaworks.adbrixtracersdk.cores.AdPOPcornTracer;
import com.igaworks.adbrixtracersdk.interfaces.HttpCallbackListener;
import com.igaworks.adbrixtracersdk.model.ParticipationProgressResponseModel;
import com.igaworks.adbrixtracersdk.util.image.ImageCacheFactory;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The example host app, run by Robolectric: it receives an install referral and calls each
 * network job of the SDK once against the running stand-in server, printing what each left.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {
    /**
     * Sent as the single entry of the activity lists of both the tracking call and the completion
     * call.
     */
    private static final String ACTIVITY = "{\"group\":\"mission\",\"activity\":\"level_1\"}";

    /** Lets the SDK's handlers take the answers for a while. */
    private static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void print(String job, Object result) {
        System.out.println("[example] " + job + ": " + result);
    }

    @Test
    public void run() throws Exception {
        // A new test application makes getATRequestParameter build a fresh instance, because it
        // compares the cached instance's context by identity.
        Application app = RuntimeEnvironment.getApplication();
        ATRequestParameter parameter = ATRequestParameter.getATRequestParameter(app);

        Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "ck=7&sn=42&ch=3");
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(referral.setPackage(app.getPackageName()));
        settle(1500);
        // lastIntent is non-null only if the SDK's receiver passed the broadcast on to
        // HostReferrerReceiver.
        print("install referral", "referral key " + parameter.getReferralKey() + ", conversion cache "
                + parameter.getConversionCache() + ", forwarded to the host's receiver "
                + (HostReferrerReceiver.lastIntent != null));

        ADBrixTracer tracer = new ADBrixTracer(parameter.getAppkey(), parameter.getHashkey(), app.getPackageName(),
                parameter.isSecurity_enable(), false, app);
        tracer.getScheduleForADBrix(parameter, app, null);
        settle(2000);
        // schedule is a static field, so it is read from the class rather than from this tracer;
        // it stays null when no schedule was stored.
        print("schedule", ADBrixTracer.schedule == null ? "none" : "checksum " + ADBrixTracer.schedule.getCheckSum()
                + ", images cached " + ImageCacheFactory.getInstance().get("imagecache").size());

        tracer.trackingForADBrix(parameter, app, new ArrayList<String>(Arrays.asList(ACTIVITY)), null);
        settle(1000);
        print("activity tracking", "activities kept for a retry " + app.getSharedPreferences("activityForTracking", Context.MODE_PRIVATE).getAll().size());

        tracer.completeCallForADBrix(parameter, app, new ArrayList<String>(Arrays.asList(ACTIVITY)));
        settle(1000);
        // shownToastCount is cumulative over the whole test run, not per job.
        print("event complete", "completed " + tracer.getCompleteCampaignList() + ", toast " + ShadowToast.shownToastCount());

        // commit writes synchronously, so the entry is already in demoForTracking when
        // getDemographicParameter reads that file during the next call.
        app.getSharedPreferences("demoForTracking", Context.MODE_PRIVATE).edit().putString("age", "34").commit();
        tracer.demographicCallForADBrix(parameter, app);
        settle(1000);
        print("demographic", "entries left " + app.getSharedPreferences("demoForTracking", Context.MODE_PRIVATE).getAll().size());

        // Conversion keys 8 and 99 are sent; the print afterwards shows whether either was added
        // to the cache.
        tracer.completeCPECallForADBrix(parameter, app, null, null, new ArrayList<Integer>(Arrays.asList(8, 99)));
        settle(1000);
        print("CPE completion", "conversion cache " + parameter.getConversionCache() + ", toast \""
                + ShadowToast.getTextOfLatestToast() + "\"");

        tracer.getParticipationProgressForADBrix(parameter, app, parameter.getAppkey(), 100, new ATGetPUID().getAESPuid(app),
                new HttpCallbackListener<ParticipationProgressResponseModel>() {
                    // The result arrives asynchronously, so it is printed from inside the
                    // callback; the settle below gives it time to be delivered.
                    public void callback(ParticipationProgressResponseModel result) {
                        print("participation progress", result == null ? "null"
                                : result.getMessage() + " " + result.getCompletedConversionKeys());
                    }
                });
        settle(1000);

        tracer.tracking("install", "example-track", parameter, app);
        settle(500);
        print("media tracking", "sent; the stand-in printed what it decoded");

        // Builds the same activation twice, with the same keys and activity id, changing only the
        // scheme flag.
        for (boolean https : new boolean[] { false, true }) {
            AdPOPcornTracer activation = new AdPOPcornTracer(parameter.getAppkey(), parameter.getHashkey(),
                    app.getPackageName(), https, false, app);
            activation.setActivityId("tutorial");
            // The count is saved before connect, so comparing it afterwards shows whether this
            // iteration added a toast.
            int toasts = ShadowToast.shownToastCount();
            activation.connect(null);
            settle(1500);
            print(https ? "activation (https)" : "activation (http)", "CPE popup shown " + (ShadowToast.shownToastCount() > toasts));
        }

        // The hash key differs from the app's; the print then lists which keys ended up in
        // TracerForCS.
        AdPOPcornTracer wrongKey = new AdPOPcornTracer(parameter.getAppkey(), "not-the-app-key!", app.getPackageName(), false, false, app);
        wrongKey.setActivityId("level_2");
        wrongKey.connect(null);
        settle(1500);
        print("activation with a wrong hash key", "kept for CS " + app.getSharedPreferences("TracerForCS", Context.MODE_PRIVATE).getAll().keySet());

        AdPOPcornTracer cs = new AdPOPcornTracer(parameter.getAppkey(), parameter.getHashkey(), app.getPackageName(), false, false, app);
        // Prints what sendCallForCS returns, then, after the settle, how many TracerForCS entries
        // remain.
        print("CS report", "sent " + cs.sendCallForCS());
        settle(1500);
        print("CS report", "left " + app.getSharedPreferences("TracerForCS", Context.MODE_PRIVATE).getAll().size());
    }
}
