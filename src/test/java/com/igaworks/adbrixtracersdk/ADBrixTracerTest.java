/*
 * Robolectric tests that drive ADBrixTracer's tracking, completion, demographic, CPE, schedule and
 * participation-progress calls after StandIn.start(), then check what each call leaves in shared
 * preferences, the SQLite database, the retry DAO, the image cache and the shown toasts. The calls
 * finish in the background, so tests poll with StandIn.idleUntil and assert that the condition
 * came true. A hash key unlike the app's drives the Result-false paths, and a URL field pointed at
 * a closed port drives the failed-connection paths; both are where the tracer keeps data for
 * retry.
 */
package com.igaworks.adbrixtracersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.igaworks.adbrixtracersdk.cores.ADBrixTracer;
import com.igaworks.adbrixtracersdk.cores.ATGetPUID;
import com.igaworks.adbrixtracersdk.cores.ATRequestParameter;
import com.igaworks.adbrixtracersdk.db.ActivityInfoDAO;
import com.igaworks.adbrixtracersdk.db.ConversionDAOForRetryCompletion;
import com.igaworks.adbrixtracersdk.json.JSON2ScheduleConverter;
import com.igaworks.adbrixtracersdk.model.ParticipationProgressResponseModel;
import com.igaworks.adbrixtracersdk.util.image.ImageCacheFactory;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ADBrixTracerTest {
    /**
     * One activity entry as a JSON string; tests expect it back unchanged as a kept preference
     * value.
     */
    private static final String ACTIVITY = "{\"group\":\"mission\",\"activity\":\"level_1\"}";
    /**
     * One impression entry; a call that keeps it shows up as one row of the promotion_impression
     * table.
     */
    private static final String IMPRESSION = "{\"campaign_key\":100,\"resource_key\":3,\"space_key\":\"main\",\"created_at\":\"2026-12-16\"}";

    private Application app;
    private ATRequestParameter parameter;
    private ADBrixTracer tracer;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // The schedule is a static field, so it is cleared before each test to keep one test's
        // loaded schedule from ending another's wait.
        ADBrixTracer.schedule = null;
    }

    /** The tracer of the app, made after the test has set its manifest meta-data. */
    private void makeTracer() {
        // Tests that change a key call setMetaData before this, so the parameter built here sees
        // the changed meta-data.
        parameter = ATRequestParameter.getATRequestParameter(app);
        tracer = new ADBrixTracer(parameter.getAppkey(), parameter.getHashkey(), app.getPackageName(), false, false, app);
    }

    private void setMetaData(String key, String value) {
        // Writes straight into Robolectric's mutable package info, so the next read of the
        // application's meta-data sees the new value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    /**
     * Copies into a java.util.ArrayList because the tracer methods take that type, which
     * Arrays.asList does not return.
     */
    private static ArrayList<String> list(String... items) {
        return new ArrayList<String>(Arrays.asList(items));
    }

    private long impressionRows() {
        // Opens the tracer's database file directly and counts promotion_impression rows; the
        // handle is closed so each count uses a fresh one.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("adbrix_tracer.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        long rows = DatabaseUtils.queryNumEntries(db, "promotion_impression");
        db.close();
        return rows;
    }

    /** Points one of the tracer's URLs at a port where nothing listens. */
    private void unreachable(String urlField) throws Exception {
        // Port 0 lets the OS pick a free port; the socket closes at the end of the try, leaving
        // nothing listening on that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // setAccessible lets the test overwrite the tracer's URL field whatever its access.
        Field field = ADBrixTracer.class.getDeclaredField(urlField);
        field.setAccessible(true);
        field.set(tracer, "http://api.adtracker.example:" + port + "/closed");
    }

    private void loadSchedule() throws Exception {
        // A null current schedule asks for a fresh one; the wait ends once the background answer
        // sets the static schedule.
        tracer.getScheduleForADBrix(parameter, app, null);
        assertTrue(StandIn.idleUntil(() -> ADBrixTracer.schedule != null));
    }

    @Test
    public void trackingReachesTheServerAndKeepsNothing() throws Exception {
        makeTracer();
        tracer.trackingForADBrix(parameter, app, list(ACTIVITY), list(IMPRESSION));

        // The expected start of the request: the tracking tag, the app key and the puid exactly as
        // ATGetPUID.getAESPuid gives it.
        String sent = "tracking {\"appkey\":\"example-app\",\"puid\":\"" + new ATGetPUID().getAESPuid(app);
        assertTrue(StandIn.idleUntil(() -> StandIn.received().contains(sent)));
        Thread.sleep(300); // the answer's handling, which keeps nothing on Result true
        // Runs whatever that handling posted to the main looper before the preferences are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // An empty activityForTracking file means no activity was kept for retry.
        assertTrue(app.getSharedPreferences("activityForTracking", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void trackingResultFalseKeepsActivitiesAndImpressions() throws Exception {
        // With a hash key other than the app's, the call takes the Result-false path, which keeps
        // the activity in activityForTracking and the impression in the database.
        setMetaData("tracer_hash_key", "not-the-app-key!");
        makeTracer();
        tracer.trackingForADBrix(parameter, app, list(ACTIVITY), list(IMPRESSION));

        // The activity is stored as a preference value, so containsValue finds the exact string.
        assertTrue(StandIn.idleUntil(() -> app.getSharedPreferences("activityForTracking", Context.MODE_PRIVATE).getAll().containsValue(ACTIVITY)));
        assertEquals(1, impressionRows());
    }

    @Test
    public void eventCompleteSetsTheCampaignListAndRemovesDoneActivities() throws Exception {
        makeTracer();
        // Seeds the same activity as a pending completion so the test can see it removed once the
        // call is handled.
        app.getSharedPreferences("activityForComplete", Context.MODE_PRIVATE).edit().putString(ACTIVITY, ACTIVITY).commit();
        tracer.completeCallForADBrix(parameter, app, list(ACTIVITY));

        // Waits until the tracer reports 100 as its live campaign.
        assertTrue(StandIn.idleUntil(() -> tracer.getIsLiveCampaign() == 100));
        // The completed list holds the name level_1, the activity part of ACTIVITY.
        assertEquals(Arrays.asList("level_1"), tracer.getCompleteCampaignList());
        assertTrue(app.getSharedPreferences("activityForComplete", Context.MODE_PRIVATE).getAll().isEmpty());
        // Any toast counts; its text is not checked.
        assertTrue(ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void demographicIsSentAndClearedOnResultTrue() throws Exception {
        makeTracer();
        // commit writes synchronously, so the value is stored before the call starts.
        app.getSharedPreferences("demoForTracking", Context.MODE_PRIVATE).edit().putString("age", "34").commit();
        tracer.demographicCallForADBrix(parameter, app);

        // The file is cleared only on a true Result, so an empty file shows the send and its
        // answer were both handled.
        assertTrue(StandIn.idleUntil(() -> app.getSharedPreferences("demoForTracking", Context.MODE_PRIVATE).getAll().isEmpty()));
        // The demographics go out as a JSON object of the stored key and value.
        assertTrue(StandIn.received().contains("\"demographics\":{\"age\":\"34\"}"));
    }

    @Test
    public void cpeCompletionCachesDoneKeysAndKeepsOthersForRetry() throws Exception {
        makeTracer();
        // Loaded first so the first completion runs with ADBrixTracer.schedule set; the second
        // half repeats without it.
        loadSchedule();
        // Two conversion keys: 7 is expected to be cached, 99 to be kept in the retry table.
        tracer.completeCPECallForADBrix(parameter, app, null, null, new ArrayList<Integer>(Arrays.asList(7, 99)));

        assertTrue(StandIn.idleUntil(() -> parameter.getConversionCache().contains(7)));
        assertTrue(ShadowToast.showedToast("Tutorial reward earned"));
        // Only 99 is left for retry, so the outcome is decided per key, not per call.
        assertEquals(Arrays.asList(99), ConversionDAOForRetryCompletion.getDAO(app).getRetryConversions());

        // Without a schedule, a completion still caches its key and leaves the earlier retry entry
        // untouched.
        ADBrixTracer.schedule = null;
        tracer.completeCPECallForADBrix(parameter, app, null, null, new ArrayList<Integer>(Arrays.asList(8)));
        assertTrue(StandIn.idleUntil(() -> parameter.getConversionCache().contains(8)));
        assertEquals(Arrays.asList(99), ConversionDAOForRetryCompletion.getDAO(app).getRetryConversions());
    }

    @Test
    public void cpeCompletionResultFalseKeepsTrackingInfoOnceAndEveryConversion() throws Exception {
        setMetaData("tracer_hash_key", "not-the-app-key!");
        makeTracer();
        // Activities and impressions are passed along with two conversions.
        tracer.completeCPECallForADBrix(parameter, app, list(ACTIVITY), list(IMPRESSION), new ArrayList<Integer>(Arrays.asList(7, 8)));

        // Waits until both 7 and 8 are kept; a Result-false answer keeps every conversion.
        assertTrue(StandIn.idleUntil(() -> ConversionDAOForRetryCompletion.getDAO(app).getRetryConversions().size() == 2));
        // One row and one preference, not one per conversion, so the tracking info is kept once
        // for the whole call.
        assertEquals(1, impressionRows());
        assertEquals(1, app.getSharedPreferences("activityForTracking", Context.MODE_PRIVATE).getAll().size());
    }

    @Test
    public void failedConnectionKeepsCPEConversionsAndReferralActivitiesForRetry() throws Exception {
        makeTracer();
        // Both URLs point at a closed port, so each connection fails before any answer.
        unreachable("COMPLETE_CPE_REQUEST_URL_FOR_ADBrix");
        unreachable("REFERRER_REQUEST_URL_FOR_ADBrix");
        tracer.completeCPECallForADBrix(parameter, app, list(ACTIVITY), list(IMPRESSION), new ArrayList<Integer>(Arrays.asList(7)));
        tracer.referrerCallForADBrix(parameter, app, list(ACTIVITY));

        // Both kept results are awaited together, since the two background calls finish in no
        // fixed order.
        assertTrue(StandIn.idleUntil(() -> ConversionDAOForRetryCompletion.getDAO(app).getRetryConversions().size() == 1
                && ActivityInfoDAO.getReferralTrackingInfo(app).size() == 1));
        // A failed connection also keeps the impression and the tracking activity, once each.
        assertEquals(1, impressionRows());
        assertEquals(1, app.getSharedPreferences("activityForTracking", Context.MODE_PRIVATE).getAll().size());
    }

    @Test
    public void scheduleResendsKeptConversionsAndCachesImages() throws Exception {
        makeTracer();
        // The referral key 42 and a retry entry for conversion 8 are in place before the schedule
        // loads.
        parameter.setADBrixUserInfo_ReferralKey(42);
        ConversionDAOForRetryCompletion.getDAO(app).updateOrInsertConversionForRetry(8);
        loadSchedule();

        // Three engagements come from the schedule the answer carries.
        assertEquals(3, ADBrixTracer.schedule.getSchedule().getEngagements().size());
        // Loading the schedule resends kept conversion 8; once it is cached the retry table is
        // empty.
        assertTrue(StandIn.idleUntil(() -> parameter.getConversionCache().contains(8)));
        assertTrue(ConversionDAOForRetryCompletion.getDAO(app).getRetryConversions().isEmpty());
        // Images arrive in the background, so the cache is polled until the icon url is present
        // and all 13 entries, keyed by url, are stored.
        assertTrue(StandIn.idleUntil(() -> ImageCacheFactory.getInstance().get("imagecache")
                .containsKey("http://api.adtracker.example/images/promotion_icon.png")
                && ImageCacheFactory.getInstance().get("imagecache").size() == 13));
    }

    @Test
    public void scheduleThatDoesNotParseLeavesNoSchedule() throws Exception {
        // An app key the answer does not know leads to an answer that does not parse into a
        // schedule.
        setMetaData("tracer_app_key", "unknown-app");
        makeTracer();
        // Builds a current schedule from JSON holding only a checksum and passes it as the
        // schedule to refresh.
        ADBrixTracer.schedule = JSON2ScheduleConverter.json2ScheduleV2(app, "{\"checkSum\":\"old\"}");
        tracer.getScheduleForADBrix(parameter, app, ADBrixTracer.schedule);

        // On that outcome the static schedule becomes null instead of keeping the old one.
        assertTrue(StandIn.idleUntil(() -> ADBrixTracer.schedule == null));
    }

    @Test
    public void participationProgressIsHandedToTheListenerOrNull() throws Exception {
        makeTracer();
        // The puid in the same form the tracking test expects in its request.
        String puid = new ATGetPUID().getAESPuid(app);
        final AtomicReference<Object> progress = new AtomicReference<Object>();
        // The result arrives on another thread, so it is held in an AtomicReference.
        tracer.getParticipationProgressForADBrix(parameter, app, "example-app", 100, puid,
                result -> progress.set(result));
        // A known app key and campaign 100 give a model with Result true, code 1 and no completed
        // conversion keys.
        assertTrue(StandIn.idleUntil(() -> progress.get() != null));
        ParticipationProgressResponseModel model = (ParticipationProgressResponseModel) progress.get();
        assertTrue(model.getResult());
        assertEquals(1, model.getCode());
        assertTrue(model.getCompletedConversionKeys().isEmpty());

        final AtomicReference<Boolean> called = new AtomicReference<Boolean>(false);
        // For an unknown app key the listener is still called, with null; the called flag tells
        // that apart from not having been called yet, which progress alone could not.
        tracer.getParticipationProgressForADBrix(parameter, app, "unknown-app", 100, puid, result -> {
            progress.set(result);
            called.set(true);
        });
        assertTrue(StandIn.idleUntil(() -> called.get()));
        assertNull(progress.get());

        // progress is reset to the earlier model, not null, so a null afterwards proves the
        // listener set it.
        progress.set(model);
        called.set(false);
        // A closed port makes the connection fail; the listener is still called, with null.
        unreachable("PARTICIPATION_PROGRESS_REQUEST_URL_FOR_ADBrix");
        tracer.getParticipationProgressForADBrix(parameter, app, "example-app", 100, puid, result -> {
            progress.set(result);
            called.set(true);
        });
        assertTrue(StandIn.idleUntil(() -> called.get()));
        assertNull(progress.get());
    }
}
