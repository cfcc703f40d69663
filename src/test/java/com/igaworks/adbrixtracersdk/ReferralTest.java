/*
 * Robolectric tests of ADBrixReceiver's handling of an install referrer intent. The receiver
 * parses the referrer, stores its fields in the tracerRequestParameter preferences and forwards
 * the intent to the host's receiver. Unless a referral key is already kept, it also sends a
 * referral request with the kept referral activities. Tests build the intent themselves and call
 * onReceive directly.
 */
package com.igaworks.adbrixtracersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.example.tracerhost.HostReferrerReceiver;
import com.igaworks.adbrixtracersdk.cores.ADBrixReceiver;
import com.igaworks.adbrixtracersdk.cores.ATRequestParameter;
import com.igaworks.adbrixtracersdk.db.ActivityInfoDAO;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
    private Application app;
    private ATRequestParameter parameter;
    private SharedPreferences kept;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        parameter = ATRequestParameter.getATRequestParameter(app);
        kept = app.getSharedPreferences("tracerRequestParameter", Context.MODE_PRIVATE);
        // lastIntent is static, so it is cleared to tell this test's forwarding from an earlier
        // one.
        HostReferrerReceiver.lastIntent = null;
    }

    private void receive(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        if (referrer != null)
            intent.putExtra("referrer", referrer);
        new ADBrixReceiver().onReceive(app, intent);
    }

    private int referralCalls() throws Exception {
        // Counts GetReferral in the received text: with limit -1, split keeps trailing empty
        // parts, so n occurrences always give n + 1 parts.
        return StandIn.received().split("GetReferral ", -1).length - 1;
    }

    @Test
    public void referralIsSentKeptAndForwarded() throws Exception {
        String activity = "{\"group\":\"mission\",\"activity\":\"tutorial\"}";
        // The same activity is stored twice; the request must carry it once.
        ActivityInfoDAO.restoreReferralTrackingInfo(app, new ArrayList<String>(Arrays.asList(activity, activity)));
        // ck, sn and ch carry the conversion key, session number and channel type, as the kept
        // preferences show.
        receive("ck=7&sn=42&ch=3");

        assertEquals("ck=7&sn=42&ch=3", HostReferrerReceiver.lastIntent.getStringExtra("referrer"));
        assertTrue(StandIn.idleUntil(() -> parameter.getReferralKey() == 42));
        assertTrue(parameter.getConversionCache().contains(7));
        assertEquals(3, kept.getInt("channel_type", -1));
        // Only a lower bound of 1000 is checked for user_no.
        assertTrue(kept.getLong("user_no", -1) >= 1000);
        // The activity is sent JSON-escaped inside the activity_info array, once, though it was
        // stored twice.
        assertTrue(StandIn.received().contains("\"activity_info\":[\"" + activity.replace("\"", "\\\"") + "\"],"));
    }

    @Test
    public void encodedReferrerIsDecoded() {
        // The referrer is URL-encoded twice: %253D decodes to %3D and then to =, so it reads
        // ck=5&sn=9.
        receive("ck%253D5%2526sn%253D9");
        assertEquals(5, kept.getInt("conversion_key", 0));
        assertEquals(9, kept.getLong("session_no", 0));
    }

    @Test
    public void missingReferrerKeepsNothingButIsForwarded() {
        receive(null);
        // Without a referrer extra no conversion key is kept, but the intent is still forwarded.
        assertFalse(kept.contains("conversion_key"));
        assertTrue(HostReferrerReceiver.lastIntent != null);
    }

    @Test
    public void referralIsNotSentOnceAReferralKeyIsKept() throws Exception {
        // With a referral key kept, a new referrer's fields are stored but no referral request is
        // sent.
        parameter.setADBrixUserInfo_ReferralKey(42);
        int before = referralCalls();
        receive("ck=8&sn=43");
        // A fixed wait, since a request that is never sent gives no condition to poll for.
        Thread.sleep(300);
        assertEquals(before, referralCalls());
        assertEquals(8, kept.getInt("conversion_key", 0));
    }
}
