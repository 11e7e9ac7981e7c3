package net.oblazo.pushsdk.service;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

import net.oblazo.pushsdk.utils.PreferenceUtils;
import net.oblazo.pushsdk.utils.Utils;

/**
 * Gets the Token of Firebase Cloud Messaging. Used to refresh the FCM token
 *
 */
public class OblazoInstanceIDService extends FirebaseInstanceIdService {
	private static final String TAG = "InstanceIDService";
	public static final String SENDER_ID = "oblazo_sender_id";

	@Override
	public void onTokenRefresh() {
		super.onTokenRefresh();
		Context context = getApplicationContext();
		// Without Play Services no token is requested and the stored push ID stays as it was.
		if (Utils.checkPlayServices(context)) {
			try {
				String senderId = null;
				// The sender id comes from a string resource named oblazo_sender_id in the app
				// package. getIdentifier returns 0 when it is absent.
				int id = context.getResources().getIdentifier(SENDER_ID, "string", context.getPackageName());
				if (id != 0) {
					senderId = getResources().getString(id);
				}
				if (senderId != null) {
					// getToken blocks and can throw IOException. In that case the stored push ID
					// is not overwritten.
					String pushID = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
					PreferenceUtils.setPushID(getApplicationContext(), pushID);
				} else {
					Log.d(TAG, "The SENDER ID is not defined.");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Google Play Services not supported. Please install and configure Google Play Store.");
		}
	}
}
