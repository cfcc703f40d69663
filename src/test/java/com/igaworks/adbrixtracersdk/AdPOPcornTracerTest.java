/*
 * Robolectric tests for AdPOPcornTracer's activity calls and the pieces they use: answer parsing,
 * the CPE popup and dialog, the rounded icon bitmap, the puid cipher, logging and the saved toast
 * icon. A tracer gets a fixed app key, a hash key and the security and staging flags; connect
 * sends the activity id, and its outcome shows as a toast or, on failure, as a key in the
 * TracerForCS preferences. Background work is awaited with StandIn.idleUntil, and setUp turns
 * toast logs off and sets the toast icon to 0 so each test starts from the same static state.
 */
package com.igaworks.adbrixtracersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.igaworks.adbrixtracersdk.cores.ATAESGetPuid;
import com.igaworks.adbrixtracersdk.cores.ATLogger;
import com.igaworks.adbrixtracersdk.cores.ATParserModel;
import com.igaworks.adbrixtracersdk.cores.ATCampaignJsonParser;
import com.igaworks.adbrixtracersdk.cores.ATRequestParameter;
import com.igaworks.adbrixtracersdk.cores.AdPOPcornTracer;
import com.igaworks.adbrixtracersdk.cores.AdPOPcornTracer2;
import com.igaworks.adbrixtracersdk.interfaces.ADBrixTracerStyler;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdPOPcornTracerTest {
    /**
     * A 32-character AES key the cipher test uses to check ATAESGetPuid against the JDK Cipher;
     * its first 16 bytes double as the CBC IV.
     */
    private static final String KEY = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER";
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Toast logs are a static switch in ATLogger, so they are turned off before each test;
        // logging() turns them on through setLog.
        ATLogger.DisableToastLog();
        // The styler is static too; 0 undoes the 17 that toastIconIsSavedThenLoaded sets.
        ADBrixTracerStyler.toastPopup.toastIconImage = 0;
    }

    /**
     * Sets the activity id tutorial, which connect(null) sends.
     */
    private AdPOPcornTracer tracer(String hashKey, boolean security, boolean staging) {
        AdPOPcornTracer tracer = new AdPOPcornTracer("example-app", hashKey, app.getPackageName(), security, staging, app);
        tracer.setActivityId("tutorial");
        return tracer;
    }

    /**
     * Collects the text of every TextView under a view, depth first, each followed by |; other
     * leaves add nothing. A layout holding a title and a message gives Title|Message|. Also used
     * by CPEProgressBarHandlerTest.
     */
    static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "|";
        String texts = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    @Test
    public void connectShowsTheCPEPopupOverHttpHttpsAndStaging() throws Exception {
        // Each pair is {security, staging}: plain http, https, then staging over http.
        boolean[][] modes = { { false, false }, { true, false }, { false, true } };
        for (boolean[] mode : modes) {
            // The count before this round, so only a toast from this round's connect ends the
            // wait.
            final int shown = ShadowToast.shownToastCount();
            tracer("example-hash-key", mode[0], mode[1]).connect(null);
            assertTrue(StandIn.idleUntil(() -> ShadowToast.shownToastCount() > shown));
            // The latest toast has a custom view whose texts are the popup title, then the
            // message.
            assertEquals("Mission progress|tutorial done|", texts(ShadowToast.getLatestToast().getView()));
        }
    }

    @Test
    public void signatureMismatchKeepsTheActivityForCS() throws Exception {
        // A hash key other than the app's ends with the activity id kept under TracerForCS instead
        // of a popup.
        tracer("not-the-app-key!", false, false).connect(null);
        assertTrue(StandIn.idleUntil(() -> app.getSharedPreferences("TracerForCS", Context.MODE_PRIVATE).contains("tutorial")));

        // A non-null argument is the id kept, in place of the one from setActivityId.
        tracer("not-the-app-key!", false, false).connect("level_2");
        assertTrue(StandIn.idleUntil(() -> app.getSharedPreferences("TracerForCS", Context.MODE_PRIVATE).contains("level_2")));
    }

    @Test
    public void activationRefusedByTheServerIsRetriedThenKeptForCS() throws Exception {
        // Once over http and once over https; the CS file is cleared first so the wait sees only
        // this round's key.
        for (boolean https : new boolean[] { false, true }) {
            app.getSharedPreferences("TracerForCS", Context.MODE_PRIVATE).edit().clear().commit();
            // An app key the answer refuses.
            AdPOPcornTracer tracer = new AdPOPcornTracer("unknown-app", "example-hash-key", app.getPackageName(), https, false, app);
            tracer.setActivityId("tutorial");
            tracer.connect(null);
            assertTrue(StandIn.idleUntil(() -> app.getSharedPreferences("TracerForCS", Context.MODE_PRIVATE).contains("tutorial")));
            // The retry count is 0 again once the activity is kept.
            assertEquals(0, tracer.getRETRY_COUNT());
        }
    }

    @Test
    public void threeFailedTriesKeepTheActivityForCS() throws Exception {
        // The default factory is global to the JVM, so it is saved and restored in finally for the
        // other tests.
        SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        // An empty trust manager array trusts no certificate, so every https handshake fails.
        SSLContext trustsNothing = SSLContext.getInstance("TLS");
        trustsNothing.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustsNothing.getSocketFactory());
        try {
            // security true sends over https, so each try fails at the handshake.
            AdPOPcornTracer tracer = tracer("example-hash-key", true, false);
            tracer.connect(null);
            assertTrue(StandIn.idleUntil(() -> app.getSharedPreferences("TracerForCS", Context.MODE_PRIVATE).contains("tutorial")));
            assertEquals(0, tracer.getRETRY_COUNT());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(saved);
        }
    }

    @Test
    public void csReportSendsKeptActivitiesAndClearsThem() throws Exception {
        AdPOPcornTracer tracer = tracer("example-hash-key", false, false);
        // With nothing kept, sendCallForCS returns false.
        assertFalse(tracer.sendCallForCS());

        // One kept id, stored with the id as both key and value.
        app.getSharedPreferences("TracerForCS", Context.MODE_PRIVATE).edit().putString("level_1", "level_1").commit();
        assertTrue(tracer.sendCallForCS());
        assertTrue(StandIn.idleUntil(() -> app.getSharedPreferences("TracerForCS", Context.MODE_PRIVATE).getAll().isEmpty()));
        // Kept ids go out as one csactivityname value, each id followed by a semicolon, so level_1
        // becomes level_1;.
        assertTrue(StandIn.received().contains("\"csactivityname\":\"level_1;\""));
    }

    @Test
    public void mediaTrackingReachesTheServer() throws Exception {
        // tracking sends the category and track code as name=value pairs named category and
        // track_code.
        new AdPOPcornTracer2("example-app", "example-hash-key", app.getPackageName(), false, false, app)
                .tracking("install", "tc-77", ATRequestParameter.getATRequestParameter(app), app);
        assertTrue(StandIn.idleUntil(() -> StandIn.received().contains("track_code=tc-77")
                && StandIn.received().contains("category=install")));
    }

    @Test
    public void activateAnswerCodes() throws Exception {
        // Answer codes paired with what the parsers must return: 1, 100, 1000, 1100 and 4900 come
        // back as they are, while 4700 comes back as 100.
        String[] codes = { "1", "100", "1000", "1100", "4900", "4700" };
        int[] expected = { 1, 100, 1000, 1100, 4900, 100 };
        for (int i = 0; i < codes.length; i++) {
            // The activate parser and the campaign parser get the same code and must agree.
            ATParserModel model = new ATParserModel("{\"Result\":true,\"ResultCode\":" + codes[i] + ",\"ResultMsg\":\"m\",\"IsCPE\":false}");
            assertEquals(expected[i], model.AnalyzeActivateResponse());
            ATCampaignJsonParser parser = new ATCampaignJsonParser("{\"IsTest\":false,\"Result\":true,\"ResultCode\":" + codes[i]
                    + ",\"ResultMsg\":\"m\",\"ActivityInfo\":[],\"PopUpInfo\":{\"IsPopUp\":false,\"Message\":\"\",\"Title\":\"\",\"Detail\":{\"CurrentStep\":0,\"MaxStep\":0}}}");
            assertEquals(expected[i], parser.AnalyzeCampaignActivityResponse());
        }
        // With Result false the analysis gives 100 whatever the code, while
        // GetActivateResponseResultCode still returns the raw 4900.
        ATParserModel failed = new ATParserModel("{\"Result\":false,\"ResultCode\":4900,\"ResultMsg\":\"m\",\"IsCPE\":false}");
        assertEquals(100, failed.AnalyzeActivateResponse());
        assertEquals(4900, failed.GetActivateResponseResultCode());
        // An answer with IsCPE true carries CPEInfo; after the analysis the model exposes its
        // title, message, max step and current step.
        ATParserModel cpe = new ATParserModel("{\"Result\":true,\"ResultCode\":1,\"ResultMsg\":\"m\",\"IsCPE\":true,"
                + "\"CPEInfo\":{\"IsPopUp\":true,\"Title\":\"t\",\"Message\":\"msg\",\"MaxStep\":3,\"CurrentStep\":2}}");
        cpe.AnalyzeActivateResponse();
        assertEquals("t msg 3 2", cpe.getPopup_title() + " " + cpe.getPopup_message() + " " + cpe.getMax() + " " + cpe.getCurrent());
        // An empty answer must throw JSONException instead of yielding a code.
        try {
            new ATParserModel("").AnalyzeActivateResponse();
            throw new AssertionError("an empty answer must not parse");
        } catch (JSONException expectedError) {
        }
    }

    @Test
    public void cpeDialogShowsProgressOnlyWhenLimitIsAboveOne() throws Exception {
        AdPOPcornTracer tracer = tracer("example-hash-key", false, false);
        // Limit 4, current 2: the dialog holds a progress bar at 2 and the text Progress 50 %
        // complete, 2 of 4.
        tracer.makePopup(true, "Mission", "Two of four done", 4, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mission", shadowOf(dialog).getTitle());
        assertEquals("Two of four done", shadowOf(dialog).getMessage());
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        assertEquals(2, ((ProgressBar) layout.getChildAt(0)).getProgress());
        assertEquals("Progress 50 % complete|", texts(layout));

        // With a limit of 1 the dialog gets no custom view, so no progress is shown.
        tracer.makePopup(true, "Mission", "First step done", 1, 1);
        assertEquals(null, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
    }

    /**
     * Native graphics mode makes Bitmap drawing paint real pixels, which the pixel checks below
     * need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundedBitmapKeepsSizeAndClearsCorners() {
        // 40 by 30 and opaque red, so a cleared pixel stands out by its alpha.
        Bitmap square = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        Bitmap rounded = AdPOPcornTracer.getRoundedCornerBitmap(square);
        assertEquals(40, rounded.getWidth());
        assertEquals(30, rounded.getHeight());
        // The corner pixel is fully transparent after rounding, while the centre keeps the red.
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(Color.RED, rounded.getPixel(20, 15));
    }

    @Test
    public void puidCipher() throws Exception {
        // encrypt returns hex text; each pair of digits is parsed back into one byte, so the 9
        // bytes of install-1 pad to one 16-byte block, 32 hex digits.
        String hex = ATAESGetPuid.encrypt("install-1");
        byte[] encrypted = new byte[hex.length() / 2];
        for (int i = 0; i < encrypted.length; i++)
            encrypted[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // Decrypting with AES/CBC, the key and the key's first 16 bytes as IV must give back the
        // plain text, which pins the mode, key and IV that encrypt uses.
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cbc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"), new IvParameterSpec(KEY.substring(0, 16).getBytes()));
        assertEquals("install-1", new String(cbc.doFinal(encrypted)));

        // decrypt takes Base64 of AES/ECB output under the same key, a different mode and text
        // form from encrypt.
        Cipher ecb = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"));
        assertEquals("install-2", ATAESGetPuid.decrypt(Base64.getEncoder().encodeToString(ecb.doFinal("install-2".getBytes()))));
    }

    @Test
    public void logging() {
        AdPOPcornTracer tracer = tracer("example-hash-key", false, false);
        // With toast logs off, ToastLog shows nothing.
        ATLogger.ToastLog("hidden", app);
        assertEquals(0, ShadowToast.shownToastCount());
        // setLog(true) turns toast logs on; the toast text gains the [ADV]: prefix.
        tracer.setLog(true);
        ATLogger.ToastLog("shown", app);
        assertEquals("[ADV]:shown", ShadowToast.getTextOfLatestToast());
        tracer.setLog(false);

        ShadowLog.clear();
        ATLogger logger = new ATLogger();
        logger.Logging("LEVELS", "warn", ATLogger.LOG_W);
        logger.Logging("LEVELS", "verbose", ATLogger.LOG_V);
        // Level 9 matches no level and logs nothing, so four calls give three lines.
        logger.Logging("LEVELS", "none", 9);
        // The stack-trace form logs at error level, with the message at the end after _MESSAGE_ =
        // .
        logger.Logging("LEVELS", new Throwable().getStackTrace(), "traced", ATLogger.LOG_E);
        assertEquals(3, ShadowLog.getLogsForTag("LEVELS").size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("LEVELS").get(0).type);
        assertEquals(Log.VERBOSE, ShadowLog.getLogsForTag("LEVELS").get(1).type);
        assertTrue(ShadowLog.getLogsForTag("LEVELS").get(2).msg.endsWith("_MESSAGE_ = traced"));
    }

    @Test
    public void toastIconIsSavedThenLoaded() {
        // The first initCustomIcon saves 17; after the static field is reset to 0, the second call
        // loads 17 back.
        AdPOPcornTracer tracer = tracer("example-hash-key", false, false);
        ADBrixTracerStyler.toastPopup.toastIconImage = 17;
        tracer.initCustomIcon();
        ADBrixTracerStyler.toastPopup.toastIconImage = 0;
        tracer.initCustomIcon();
        assertEquals(17, ADBrixTracerStyler.toastPopup.toastIconImage);
    }
}
