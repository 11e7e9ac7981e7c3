/*
 * Tests how pushes are received: FCM through OblazoMessagingService, and GCM through
 * GCMBroadcastReceiver, GCMIntentJobService and GCMIntentService. Each case checks the
 * notification posted, the status reported to the local push API server, and delivery to the app's
 * receivers. Other tests pin down how PushModel parses payloads and which pushes
 * NotificationBuilder and NotificationManager show. setUp registers the device and declares
 * AppReceiver both in the manifest and at runtime; push builds payloads whose id is also the
 * notification id.
 */
package net.oblazo.pushsdk.service;

import static net.oblazo.pushsdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.oblazo.pushsdk.GCMIntentService;
import net.oblazo.pushsdk.Oblazo;
import net.oblazo.pushsdk.R;
import net.oblazo.pushsdk.broadcast.GCMBroadcastReceiver;
import net.oblazo.pushsdk.broadcast.PushBroadcastReceiver;
import net.oblazo.pushsdk.model.NotificationModel;
import net.oblazo.pushsdk.model.PushModel;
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
 * Play services are reported as available in every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServicesAvailable.class)
public class PushTest {

    private PushApiServer server;
    private Oblazo oblazo;
    /**
     * This receiver instance is registered at runtime in setUp, and its lists are read only after
     * await has let the broadcasts arrive.
     */
    private final AppReceiver receiver = new AppReceiver();

    /** The app's receiver, as an app would write it. */
    public static class AppReceiver extends PushBroadcastReceiver {
        /**
         * Oblazo pushes and other FCM data are kept in arrival order, which pushesThatAreNotShown
         * relies on.
         */
        final List<PushModel> pushes = new ArrayList<>();
        final List<Bundle> others = new ArrayList<>();

        @Override
        public void onOblazoPushReceived(PushModel push) {
            pushes.add(push);
        }

        @Override
        public void onOtherPushReceived(Bundle data) {
            others.add(data);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        oblazo = register(server);
        // Declared in the app's manifest: the package manager knows it and the host delivers to it.
        ActivityInfo info = new ActivityInfo();
        info.packageName = app().getPackageName();
        info.name = AppReceiver.class.getName();
        info.applicationInfo = app().getApplicationInfo();
        ComponentName component = new ComponentName(app(), AppReceiver.class);
        shadowOf(app().getPackageManager()).addOrUpdateReceiver(info);
        shadowOf(app().getPackageManager()).addIntentFilterForReceiver(component, new PushBroadcastReceiver.Filters());
        app().registerReceiver(receiver, new PushBroadcastReceiver.Filters());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * For example, push(7, "") gives {"push":{"app_token":"demo-app-token","id":7,"title":"Title
     * 7","body":"Body 7"}}. Any extra must begin with a comma, since it is spliced in before the
     * closing braces.
     */
    static String push(int id, String extra) {
        return "{\"push\":{\"app_token\":\"" + APP_TOKEN + "\",\"id\":" + id
                + ",\"title\":\"Title " + id + "\",\"body\":\"Body " + id + "\"" + extra + "}}";
    }

    static Notification shown(int id) {
        // Returns null when no notification with that id is shown.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private void receiveFcm(Map<String, String> data) throws InterruptedException {
        // A new service is built for each message, and handling runs on a worker thread whose
        // failure is rethrown as an AssertionError.
        OblazoMessagingService service = Robolectric.buildService(OblazoMessagingService.class).create().get();
        onWorkerThread(() -> service.onMessageReceived(new RemoteMessage(data)));
    }

    private String deviceId() {
        return PreferenceUtils.getDeviceID(app());
    }

    @Test
    public void fcmPushIsShownReportedAndBroadcast() throws Exception {
        receiveFcm(Map.of("u", push(7, "")));

        Notification notification = shown(7);
        assertEquals("Title 7", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body 7", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("net.oblazo.pushsdk.DEFAULT", notification.getChannelId());
        // a tap removes it
        assertNotEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
        // Reporting happens in the background, so the test waits for the server to record message
        // id "7" with push status "11".
        await(() -> !server.statuses(deviceId()).isEmpty());
        assertEquals("7", server.statuses(deviceId()).get(0).get("message_id"));
        assertEquals("11", server.statuses(deviceId()).get(0).get("push_status"));
        await(() -> !receiver.pushes.isEmpty());
        assertEquals("Title 7", receiver.pushes.get(0).getTitle());
    }

    @Test
    public void pushesThatAreNotShown() throws Exception {
        // Three pushes are received: one for another app token, one silent, and FCM data with no
        // "u" key.
        receiveFcm(Map.of("u", push(8, "").replace(APP_TOKEN, "other-app")));
        receiveFcm(Map.of("u", push(9, ",\"silent\":true")));
        receiveFcm(Map.of("other", "value"));

        assertNull(shown(8));
        assertNull(shown(9));
        // Neither of the first two is shown, but both still reach onOblazoPushReceived, the silent
        // one second; the data without "u" goes to onOtherPushReceived.
        await(() -> receiver.pushes.size() == 2 && receiver.others.size() == 1);
        assertTrue(receiver.pushes.get(1).isSilent());
        assertEquals("value", receiver.others.get(0).getString("other"));
    }

    @Test
    public void typesImagesIconsAndColour() throws Exception {
        startPicasso();
        HttpServer images = serveFiles(Map.of("/image.png", file("src/main/res/drawable/oblazo_ic_share.png")));
        String image = "http://127.0.0.1:" + images.getAddress().getPort() + "/image.png";
        // These settings are made before any push is received and apply to all three
        // notifications.
        oblazo.setSmallIcon(R.drawable.oblazo_ic_phone);
        oblazo.setIcon(R.drawable.oblazo_ic_share);
        oblazo.setSmallIconColor("#FF0000");
        oblazo.setButtonIcon2(R.drawable.oblazo_ic_youtube);
        // The image server is needed only while the pushes are handled, and the finally block
        // stops it even if one of them fails.
        try {
            receiveFcm(Map.of("u", push(10, "")));
            receiveFcm(Map.of("u", push(11, ",\"type\":11,\"data\":\"x\",\"text\":\"Yes\",\"url1\":\"http://a.example\",\"button\":\"No\"")));
            receiveFcm(Map.of("u", push(12, ",\"image\":\"" + image + "\",\"icon\":\"" + image + "\"")));
        } finally {
            images.stop(0);
        }

        Notification plain = shown(10);
        // The plain push gets the chosen small icon, red from "#FF0000", a large icon, the
        // big-text style, and no actions.
        assertEquals(R.drawable.oblazo_ic_phone, plain.getSmallIcon().getResId());
        assertEquals(Color.RED, plain.color);
        assertNotNull(plain.getLargeIcon());
        assertEquals(Notification.BigTextStyle.class.getName(), plain.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNull(plain.actions);

        Notification interactive = shown(11);
        // The type 11 push gets two actions: the first, "Yes", has the check icon, and the second
        // has the icon set with setButtonIcon2.
        assertEquals(2, interactive.actions.length);
        assertEquals("Yes", interactive.actions[0].title.toString());
        assertEquals(R.drawable.oblazo_ic_check, interactive.actions[0].getIcon().getResId());
        assertEquals(R.drawable.oblazo_ic_youtube, interactive.actions[1].getIcon().getResId());

        Notification withImage = shown(12);
        // A push with an image uses the custom layout as its big content view.
        assertNotNull(withImage.bigContentView);
        assertEquals(R.layout.custom_notification, withImage.bigContentView.getLayoutId());
    }

    @Test
    public void gcmPushFromTheSenderIsShownReportedAndBroadcast() throws Exception {
        AppReceiver local = new AppReceiver();
        // This receiver listens on the local broadcast manager, apart from the receivers set up in
        // setUp.
        LocalBroadcastManager.getInstance(app()).registerReceiver(local, new PushBroadcastReceiver.Filters());
        Intent other = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "someone-else").putExtra("u", push(21, ""));
        // A message from another sender schedules no job with id 2, while one from SENDER_ID does.
        new GCMBroadcastReceiver().onReceive(app(), other);
        assertNull(pendingJob(2));
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", SENDER_ID).putExtra("u", push(20, ""));
        new GCMBroadcastReceiver().onReceive(app(), message);
        assertNotNull(pendingJob(2));

        GCMIntentJobService job = Robolectric.buildService(GCMIntentJobService.class).create().get();
        // The job's work is run directly on a worker thread, so push 20 is shown when the call
        // returns; push 22, started through GCMIntentService, is shown later, so it is awaited.
        onWorkerThread(() -> job.onHandleWork(message));
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        service.onStartCommand(new Intent().putExtra("u", push(22, "")), 0, 1);

        assertEquals("Title 20", shown(20).extras.getString(Notification.EXTRA_TITLE));
        await(() -> shown(22) != null);
        assertEquals("Title 22", shown(22).extras.getString(Notification.EXTRA_TITLE));
        // Two statuses are expected, for 20 and 22, since 21 was rejected; the local receiver gets
        // both, 20 first.
        await(() -> server.statuses(deviceId()).size() == 2);
        await(() -> local.pushes.size() == 2);
        assertEquals(20, local.pushes.get(0).getId());
    }

    @Test
    public void gcmRegistrationStoresThePushId() throws Exception {
        PreferenceUtils.setPushID(app(), null);
        RegisterService service = Robolectric.buildService(RegisterService.class).create().get();
        // RegisterService must store a push id once it has been cleared.
        service.onHandleIntent(new Intent());
        String pushId = PreferenceUtils.getPushID(app());
        assertNotNull(pushId);

        PreferenceUtils.setPushID(app(), null);
        RegisterTask task = new RegisterTask();
        // RegisterTask's background step obtains the same push id; its post-execute step then
        // schedules a job with id 2.
        onWorkerThread(() -> task.doInBackground(app()));
        assertEquals(pushId, PreferenceUtils.getPushID(app()));
        task.onPostExecute(null);
        assertNotNull(pendingJob(2));
    }

    @Test
    public void pushModelParsing() {
        // A payload nested under "u" is read with numbers given as strings: id "6" becomes 6, type
        // "8" becomes 8, and buttonIcon 7 becomes the subtype.
        PushModel full = new PushModel("{\"u\":{\"push\":{\"message_id\":\"5\",\"id\":\"6\",\"type\":\"8\",\"buttonIcon\":7,"
                + "\"description\":\"old\",\"body\":\"new\",\"wallpaperThumb\":\"w\",\"image\":\"i\",\"uri\":\"u\",\"data\":\"d\","
                + "\"destructive\":\"0\",\"abrir\":\"true\",\"silent\":\"1\",\"tags\":[\"a\",\"b\"],"
                + "\"buttons\":[{\"id\":\"1\",\"text\":\"Ok\",\"icon\":\"ic\"}],\"text\":\"T1\",\"url2\":\"U2\"}}}");
        assertEquals(6, full.getId());
        assertEquals(8, full.getType());
        assertEquals(7, full.getSubtype());
        // When both description and body are present, getBody returns the body, "new".
        assertEquals("new", full.getBody());
        assertEquals("i", full.getImageURL());
        assertEquals("d", full.getData());
        // As parsed here, destructive "0" gives true, abrir "true" gives launch, and silent "1"
        // gives not silent.
        assertTrue(full.isDestructive());
        assertTrue(full.isLaunch());
        assertFalse(full.isSilent());
        assertEquals(List.of("a", "b"), full.getTagsToSubscribe());
        assertEquals(1, full.getButtons().size());
        assertEquals("Ok", full.getButtons().get(0).getText());
        // The flat "text" and "url2" fields become the first button's text and the second button's
        // data.
        assertEquals("T1", full.getTextButton1());
        assertEquals("U2", full.getDataButton2());

        // Without "u", the top-level "push" object is read.
        assertEquals("bare", new PushModel("{\"push\":{\"title\":\"bare\",\"destructive\":false}}").getTitle());
        // The string "false" makes the push not destructive.
        assertFalse(new PushModel("{\"push\":{\"destructive\":\"false\"}}").isDestructive());
        // When "u" is present, its empty object is read and the top-level "push" is ignored, so
        // there is no title.
        assertNull(new PushModel("{\"u\":{},\"push\":{\"title\":\"ignored\"}}").getTitle());
        // JSON that does not parse leaves the defaults: id 0 and destructive true.
        PushModel broken = new PushModel("{not json");
        assertEquals(0, broken.getId());
        assertTrue(broken.isDestructive());
        // a number that does not parse ends the parsing as broken JSON does
        PushModel badNumber = new PushModel("{\"push\":{\"id\":\"12a\",\"title\":\"t\"}}");
        assertEquals(0, badNumber.getId());
        assertNull(badNumber.getTitle());
    }

    @Test
    public void builderChoiceAndAppTokenCheck() {
        PushModel ours = new PushModel(push(50, ""));
        PushModel others = new PushModel(push(51, "").replace(APP_TOKEN, "other-app"));
        // Only a push whose app_token equals APP_TOKEN counts as an Oblazo push; another token, or
        // no token, does not.
        assertTrue(new net.oblazo.pushsdk.notification.NotificationBuilder(app(), ours).isOblazoPush());
        assertFalse(new net.oblazo.pushsdk.notification.NotificationBuilder(app(), others).isOblazoPush());
        assertFalse(new net.oblazo.pushsdk.notification.NotificationBuilder(app(), new PushModel("{\"push\":{}}")).isOblazoPush());

        net.oblazo.pushsdk.managers.NotificationManager manager = new net.oblazo.pushsdk.managers.NotificationManager(app());
        // a nonzero type goes to the older builder, which takes any app's push of a known type
        manager.showNotification(new PushModel(push(52, ",\"type\":4,\"data\":\"http://a.example\"").replace(APP_TOKEN, "other-app")));
        assertNotNull(shown(52));
        // a type, or an image subtype, that it does not know opens the app
        manager.showNotification(new PushModel(push(54, ",\"type\":2")));
        manager.showNotification(new PushModel(push(55, ",\"type\":8,\"buttonIcon\":2")));
        // The tapped notification's saved intent carries a NotificationModel whose action is
        // "OpenApp".
        assertEquals("OpenApp", ((NotificationModel) shadowOf(shown(54).contentIntent).getSavedIntent()
                .getSerializableExtra(NotificationService.NOTIFICATION_EXTRA)).getAction());
        assertNotNull(shown(55));
        // Push id 0, and push 53 with an empty body, are not shown.
        manager.showNotification(new PushModel(push(0, "")));
        manager.showNotification(new PushModel(push(53, "").replace("Body 53", "")));
        assertNull(shown(53));
        // Exactly three notifications remain, 52, 54 and 55, which shows that push 0 was not shown
        // either.
        assertEquals(3, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
