package net.oblazo.pushsdk.service;

import static net.oblazo.pushsdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.oblazo.pushsdk.AppActivity;
import net.oblazo.pushsdk.Oblazo;
import net.oblazo.pushsdk.activity.NotificationActivity;
import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.utils.NotificationUtils;
import net.oblazo.pushsdk.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pushapi.PushApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServicesAvailable.class)
public class TapTest {

    private PushApiServer server;
    private final NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        server = startServer();
        register(server, new Oblazo(app(), SENDER_ID, APP_TOKEN, AppActivity.class.getName(), "false"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String deviceId() {
        return PreferenceUtils.getDeviceID(app());
    }

    private Notification receive(int id, String extra) throws InterruptedException {
        OblazoMessagingService service = Robolectric.buildService(OblazoMessagingService.class).create().get();
        onWorkerThread(() -> service.onMessageReceived(new RemoteMessage(Map.of("u", PushTest.push(id, extra)))));
        return shadowOf(manager).getNotification(id);
    }

    /** The host runs the service that a notification's intent starts. */
    private void runService(PendingIntent pendingIntent) {
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        if (shadowOf(pendingIntent).isActivityIntent()) {
            Robolectric.buildActivity(NotificationActivity.class, intent).create();
            intent = shadowOf(app()).getNextStartedService();
        }
        Robolectric.buildService(NotificationService.class).create().get().onHandleIntent(intent);
    }

    @Test
    public void tapOpensTheAppReportsAndCancels() throws Exception {
        Notification notification = receive(40, ",\"type\":9");
        await(() -> server.statuses(deviceId()).size() == 1);

        runService(notification.contentIntent);

        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(40, ((PushModel) started.getParcelableExtra(PushModel.PUSH_EXTRA)).getId());
        assertNull(shadowOf(manager).getNotification(40));
        await(() -> server.statuses(deviceId()).size() == 2);
        assertEquals("13", server.statuses(deviceId()).get(1).get("push_status"));
    }

    @Test
    public void typeZeroPushOpensItsUrl() throws Exception {
        Notification notification = receive(41, ",\"action\":\"OpenURL\",\"data\":\"http://news.example/a\"");
        runService(notification.contentIntent);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://news.example/a"), started.getData());
    }

    @Test
    public void buttonReportsItselfAndSubscribesItsTags() throws Exception {
        Notification notification = receive(42, ",\"type\":12,\"data\":\"2\",\"text\":\"Join\",\"url1\":\"http://a.example\",\"button\":\"No\"");
        await(() -> server.statuses(deviceId()).size() == 1);

        runService(notification.actions[0].actionIntent);

        assertEquals(Uri.parse("http://a.example"), shadowOf(app()).getNextStartedActivity().getData());
        await(() -> server.subscriptions(deviceId()).contains("2"));
        await(() -> server.statuses(deviceId()).size() == 2);
        assertEquals("1", server.statuses(deviceId()).get(1).get("clicked"));
    }

    @Test
    public void dismissReportsCanceled() throws Exception {
        Notification notification = receive(43, ",\"type\":9");
        await(() -> server.statuses(deviceId()).size() == 1);
        runService(notification.deleteIntent);
        assertNull(shadowOf(app()).getNextStartedActivity());
        await(() -> server.statuses(deviceId()).size() == 2);
        assertEquals("12", server.statuses(deviceId()).get(1).get("push_status"));
    }

    @Test
    public void localNotificationIsShownAndTappedWithoutStatus() throws Exception {
        Oblazo.createLocalNotification(app(), "Local", "Body", null, "OpenURL", "http://local.example");
        assertNotNull(pendingJob(Oblazo.LOCAL_NOTIFICATION_JOB_SERVICE));
        Intent work = new Intent()
                .putExtra(LocalNotificationJobService.EXTRA_TITLE, "Local")
                .putExtra(LocalNotificationJobService.EXTRA_BODY, "Body")
                .putExtra(LocalNotificationJobService.EXTRA_ACTION, "OpenURL")
                .putExtra(LocalNotificationJobService.EXTRA_DATA, "http://local.example");
        Robolectric.buildService(LocalNotificationJobService.class).create().get().onHandleWork(work);

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Local", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        runService(notification.contentIntent);
        assertEquals(Uri.parse("http://local.example"), shadowOf(app()).getNextStartedActivity().getData());

        manager.cancelAll();
        Intent below8 = new Intent()
                .putExtra("LocalNotificationService.Title", "Older")
                .putExtra("LocalNotificationService.Body", "Body")
                .putExtra("LocalNotificationService.Action", "OpenApp")
                .putExtra("LocalNotificationService.Data", "");
        LocalNotificationService service = Robolectric.buildService(LocalNotificationService.class).create().get();
        service.onHandleIntent(below8);
        assertEquals("Older", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // a later intent without a title shows none, not the earlier one
        service.onHandleIntent(new Intent().putExtra("LocalNotificationService.Body", "Untitled")
                .putExtra("LocalNotificationService.Action", "OpenApp"));
        Notification untitled = null;
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            if ("Untitled".equals(shown.extras.getString(Notification.EXTRA_TEXT))) {
                untitled = shown;
            }
        }
        assertNull(untitled.extras.getString(Notification.EXTRA_TITLE));
        Thread.sleep(300);
        assertTrue(server.statuses(deviceId()).isEmpty());
    }

    @Test
    public void dialogClosesOnlyThroughItsButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> clicked = new ArrayList<>();
        Oblazo.createDialog(activity, "Title", "Message", "Yes", (d, w) -> clicked.add("yes"), "No", (d, w) -> clicked.add("no"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Title", shadow.getTitle().toString());
        assertEquals("Message", shadow.getMessage().toString());
        assertFalse(shadow.isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("no"), clicked);

        Oblazo.createDialog(activity, null, "Only", "OK", (d, w) -> clicked.add("ok"), null, null);
        AlertDialog plain = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(android.view.View.GONE, plain.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        plain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("no", "ok"), clicked);
        assertFalse(plain.isShowing());
    }

    @Test
    public void actionIntents() {
        PreferenceUtils.setPackageName(app(), "net.oblazo.pushsdk");
        PreferenceUtils.setClassName(app(), "AppActivity");
        assertEquals(AppActivity.class.getName(), NotificationUtils.getIntent(app(), "OpenApp", null).getComponent().getClassName());
        PreferenceUtils.setClassName(app(), "Missing");
        assertNull(NotificationUtils.getIntent(app(), "OpenApp", null));

        Intent url = NotificationUtils.getIntent(app(), "OpenURL", "https://example.com/x");
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.com/x", url.getDataString());
        assertNull(NotificationUtils.getIntent(app(), "OpenURL", "not a url"));
        assertNull(NotificationUtils.getIntent(app(), "Video", null));
        assertEquals("https://video.example/v", NotificationUtils.getIntent(app(), "Video", "https://video.example/v").getDataString());

        Intent share = NotificationUtils.getIntent(app(), "Share", "Look at this");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Look at this", share.getStringExtra(Intent.EXTRA_TEXT));
        Intent call = NotificationUtils.getIntent(app(), "Click2Call", "123456");
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:123456", call.getDataString());
        assertEquals("market://details?id=com.example.app",
                NotificationUtils.getIntent(app(), "Redirect2Market", "com.example.app|campaign").getDataString());
        assertNull(NotificationUtils.getIntent(app(), "Unknown", "x"));
    }
}
