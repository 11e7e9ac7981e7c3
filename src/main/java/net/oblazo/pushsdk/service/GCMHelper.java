/*
 * Registers the device with GCM on the caller's thread and saves the returned push ID in
 * preferences.
 */
package net.oblazo.pushsdk.service;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import net.oblazo.pushsdk.utils.PreferenceUtils;
import net.oblazo.pushsdk.utils.Utils;

public final class GCMHelper {

	static GoogleCloudMessaging gcmInstance = null;

	static Context appContext = null;

	String pushId;

	/**
	 * Both fields are static, so each new instance replaces the context shared by all instances.
	 */
	public GCMHelper(Context context){
		appContext = context;
	}
	/**
	 * Throws when the Play Services check fails. Otherwise it reuses or creates the shared client
	 * and returns the ID it stored.
	 */
	public String GCMRegister() throws Exception{
		if (Utils.checkPlayServices(appContext)) {
			if (gcmInstance == null) gcmInstance = GoogleCloudMessaging.getInstance(appContext);

			String senderID = PreferenceUtils.getSenderID(appContext);
			pushId = gcmInstance.register(senderID);
			PreferenceUtils.setPushID(appContext, pushId);
			return pushId;
		}
		else {
			throw new Exception("Google Play Services not supported. Please install and configure Google Play Store.");
		}
	}
}
