package net.oblazo.pushsdk.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

/**
 * The notification channel that OblazoNotification posts to on Android 8 and later.
 */
public class Channel {

    public static final String CHANNEL_ID = "net.oblazo.pushsdk.DEFAULT";
    private static final String CHANNEL_NAME = "Notifications";

    /**
     * Creating an existing channel again changes nothing, so this may run on every start.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
