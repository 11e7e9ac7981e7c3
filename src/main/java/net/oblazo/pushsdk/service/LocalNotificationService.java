/*
 * Posts a local notification built from optional string extras, one intent at a time on the
 * IntentService worker thread. onHandleIntent clears the five content fields, copies in each extra
 * whose key is present, and wraps them with a random id in a PushModel. It then builds an
 * OblazoNotification with OldNotificationBuilder and hands it to the NotificationManager. The
 * extra keys differ from the job service's keys, so callers must use this class's constants.
 */
package net.oblazo.pushsdk.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Random;

import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.notification.OblazoNotification;
import net.oblazo.pushsdk.notification.OldNotificationBuilder;

public class LocalNotificationService extends IntentService {


    public static final String TAG = "LocalNotificationService";

    public static final String EXTRA_TITLE = "LocalNotificationService.Title";

    public static final String EXTRA_BODY = "LocalNotificationService.Body";

    public static final String EXTRA_IMG = "LocalNotificationService.ImgUrl";

    public static final String EXTRA_ACTION = "LocalNotificationService.Action";

    public static final String EXTRA_DATA = "LocalNotificationService.Data";

    Context context;
    String title = null;
    String body = null;
    String imgUrl = null;
    String action = null;
    String data = null;

    /**
     * Creates an IntentService.
     */
    public LocalNotificationService() {
        // IntentService uses TAG to name the worker thread it creates.
        super(TAG);
    }

    /**
     * On Handle Intent
     *
     * @param intent Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each extra is copied only when its key is present. An absent key leaves the field null,
        // not at the value of an earlier intent.
        context = getApplicationContext();
        title = body = imgUrl = action = data = null;
        if (intent.hasExtra(EXTRA_TITLE)) {
            title = intent.getStringExtra(EXTRA_TITLE);
        }
        if (intent.hasExtra(EXTRA_BODY)) {
            body = intent.getStringExtra(EXTRA_BODY);
        }
        if (intent.hasExtra(EXTRA_IMG)) {
            imgUrl = intent.getStringExtra(EXTRA_IMG);
        }
        if (intent.hasExtra(EXTRA_ACTION)) {
            action = intent.getStringExtra(EXTRA_ACTION);
        }
        if (intent.hasExtra(EXTRA_DATA)) {
            data = intent.getStringExtra(EXTRA_DATA);
        }

        // The id can be any int, including negative ones, and goes into the model. Posting below
        // uses the id returned by getID on the built notification.
        int id = new Random().nextInt();
        PushModel pushModel = new PushModel(id, title, body, imgUrl, action, data, true);
        // The builder turns the model into the object that supplies both the id and the
        // Notification posted below.
        OblazoNotification oblazoNotification = new OldNotificationBuilder(context, pushModel).build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(oblazoNotification.getID(), oblazoNotification.createNotification());

    }
}
