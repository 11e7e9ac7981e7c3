package net.oblazo.pushsdk.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import net.oblazo.pushsdk.utils.PreferenceUtils;

/**
 * Service that generates a push ID and saves it in the preferences.
 *
 */
public class RegisterService extends IntentService {

    /**
     * TAG for log messages.
     */
    private static final String logTag = RegisterService.class.getSimpleName();

    /**
     * Global context for Push module.
     */
    Context context;

    /**
     * Instance of Google's lib.
     */
    GoogleCloudMessaging gcmInstance;

    /**
     * Push ID generated.
     */
    String pushId;

    /**
     * Public constructor.
     */
    public RegisterService() {
        super(logTag);
    }

    /**
     * Generates the push ID and stores it in the preferences.
     *
     * @param intent intent received
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        context = getApplicationContext();

        try {
            // The instance is kept for this service object only; a new service object creates it
            // again.
            if (gcmInstance == null) {
                gcmInstance = GoogleCloudMessaging.getInstance(context);
            }

            // Blocking call, allowed here because onHandleIntent runs on a worker thread. On
            // IOException nothing is stored, and any earlier push ID stays in the preferences.
            pushId = gcmInstance.register(PreferenceUtils.getSenderID(context));
            Log.d(logTag, "Device registered, Push ID: " + pushId);

            PreferenceUtils.setPushID(context, pushId);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
