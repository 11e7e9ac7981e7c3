/*
 * Tests how the SDK reports location against a local push API server. A fix reaches the SDK
 * through LocationManager.onLocationChanged, a LocationReceiver broadcast, or saved preferences,
 * and OblazoJobService or OblazoService sends it with the device data, which the server keeps per
 * device id. The geocoder is shadowed so that every address is in Madrid, and a latch can hold
 * lookups to prove that starting the job does not wait for the address. locationRequest calls
 * setLocationInRequest directly to check the rules on significant distance, the hourly resend and
 * switching location off.
 */
package net.oblazo.pushsdk.service;

import static net.oblazo.pushsdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.oblazo.pushsdk.Oblazo;
import net.oblazo.pushsdk.api.request.DeviceDataRequest;
import net.oblazo.pushsdk.broadcast.LocationReceiver;
import net.oblazo.pushsdk.managers.LocationManager;
import net.oblazo.pushsdk.utils.PreferenceUtils;
import net.oblazo.pushsdk.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import pushapi.PushApiServer;

/**
 * Both Play services checks are shadowed, the instance check and the static one used by the
 * location manager, and geocoding goes through the shadow below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServicesAvailable.class, ShadowPlayServicesUtilAvailable.class, LocationTest.ShadowGeocoderService.class})
public class LocationTest {

    /** The host's geocoding service: every place it is asked about is in Madrid; it may be slow. */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderService {
        /** While set and not counted down, each lookup waits for it (10 s at most). */
        static CountDownLatch slow;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws InterruptedException {
            // With the latch null, a lookup answers at once. Once the latch is counted down, later
            // awaits also return at once, so it holds lookups only until its single release.
            if (slow != null) {
                slow.await(10, TimeUnit.SECONDS);
            }
            // Each lookup returns one address at the coordinates it was given, with locality
            // Madrid, country Spain and postal code 28013.
            Address address = new Address(Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setLocality("Madrid");
            address.setCountryName("Spain");
            address.setPostalCode("28013");
            return List.of(address);
        }
    }

    private PushApiServer server;
    private Oblazo oblazo;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // Fine location is granted before each test registers the device;
        // withoutPermissionNothingStarts revokes it again.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Registration stores the device id that deviceId() reads to look up the server's copy of
        // the device data.
        oblazo = register(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String deviceId() {
        return PreferenceUtils.getDeviceID(app());
    }

    private static Location fix(double latitude, double longitude) {
        return Utils.createLocation("fused", latitude, longitude);
    }

    /** Runs the job; returns the device data the server then holds, once it changed. */
    private Map<String, Object> runJobAndAwaitDeviceData() {
        // The check uses reference inequality, so it holds as soon as the server stores a new map
        // for the device, even if the values in it are equal to the old ones.
        Map<String, Object> before = server.device(deviceId());
        runOblazoJob();
        await(() -> server.device(deviceId()) != before);
        return server.device(deviceId());
    }

    @Test
    public void jobFixIsSentWithTheNextDeviceData() throws Exception {
        // Enabling location schedules the location job; onStartJob then reports that it has work,
        // and the shadow marks the job finished.
        oblazo.enableLocation(app());
        assertTrue(oblazo.checkLocationStatus(app()));
        assertNotNull(pendingJob(Oblazo.LOCATION_JOB_SERVICE));
        LocationJobService locationJob = Robolectric.buildService(LocationJobService.class).create().get();
        assertTrue(locationJob.onStartJob(jobParameters(Oblazo.LOCATION_JOB_SERVICE)));
        assertTrue(shadowOf(locationJob).getIsJobFinished());

        // the fused provider hands its fix to the location manager the job started
        new LocationManager(app()).onLocationChanged(fix(40.4168, -3.7038));
        assertEquals(40.4168, PreferenceUtils.getNewLatitude(app()), 0);

        // the job's start returns while the geocoder is still looking the address up
        ShadowGeocoderService.slow = new CountDownLatch(1);
        Map<String, Object> before = server.device(deviceId());
        long start = System.currentTimeMillis();
        runOblazoJob();
        assertTrue(System.currentTimeMillis() - start < 5000);
        ShadowGeocoderService.slow.countDown();
        await(() -> server.device(deviceId()) != before);
        Map<String, Object> device = server.device(deviceId());
        // Coordinates arrive as strings, and city and postal code come from the shadowed address.
        assertEquals("40.4168", device.get("latitude"));
        assertEquals("-3.7038", device.get("longitude"));
        assertEquals("Madrid", device.get("city"));
        assertEquals("28013", device.get("postalcode"));

        // 10 m further is not significant: nothing is sent
        new LocationManager(app()).onLocationChanged(fix(40.4169, -3.7038));
        runOblazoJob();
        Thread.sleep(500);
        assertSame(device, server.device(deviceId()));
    }

    @Test
    public void serviceBelowAndroid8StartsTheLocationManager() {
        // With location active, starting LocationService must create its location manager; a fix
        // given to that manager updates both the saved latitude and its last known location.
        PreferenceUtils.setActiveLocation(app(), true);
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        assertNotNull(service.locationManager);
        service.locationManager.onLocationChanged(fix(41.3874, 2.1686));
        assertEquals(41.3874, PreferenceUtils.getNewLatitude(app()), 0);
        assertEquals(41.3874, service.locationManager.GetLastKnownLoc().getLatitude(), 0);
    }

    @Test
    public void serviceBelowAndroid8SendsTheFixWithoutWaitingForTheAddress() {
        PreferenceUtils.setActiveLocation(app(), true);
        // A fix is saved in advance, so that OblazoService has one to send as soon as it starts.
        Utils.saveNewLocation(app(), 41.3874, 2.1686);
        ShadowGeocoderService.slow = new CountDownLatch(1);
        long start = System.currentTimeMillis();
        Robolectric.buildService(OblazoService.class).create().startCommand(0, 1);
        // The service's start must return while the geocoder is still blocked; the city arrives
        // only after the latch is released.
        assertTrue(System.currentTimeMillis() - start < 5000);
        ShadowGeocoderService.slow.countDown();
        await(() -> "Madrid".equals(server.device(deviceId()).get("city")));
        assertEquals("41.3874", server.device(deviceId()).get("latitude"));
    }

    @Test
    public void disablingSendsNoLocationOnce() throws Exception {
        // The first run sends the fix; after location is disabled, the next run sends device data
        // without a latitude and resets the last latitude to 0.
        new LocationManager(app()).onLocationChanged(fix(40.4168, -3.7038));
        assertEquals("40.4168", runJobAndAwaitDeviceData().get("latitude"));

        oblazo.disableLocation(app());
        assertFalse(oblazo.checkLocationStatus(app()));
        Map<String, Object> device = runJobAndAwaitDeviceData();
        assertFalse(device.containsKey("latitude"));
        assertEquals(0.0, PreferenceUtils.getLastLatitude(app()), 0);

        // A third run changes nothing, which shows that "no location" is sent only once.
        runOblazoJob();
        Thread.sleep(500);
        assertSame(device, server.device(deviceId()));
    }

    @Test
    public void withoutPermissionNothingStarts() {
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((android.app.job.JobScheduler) app().getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE)).cancelAll();
        oblazo.enableLocation(app());
        assertTrue(oblazo.checkLocationStatus(app()));
        assertNull(pendingJob(Oblazo.LOCATION_JOB_SERVICE));
    }

    @Test
    public void receiverSendsSignificantLocations() {
        // The fix is carried in a Play services LocationResult under its extra key. The receiver
        // stores it as the location latitude and sends it, which the server shows as "48.8566".
        Intent broadcast = new Intent(LocationReceiver.ACTION_LOCATION_UPDATE)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(List.of(fix(48.8566, 2.3522))));
        new LocationReceiver().onReceive(app(), broadcast);
        await(() -> "48.8566".equals(server.device(deviceId()).get("latitude")));
        assertEquals(48.8566f, PreferenceUtils.getLocationLatitude(app()), 0);
        Map<String, Object> sent = server.device(deviceId());

        Intent near = new Intent(LocationReceiver.ACTION_LOCATION_UPDATE)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(List.of(fix(48.8567, 2.3522))));
        // A fix about 11 m away leaves both the stored latitude and the server's map untouched.
        new LocationReceiver().onReceive(app(), near);
        assertEquals(48.8566f, PreferenceUtils.getLocationLatitude(app()), 0);
        assertSame(sent, server.device(deviceId()));
    }

    @Test
    public void locationRulesOfTheDeviceData() throws Exception {
        OblazoJobService service = Robolectric.buildService(OblazoJobService.class).create().get();
        // The context is set by hand because the test calls setLocationInRequest without starting
        // the job.
        service.context = app();
        PreferenceUtils.setActiveLocation(app(), true);

        // a fix 100 m or more from the last one sent is significant and becomes the last one
        Utils.saveNewLocation(app(), 40.0, -3.0);
        Utils.saveLastLocation(app(), 41.0, -3.0);
        JSONObject sent = locationRequest(service);
        assertTrue(service.dataChanged);
        assertEquals("40.0", sent.getString("latitude"));
        assertEquals(40.0, PreferenceUtils.getLastLatitude(app()), 0);
        // the app hears of it; no other app does
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        Intent update = broadcasts.get(broadcasts.size() - 1);
        assertEquals(OblazoJobService.OBLAZO_ACTION_UPDATE_LOCATION, update.getAction());
        assertEquals(app().getPackageName(), update.getPackage());

        // a nearer fix is sent along but changes nothing
        Utils.saveNewLocation(app(), 40.0001, -3.0);
        sent = locationRequest(service);
        assertFalse(service.dataChanged);
        assertEquals("40.0001", sent.getString("latitude"));
        assertEquals(40.0, PreferenceUtils.getLastLatitude(app()), 0);

        // no new fix within an hour of the last device data: the last location is sent again, once
        Utils.saveNewLocation(app(), 0, 0);
        PreferenceUtils.updateTimestampDeviceData(app());
        sent = locationRequest(service);
        assertTrue(service.dataChanged);
        assertEquals("40.0", sent.getString("latitude"));
        assertEquals(0.0, PreferenceUtils.getLastLatitude(app()), 0);

        // location off: a pending fix is dropped and the last one is reported as none
        PreferenceUtils.setActiveLocation(app(), false);
        Utils.saveNewLocation(app(), 40.0, -3.0);
        Utils.saveLastLocation(app(), 40.0, -3.0);
        sent = locationRequest(service);
        assertTrue(service.dataChanged);
        assertFalse(sent.has("latitude"));
        assertEquals(0.0, PreferenceUtils.getNewLatitude(app()), 0);
        assertEquals(0.0, PreferenceUtils.getLastLatitude(app()), 0);
        assertFalse(locationRequest(service).has("latitude"));
        assertFalse(service.dataChanged);
    }

    private static JSONObject locationRequest(OblazoJobService service) {
        // A fresh request and a cleared flag on each call make each result reflect that call
        // alone.
        service.deviceDataRequest = new DeviceDataRequest();
        service.dataChanged = false;
        service.setLocationInRequest();
        return service.deviceDataRequest.toJson();
    }
}
