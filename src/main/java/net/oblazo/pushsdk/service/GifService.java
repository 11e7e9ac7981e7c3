/*
 * Animates a GIF notification inside an IntentService. It reads a notification id and a parceled
 * push from the intent and, only if the first active notification has that id, rebuilds the
 * notification. It then loops: take the next frame and its delay, repost under the same id while
 * that notification is still first, sleep, and continue only if it is still first afterwards. The
 * fields carry this state between the setup block and the loop.
 */
package net.oblazo.pushsdk.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.notification.OblazoNotification;
import net.oblazo.pushsdk.notification.NotificationBuilder;
import net.oblazo.pushsdk.notification.OldNotificationBuilder;
import net.oblazo.pushsdk.utils.Utils;

/**
 * GifService.java
 * Service that keeps updating the image of a GIF notification while it is active
 */
public class GifService extends IntentService {
	private static final String TAG = "GifService";

	/**
	 * These keys differ from GifJobService's, so an intent for this service must use these
	 * constants.
	 */
	public static final String ID = "net.oblazo.pushsdk.service.ID";
	public static final String PUSH = "net.oblazo.pushsdk.service.PUSH";
	Context context;
	OblazoNotification notification = null;
	NotificationManager notificationManager;
	PushModel push;
	int delay;
	boolean looping;
	boolean running = true;
	int notificationId;
	StatusBarNotification[] activeNotifications;

	public GifService() {
		super("GifService");
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		Log.d(TAG, " ");
		Log.d(TAG, "Starting Gif Service...");
		Log.d(TAG, " ");
		//Get Context
		context = getApplicationContext();

		//Get NotificationManager
		notificationManager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);

		// With a null intent or no ID extra, notificationId keeps its field value, and a zero
		// value skips building entirely.
		if (intent != null) {
			//Get Notification Id
			if (intent.hasExtra(ID)) {
				notificationId = intent.getIntExtra(ID, 0);
			}
			//Get Push Model
			if (intent.hasExtra(PUSH)) {
				push = intent.getParcelableExtra(PUSH);
			}
		}

		// Building needs a nonzero id and the notification to be the first active one. For
		// example, id 0 or a dismissed notification leaves notification null and no loop runs.
		if (notificationId != 0) {
			//Get Active Notifications
			activeNotifications = notificationManager.getActiveNotifications();
			//Check if the first active notification has the id received
			if (activeNotifications != null && activeNotifications.length > 0 &&
					activeNotifications[0].getId() == notificationId) {
				NotificationBuilder notificationBuilder = null;
				// A set body is required. A nonzero type selects OldNotificationBuilder, and 0
				// selects the base NotificationBuilder.
				if (Utils.isset(push.getBody())) {
					if (push.getType() != 0) {
						notificationBuilder = new OldNotificationBuilder(context, push);
					} else {
						notificationBuilder = new NotificationBuilder(context, push);
					}
				}
				if (notificationBuilder != null && notificationBuilder.isOblazoPush()) {
						notification = notificationBuilder.build();
				}
			}
		}
		if (notification != null) {
			do {
				//Return the image update delay
				delay = notification.updateImage();
				//Cancel everything when there is no active notification
				if (notificationManager.getActiveNotifications().length == 0) {
					notificationManager.cancelAll();
				}
				activeNotifications = notificationManager.getActiveNotifications();
				if (activeNotifications != null && activeNotifications.length > 0 &&
						activeNotifications[0].getId() == notificationId) {
					// When the notification is not first, this frame is not posted, but the sleep
					// below still runs.
					notificationManager.notify(notificationId, notification.createNotification());
				}
				//Pause the actual thread, the delay to update the image
				try {
					//Delay loop
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interruption only shortens this frame's wait.
					Thread.interrupted();
				}

				if (notificationManager.getActiveNotifications().length == 0) {
					notificationManager.cancelAll();
				}

				// Reset on every pass, so the loop ends as soon as the notification is dismissed
				// or another one moves ahead of it at index 0.
				looping = false;
				activeNotifications = notificationManager.getActiveNotifications();
				if (activeNotifications != null && activeNotifications.length > 0 &&
						activeNotifications[0].getId() == notificationId) {
					looping = true;
				}

			} while (looping);
		}

	}
}
