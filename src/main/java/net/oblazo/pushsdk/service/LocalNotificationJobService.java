/*
 * Builds and posts a local notification from string extras of a queued job. onHandleWork reads
 * title, body, image URL, action and data from the intent and puts them, with a random id, into a
 * PushModel. OldNotificationBuilder turns that model into an OblazoNotification, which is posted
 * through the system NotificationManager under the notification's own id. The extras are held in
 * instance fields that each job overwrites.
 */
package net.oblazo.pushsdk.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import java.util.Random;

import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.notification.OblazoNotification;
import net.oblazo.pushsdk.notification.OldNotificationBuilder;

public class LocalNotificationJobService extends JobIntentService {


    public static final String TAG = "LocalNotificationJobService";

    /**
     * These are the keys callers put on the intent. Each is read with getString, so a missing key
     * yields null for its field.
     */
    public static final String EXTRA_TITLE = "LocalNotificationJobService.Title";

    public static final String EXTRA_BODY = "LocalNotificationJobService.Body";

    public static final String EXTRA_IMG = "LocalNotificationJobService.ImgUrl";

    public static final String EXTRA_ACTION = "LocalNotificationJobService.Action";

    public static final String EXTRA_DATA = "LocalNotificationJobService.Data";

    Context context;
    String title = null;
    String body = null;
    String imgUrl = null;
    String action = null;
    String data = null;


    /***
     * On Handle Work
     * @param intent Intent
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        context = getApplicationContext();

        final Bundle extras = intent.getExtras();

        // Without extras the fields are not touched and keep whatever values an earlier job left
        // on this instance.
        if (extras != null) {
            title = extras.getString(EXTRA_TITLE);
            body = extras.getString(EXTRA_BODY);
            imgUrl = extras.getString(EXTRA_IMG);
            action = extras.getString(EXTRA_ACTION);
            data = extras.getString(EXTRA_DATA);
        }

        int id = generateNotificationId();
        PushModel pushModel = new PushModel(id, title, body, imgUrl, action, data, true);
        OblazoNotification oblazoNotification = new OldNotificationBuilder(context, pushModel).build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If no notification service is returned, nothing is posted and the job simply ends.
        if (notificationManager != null) {
            notificationManager.notify(oblazoNotification.getID(), oblazoNotification.createNotification());
        }
    }


    /**
     * Each Random gets its own seed, so two ids drawn in the same millisecond differ. Math.abs then
     * drops the sign of the drawn value.
     */
    private int generateNotificationId() {
        return Math.abs(new Random().nextInt());
    }
}
