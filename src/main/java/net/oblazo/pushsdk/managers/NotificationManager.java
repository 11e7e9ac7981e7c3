/*
 * Shows a received push as a system notification and reports it to the server as received.
 * showNotification stores the push, picks a builder by push type and posts the built notification
 * under its ID. On Android M and later it starts GIF handling when needed and reports the push
 * only if the notification is still active; below M it always reports it. The helper methods read
 * the push and notification fields, which each call overwrites, so they depend on showNotification
 * setting them first.
 */
package net.oblazo.pushsdk.managers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;

import net.oblazo.pushsdk.Oblazo;
import net.oblazo.pushsdk.api.OblazoAPIClient;
import net.oblazo.pushsdk.api.callbacks.PushStatusCallback;
import net.oblazo.pushsdk.api.request.PushStatusRequest;
import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.notification.OblazoNotification;
import net.oblazo.pushsdk.notification.NotificationBuilder;
import net.oblazo.pushsdk.notification.OldNotificationBuilder;
import net.oblazo.pushsdk.service.GifJobService;
import net.oblazo.pushsdk.service.GifService;
import net.oblazo.pushsdk.utils.PreferenceUtils;
import net.oblazo.pushsdk.utils.Utils;

/**
 * NotificationManager
 * <p>
 * Class that is in charge of creating a notification view for the push content and showing it to the user once
 * the app has received a push from the server.
 */
public class NotificationManager {

    Context context;
    android.app.NotificationManager systemNotificationManager;
    /**
     * Set by showNotification before any helper reads its ID.
     */
    OblazoNotification notification;
    PushModel push;

    public NotificationManager(Context context) {
        this.context = context;
        systemNotificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * This method is invoked each time a push with content to be showed it received. It handles the logic for building the notification.
     *
     * @param push {@link PushModel} with all the notification content.
     */
    public void showNotification(PushModel push) {
        this.push = push;

        // Gets null when the push is missing, has an id of 0 or below, or has no body; nothing is
        // then shown or reported.
        NotificationBuilder builder = createNotificationBuilder();

        if (builder == null)
            return; // Model not valid

        if (!builder.isOblazoPush())
            return; // Oblazo push not valid

        // Built before createPushStatusRequest, which reads notification.getID(); in the other
        // order that call would read a null or previous notification.
        notification = builder.build();
        systemNotificationManager.notify(notification.getID(), notification.createNotification());
        PushStatusRequest pushStatusRequest = createPushStatusRequest();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Version SDK >= M
            if (notification.isGif()) {
                // GIF pushes go to GifService below O and to a scheduled GifJobService from O on;
                // each path puts the ID and push under its own extra keys.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    startGifService();
                } else {
                    scheduleGifJob();
                }
            }

            // getActiveNotifications needs API 23, hence the M check; if the notification is no
            // longer active, no status is sent.
            if (hasActiveNotification()) {
                sendPushStatus(pushStatusRequest);
            }
        } else {
            sendPushStatus(pushStatusRequest);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean hasActiveNotification() {
        boolean hasNotification = false;
        StatusBarNotification[] sbns = systemNotificationManager.getActiveNotifications();
        // Every active notification is scanned, and a matching ID anywhere gives true.
        for (StatusBarNotification sbn : sbns) {
            if (sbn.getId() == notification.getID()) {
                hasNotification = true;
            }
        }
        return hasNotification;
    }

    private PushStatusRequest createPushStatusRequest() {
        PushStatusRequest pushStatusRequest = new PushStatusRequest();
        String appToken = PreferenceUtils.getAppToken(context);
        String deviceID = PreferenceUtils.getDeviceID(context);

        pushStatusRequest.setAppToken(appToken);
        pushStatusRequest.setDeviceID(deviceID);
        pushStatusRequest.setMessageID(notification.getID());
        // The status is always PUSH_RECEIVED, and the message ID is the notification ID.
        pushStatusRequest.setPushStatus(PushStatusRequest.PUSH_RECEIVED);
        return pushStatusRequest;
    }

    private void sendPushStatus(PushStatusRequest pushStatusRequest) {
        OblazoAPIClient client = new OblazoAPIClient(context);
        client.pushStatus(pushStatusRequest, new PushStatusCallback());
    }

    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scheduleGifJob() {
        Intent intent = new Intent(context, GifJobService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("GifJobService.ID", notification.getID());
        intent.putExtra("GifJobService.PUSH", push);

        Utils.scheduleIntentJob(context, GifJobService.class, Oblazo.GIF_JOB_SERVICE, 0L, intent);
    }

    private void startGifService() {
        Intent intentGif = new Intent(context, GifService.class);
        intentGif.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentGif.putExtra("net.oblazo.pushsdk.service.ID", notification.getID());
        intentGif.putExtra("net.oblazo.pushsdk.service.PUSH", push);
        context.startService(intentGif);
    }

    private NotificationBuilder createNotificationBuilder() {
        NotificationBuilder builder = null;
        if (push != null && push.getId() > 0 &&
                Utils.isset(push.getBody())) {

            // Type 0 selects NotificationBuilder; any other type, such as 1 or -1, selects
            // OldNotificationBuilder.
            if (push.getType() != 0) {
                builder = new OldNotificationBuilder(context, push);
            } else {
                builder = new NotificationBuilder(context, push);
            }
        }
        return builder;
    }
}
