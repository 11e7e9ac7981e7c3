/*
 * Runs the SDK's registration paths under Robolectric against a local PushApiServer that setUp
 * starts and tearDown stops for each test, so no device record carries over between tests. Each
 * test drives the SDK through Oblazo, its services or a broadcast, then waits with await for the
 * asynchronous requests. It checks the result in two places: the record the server keeps under the
 * stored device id, and the values PreferenceUtils reads back. Job scheduling is checked through
 * pendingJob, which is null when no job is waiting.
 */
package net.oblazo.pushsdk;

import static net.oblazo.pushsdk.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.oblazo.pushsdk.api.callbacks.ConfigurationCallback;
import net.oblazo.pushsdk.api.request.DeviceDataRequest;
import net.oblazo.pushsdk.listeners.IDL;
import net.oblazo.pushsdk.listeners.IDataListener;
import net.oblazo.pushsdk.model.DataModel;
import net.oblazo.pushsdk.service.OblazoInstanceIDService;
import net.oblazo.pushsdk.service.OblazoService;
import net.oblazo.pushsdk.utils.LogHelper;
import net.oblazo.pushsdk.utils.NightServiceUtils;
import net.oblazo.pushsdk.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pushapi.PushApiServer;

/**
 * Tests marked with ShadowPlayServicesAvailable expect a job to be scheduled. The test without it
 * expects none.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private PushApiServer server;

    /** An app's activity that listens to the SDK. */
    public static class ListeningActivity extends Activity implements IDataListener, IDL {
        /**
         * Listener calls in arrival order as "kind value" strings, so a test can look for an exact
         * entry with contains.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onGetDeviceData(DataModel dataModel) {
            heard.add("data " + dataModel.getDeviceID());
        }

        @Override
        public void onGetDeviceID(String deviceID) {
            heard.add("id " + deviceID);
        }

        @Override
        public void onGetPToken(String pushToken) {
            heard.add("token " + pushToken);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The id the SDK stored, which is also the key the server's device records are read under.
     */
    private String deviceId() {
        return PreferenceUtils.getDeviceID(app());
    }

    @Test
    @Config(shadows = ShadowPlayServicesAvailable.class)
    public void jobServiceRegistersTheDevice() {
        register(server);

        Map<String, Object> device = server.device(deviceId());
        assertNotNull(device);
        assertEquals(APP_TOKEN, device.get("apptoken"));
        assertEquals(PreferenceUtils.getPushID(app()), device.get("pushid"));
        assertEquals("Android", device.get("os_name"));
        assertEquals(android.os.Build.BRAND, device.get("device_brand"));
        assertEquals(android.os.Build.MODEL, device.get("device_model"));
        assertEquals(Oblazo.OBLAZO_SDK_VERSION, device.get("version"));
        // 30 * 60 * 1000 = 1,800,000 ms, so after registration the job waits 30 minutes between
        // runs.
        assertEquals(30 * 60 * 1000L, PreferenceUtils.getTimeToAlarm(app()));
    }

    @Test
    @Config(shadows = ShadowPlayServicesAvailable.class)
    public void resourceValuesListenersAndExternalApps() {
        // create() runs the activity's onCreate. No listener is set by hand: the test expects the
        // SDK to reach this activity through its IDataListener and IDL methods.
        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class).create().get();
        Oblazo oblazo = new Oblazo(activity);
        List<String> ready = new ArrayList<>();
        oblazo.setReadyListener(dataModel -> ready.add(dataModel.getDeviceID()));
        // The one-argument constructor must have stored these values before any request is made.
        assertEquals("sender-res", PreferenceUtils.getSenderID(app()));
        assertEquals("AppActivity", PreferenceUtils.getClassName(app()));
        register(server, oblazo);

        // The callbacks arrive on other threads, so this waits for at least three calls (id, data,
        // token) and the ready call. The checks use contains because the order of the calls is not
        // fixed.
        await(() -> activity.heard.size() >= 3 && !ready.isEmpty());
        assertTrue(activity.heard.contains("id " + deviceId()));
        assertTrue(activity.heard.contains("data " + deviceId()));
        assertTrue(activity.heard.contains("token " + PreferenceUtils.getPushID(app())));
        assertEquals(deviceId(), ready.get(0));

        // The external-app match comes only on a further job run, and the server should then hold
        // the single id "10".
        runOblazoJob();
        await(() -> !server.matchedExternalApps(deviceId()).isEmpty());
        assertEquals(List.of("10"), server.matchedExternalApps(deviceId()));
    }

    @Test
    public void withoutPlayServicesNothingIsScheduled() {
        // Without the shadow, initialize must leave no job pending.
        Oblazo oblazo = new Oblazo(app(), SENDER_ID, APP_TOKEN, "", "false");
        oblazo.initialize();
        assertNull(pendingJob(Oblazo.OBLAZO_JOB_SERVICE));
    }

    @Test
    public void serviceBelowAndroid8RegistersTheDevice() {
        Oblazo oblazo = new Oblazo(app(), SENDER_ID, APP_TOKEN, "", "false");
        oblazo.setServiceURL(url(server));
        // Each start of OblazoService does one step. Start 0 sets the alarm time, start 1 the push
        // id and start 2 the registration, and the loop ends early once the device is registered.
        for (int run = 0; run < 3 && !PreferenceUtils.getDeviceRegistered(app()); run++) {
            Robolectric.buildService(OblazoService.class).create().startCommand(0, run);
            // A copy of run is needed because the lambda can only capture an effectively final
            // variable.
            int step = run;
            await(() -> step == 0 ? PreferenceUtils.getTimeToAlarm(app()) != 0
                    : step == 1 ? PreferenceUtils.getPushID(app()) != null
                    : PreferenceUtils.getDeviceRegistered(app()));
        }
        assertEquals(PreferenceUtils.getPushID(app()), server.device(deviceId()).get("pushid"));
    }

    @Test
    @Config(shadows = ShadowPlayServicesAvailable.class)
    public void tokenRefreshStoresTheNewTokenAndSendsIt() throws Exception {
        register(server);
        // A token the refresh must overwrite, so the check below cannot pass by accident.
        PreferenceUtils.setPushID(app(), "old-token");

        Robolectric.buildService(OblazoInstanceIDService.class).create().get().onTokenRefresh();

        // Asks for the token with the sender id read from resources and the "FCM" scope. This
        // should match what onTokenRefresh stored.
        String token = FirebaseInstanceId.getInstance().getToken("sender-res", "FCM");
        assertEquals(token, PreferenceUtils.getPushID(app()));
        runOblazoJob();
        await(() -> token.equals(server.device(deviceId()).get("pushid")));
    }

    @Test
    @Config(shadows = ShadowPlayServicesAvailable.class)
    public void bootSchedulesTheJobAgain() {
        // Nothing is pending before the broadcast, so a job found afterwards was scheduled by the
        // boot handling.
        assertNull(pendingJob(Oblazo.OBLAZO_JOB_SERVICE));
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> pendingJob(Oblazo.OBLAZO_JOB_SERVICE) != null);
    }

    @Test
    public void deviceIdIsStable() {
        Oblazo oblazo = new Oblazo(app(), SENDER_ID, APP_TOKEN);
        String deviceId = oblazo.getDeviceID();
        assertTrue(deviceId.startsWith("ANDROID-"));
        assertEquals(deviceId, oblazo.getDeviceID());
        // The static getIMEI must return the same id as the instance method.
        assertEquals(deviceId, Oblazo.getIMEI());
    }

    @Test
    @Config(shadows = ShadowPlayServicesAvailable.class)
    public void deviceDataRetryDoublesItsDelay() {
        // With a null sender id, each job run is expected to fail at the device data step.
        new Oblazo(app(), null, APP_TOKEN, "", "false").setServiceURL(url(server));
        PreferenceUtils.setTimeToAlarm(app(), 30 * 60 * 1000L);
        for (long delay : new long[]{3000, 6000, 12000}) {
            runOblazoJob();
            // After each failure the job is pending with the current delay and the stored value is
            // that delay doubled. For example, the first run waits 3000 ms and stores 6000, the
            // next waits 6000 and stores 12000, and the third waits 12000 and stores 24000.
            await(() -> PreferenceUtils.getTimestampDeviceDataFail(app()) == delay * 2);
            assertEquals(delay, pendingJob(Oblazo.OBLAZO_JOB_SERVICE).getMinLatencyMillis());
        }
    }

    @Test
    public void nightLaunchTimesAreSpread() {
        NightServiceUtils night = new NightServiceUtils(app(), "test");
        int sameMinuteAndSecond = 0;
        for (int i = 0; i < 20; i++) {
            long time = night.randomHour();
            // time / 60000 % 60 is the minute within the hour and time / 1000 % 60 is the second
            // within the minute. For example, 125000 ms gives minute 2 and second 5. All 20 draws
            // matching would mean the second is not drawn apart from the minute.
            if (time / 60000 % 60 == time / 1000 % 60) {
                sameMinuteAndSecond++;
            }
        }
        assertTrue(sameMinuteAndSecond < 20);
    }

    @Test
    public void deviceDataQueryStringEncodesItsValues() {
        DeviceDataRequest request = new DeviceDataRequest();
        request.setDeviceModel("Pixel 7 & Co");
        request.setCity("Málaga");
        String query = request.toQueryString();
        // Spaces must become %20, not +, and & must become %26. The & on both sides shows the
        // value sits between other parameters.
        assertTrue(query, query.contains("&device_model=Pixel%207%20%26%20Co&"));
        // á is written as its UTF-8 bytes C3 A1.
        assertTrue(query, query.contains("&city=M%C3%A1laga&"));
    }

    @Test
    public void logFileKeepsTheDayAndDropsTheOneOfThreeDaysAgo() throws Exception {
        LogHelper log = new LogHelper(app(), "test", "service");
        File folder = new File(Environment.getExternalStorageDirectory(), "oblazo");
        long now = System.currentTimeMillis();
        log.writeData("one\n");
        log.writeData("two\n");
        // Writes on the same day append to one file, whose name getFileName builds from a time.
        File today = new File(folder, log.getFileName(now));
        assertEquals("one\ntwo\n", new String(file(today.getPath())));

        // A file named for three days before now, made by hand. The next write must delete it.
        File old = new File(folder, log.getFileName(now - 3 * LogHelper.TIME_DAY));
        assertTrue(old.createNewFile());
        log.writeData("three\n");
        assertFalse(old.exists());
    }

    @Test
    @Config(shadows = ShadowPlayServicesAvailable.class)
    public void nothingChangedNothingSent() throws Exception {
        register(server);
        Map<String, Object> sent = server.device(deviceId());

        runOblazoJob();
        // Nothing can be awaited when no request is expected, so this gives a resend time to
        // arrive.
        Thread.sleep(500);
        // assertSame compares identity, so any new device data sent would have replaced the
        // server's map.
        assertSame(sent, server.device(deviceId()));
        assertEquals(30 * 60 * 1000L, pendingJob(Oblazo.OBLAZO_JOB_SERVICE).getMinLatencyMillis());
    }

    @Test
    public void configurationSetsTheUpdateFrequency() {
        ConfigurationCallback callback = new ConfigurationCallback(app());
        // "45" minutes becomes 45 * 60 * 1000 = 2,700,000 ms.
        callback.onResponse(200, "{\"status\":200,\"data\":{\"update_frequency\":\"45\"}}");
        assertEquals(45 * 60 * 1000L, PreferenceUtils.getTimeToAlarm(app()));
        callback.onResponse(200, "{\"status\":200,\"data\":{\"update_frequency\":\"0\"}}");
        // "0" falls back to 20 minutes, 1,200,000 ms.
        assertEquals(20 * 60 * 1000L, PreferenceUtils.getTimeToAlarm(app()));
        PreferenceUtils.setTimeToAlarm(app(), 0);
        // A body that is not JSON also leaves the 20-minute fallback, even after the stored time
        // was reset to 0.
        callback.onResponse(200, "not json");
        assertEquals(20 * 60 * 1000L, PreferenceUtils.getTimeToAlarm(app()));
    }

    @Test
    @Config(shadows = ShadowPlayServicesAvailable.class)
    public void unknownAppTokenRetriesConfigurationIn20Minutes() {
        // The server does not know this app token, so the configuration request fails.
        Oblazo oblazo = new Oblazo(app(), SENDER_ID, "unknown-token", "", "false");
        oblazo.setServiceURL(url(server));
        runOblazoJob();
        await(() -> PreferenceUtils.getTimeToAlarm(app()) != 0);
        assertEquals(20 * 60 * 1000L, PreferenceUtils.getTimeToAlarm(app()));
        // The configuration timestamp stays 0, so the next run asks for the configuration again,
        // and a job is still scheduled for that run.
        assertEquals(0, PreferenceUtils.getTimestampConfiguration(app()));
        assertNotNull(pendingJob(Oblazo.OBLAZO_JOB_SERVICE));
    }
}
