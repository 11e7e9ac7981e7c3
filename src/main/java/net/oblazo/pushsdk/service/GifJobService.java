/*
 * Animates a GIF notification from a background job: the intent carries a notification id and a
 * parceled push, and these are rebuilt into a notification with the same builder choice used
 * elsewhere in the SDK. Nothing is built unless the id is nonzero and the first active
 * notification already has that id. After that, each loop pass asks the notification for its next
 * frame and delay, reposts it under the same id, and sleeps. The fields hold state shared across
 * these steps, so the helper methods only work after onHandleWork has set the manager and the id.
 */
package net.oblazo.pushsdk.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.notification.OblazoNotification;
import net.oblazo.pushsdk.notification.NotificationBuilder;
import net.oblazo.pushsdk.notification.OldNotificationBuilder;
import net.oblazo.pushsdk.utils.Utils;

/**
 * GifJobService.java
 * Service that keeps updating the image of a GIF notification while it is active
 */

public class GifJobService extends JobIntentService {
	private static final String TAG = "GifJobService";

	/**
	 * Extra keys for the starting intent: ID holds the int notification id and PUSH holds the
	 * parceled PushModel.
	 */
	public static final String ID = "GifJobService.ID";
	public static final String PUSH = "GifJobService.PUSH";
	Context context;
	OblazoNotification notification = null;
	NotificationManager notificationManager;
	PushModel push = new PushModel();
	int delay;
	int notificationId;
	/**
	 * Refreshed on every hasActiveNotification call, so it always reflects the latest check rather
	 * than the start of the job.
	 */
	StatusBarNotification[] activeNotifications;
	boolean repeat;

	@RequiresApi (api = Build.VERSION_CODES.M)
	@Override
	protected void onHandleWork (@NonNull Intent intent) {

		Log.d(TAG, "Starting Gif Job Service...");

		context = getApplicationContext();
		notificationManager = (NotificationManager) context.getSystemService (NOTIFICATION_SERVICE);

		// A missing ID extra yields 0, and buildNotification then returns null, so the job ends
		// without showing anything.
		notificationId = getNotificationId(intent);
		push = getPushFromIntent(intent);

		Log.d(TAG, "Notification ID: " + notificationId);

		notification = buildNotification(push, notificationId);
		if (notification != null) {
			Log.d(TAG, "Creating GIF Notification...");
			// Each pass advances the GIF frame and reposts only while this notification is first
			// in the active list. It then waits one frame. cancelNotification cancels only this
			// notification and returns false, so the loop ends once the notification is gone.
			do {
				// The returned value is used directly as the Thread.sleep argument, so it is in
				// milliseconds.
				delay = notification.updateImage();
				if (hasActiveNotification()) {
					showNotification();
					sleepForDelay();
					if (hasActiveNotification()) {
						repeat = true;
					} else {
						repeat = cancelNotification();
					}
				} else {
					repeat = cancelNotification();
				}
			} while (repeat);
		}
	}


	/**
	 * Returns 0 when the ID extra is absent.
	 */
	private int getNotificationId (Intent intent) {
		int notificationId = 0;
		if (intent.hasExtra(ID)) {
			notificationId = intent.getIntExtra(ID, 0);
		}
		return notificationId;
	}

	private PushModel getPushFromIntent (Intent intent) {
		PushModel push = null;
		if (intent.hasExtra(PUSH)) {
			push = intent.getParcelableExtra(PUSH);
		}
		return push;
	}

	private void showNotification () {
		notificationManager.notify(notificationId, notification.createNotification());
	}

	private void sleepForDelay () {
		try {
			// If the thread is interrupted, the wait ends early and the loop goes straight on to
			// the next frame check.
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.interrupted();
		}
	}

	/**
	 * Always returns false, so assigning its result to repeat both removes the notification and
	 * stops the loop.
	 */
	private boolean cancelNotification () {
		notificationManager.cancel(notificationId);
		return false;
	}

	@RequiresApi (api = Build.VERSION_CODES.M)
	private OblazoNotification buildNotification (PushModel push, int notificationId) {
		OblazoNotification notification = null;
		// The active check comes before any building, so a notification the user has already
		// dismissed never costs a builder.
		if (notificationId != 0 && hasActiveNotification()) {
			NotificationBuilder notificationBuilder = createBuilder(push);
			// For an OldNotificationBuilder, isOblazoPush also requires a type above 0, so a
			// negative type builds nothing.
			if (notificationBuilder != null && notificationBuilder.isOblazoPush()) {
				notification = notificationBuilder.build();
			}
		}
		return notification;
	}

	/**
	 * A push with a set body picks the builder by type. For example, type 8 goes to
	 * OldNotificationBuilder and type 0 goes to the base NotificationBuilder. Without a body, null
	 * is returned and no notification is made.
	 */
	private NotificationBuilder createBuilder(PushModel push) {
		NotificationBuilder notificationBuilder = null;
		if (Utils.isset(push.getBody())) {
			if (push.getType() != 0) {
				notificationBuilder = new OldNotificationBuilder(context, push);
			} else {
				notificationBuilder = new NotificationBuilder(context, push);
			}
		}
		return notificationBuilder;
	}

	@RequiresApi (api = Build.VERSION_CODES.M)
	private boolean hasActiveNotification() {
		boolean hasActiveNotification = false;
		activeNotifications = notificationManager.getActiveNotifications ();
		if (activeNotifications != null && activeNotifications.length > 0) {
			// Only index 0 is compared. If another notification of the app is listed first, this
			// one counts as inactive and the job cancels it.
			if (activeNotifications[0].getId () == notificationId) {
				hasActiveNotification = true;
			}
		} else if (activeNotifications != null && activeNotifications.length == 0) {
			hasActiveNotification = false;
		}
		return hasActiveNotification;
	}
}
