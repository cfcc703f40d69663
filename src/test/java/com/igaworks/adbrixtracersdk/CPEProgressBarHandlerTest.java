/*
 * Robolectric tests for CPEProgressBarHandler's toast popup and notification. The toast tests read
 * the custom view's texts through AdPOPcornTracerTest.texts, its progress bar and its width as a
 * fraction of the screen width. Real CountDownTimers are turned on so the toast's timer runs, and
 * tearDown resets the static styler width and duration so one test's values cannot reach another.
 */
package com.igaworks.adbrixtracersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.igaworks.adbrixtracersdk.cpe.CPEProgressBarHandler;
import com.igaworks.adbrixtracersdk.interfaces.ADBrixTracerStyler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CPEProgressBarHandlerTest {
    private Application app;
    private int screenWidth;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Read once so the expected widths follow whatever screen Robolectric reports.
        screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        // Turns on real CountDownTimer behaviour in Robolectric; tearDown clears it.
        System.setProperty("robolectric.useRealCountDownTimer", "true");
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealCountDownTimer");
        ADBrixTracerStyler.toastPopup.toast_width = 0;
        ADBrixTracerStyler.toastPopup.toast_duration = 0;
    }

    @Test
    public void toastShowsTitleMessageAndProgress() {
        // Max 3, progress 2: 2 of 3 is 66.67 %, shown cut to 66.
        CPEProgressBarHandler.makeToastPopup(app, "Mission", "Level 2 cleared", 3, 2, 1000);

        Toast toast = ShadowToast.getLatestToast();
        ViewGroup layout = (ViewGroup) toast.getView();
        assertEquals("Mission|Level 2 cleared|Progress 66 % complete|", AdPOPcornTracerTest.texts(layout));
        // The layout's third child holds the progress bar as its first child.
        ProgressBar bar = (ProgressBar) ((ViewGroup) layout.getChildAt(2)).getChildAt(0);
        assertEquals(3, bar.getMax());
        assertEquals(2, bar.getProgress());
        // With toast_width left at 0, the toast is 80 % of the screen width.
        assertEquals((int) (screenWidth * 0.8), layout.getLayoutParams().width);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void stylerWidthAndDurationFloor() {
        // Width 50 gives 50 % of the screen width.
        ADBrixTracerStyler.toastPopup.toast_width = 50;
        ADBrixTracerStyler.toastPopup.toast_duration = 2500;
        // A null title leaves only the message text in the view.
        CPEProgressBarHandler.makeToastPopup(app, null, "No title", 1, 1, 1000);

        ViewGroup layout = (ViewGroup) ShadowToast.getLatestToast().getView();
        assertEquals("No title|", AdPOPcornTracerTest.texts(layout));
        assertEquals((int) (screenWidth * 0.5), layout.getLayoutParams().width);
        // A duration of 0 ends the timer at once, which shows the toast a second time.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void notificationIsPosted() {
        CPEProgressBarHandler.setNotification(app, "Reward", "You earned 100 coins");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The handler posts the notification under id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Reward", shadowOf(notification).getContentTitle());
        assertEquals("You earned 100 coins", shadowOf(notification).getContentText());
        // The content PendingIntent must be immutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }
}
