package net.oblazo.pushsdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Iterator;

import net.oblazo.pushsdk.broadcast.GCMBroadcastReceiver;
import net.oblazo.pushsdk.broadcast.PushBroadcastReceiver;
import net.oblazo.pushsdk.managers.NotificationManager;
import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.utils.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that receives the intents for the GCM push notifications.
 *
 */
public class GCMIntentService extends IntentService {

    /**
     * TAG for the log messages.
     */
    private static final String logTag = GCMIntentService.class.getName();

    /**
     * Context of the application.
     */
    Context context;

    /**
     * Manager for generating notifications.
     */
    NotificationManager notificationManager;

    /**
     * Public constructor.
     */
    public GCMIntentService() {
        // The name passed to IntentService labels the worker thread that runs onHandleIntent.
        super(logTag);
    }

    /**
     * Method raised when the service receives an intent.
     * If the intent doesn't have an "u" extra, its extras are broadcast as another kind of push.
     *
     * @param intent Intent that the service has received.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Both fields are rebuilt for every intent. Intents are handled one at a time on the
        // worker thread, so they are never shared between two running calls.
        context = getApplicationContext();
        notificationManager = new NotificationManager(context);

        // With no extras the intent is dropped: no notification and no broadcast.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            logBundle(extras);

            // Only a "u" extra marks a push for this SDK; PushModel parses its string value.
            if (extras.containsKey("u")) {
                PushModel push = new PushModel(extras.getString("u"));

                // Silent pushes skip the notification but still reach listeners through the
                // broadcast below.
                if (!push.isSilent()) {
                    notificationManager.showNotification(push);
                }

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PushBroadcastReceiver.PUSH_OBLAZO);
                broadcastIntent.putExtra("net.oblazo.pushsdk.model.PUSH_EXTRA", push);
                broadcastIntent.putExtra("net.oblazo.APPTOKEN", PreferenceUtils.getAppToken(context));

                // A local broadcast reaches only receivers registered in this app's process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

            } else {
                // Receivers of PUSH_OTHER get the raw Bundle under the same extra key where
                // PUSH_OBLAZO carries a PushModel.
                Intent broadcastIntent = new Intent(PushBroadcastReceiver.PUSH_OTHER);
                broadcastIntent.putExtra("net.oblazo.pushsdk.model.PUSH_EXTRA", extras);
                broadcastIntent.putExtra("net.oblazo.APPTOKEN", PreferenceUtils.getAppToken(context));

                LocalBroadcastManager.getInstance(GCMIntentService.this).sendBroadcast(broadcastIntent);
            }
        }
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Method for logging the bundle in a readable form.
     *
     * @param bundle Bundle to log.
     */
    private void logBundle(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (key.equals("u")) {
                String uBundle = bundle.getString("u");
                Log.d(logTag, "u: {");
                // If "u" is not valid JSON, the error is only printed; the closing brace and the
                // other keys are still logged.
                try {
                    logJson(new JSONObject(uBundle));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(logTag, "}");
            } else {
                // Each branch reads the value again with the matching typed getter; types not
                // listed fall through to toString.
                if (bundle.get(key) instanceof String) {
                    Log.d(logTag, key + ": " + bundle.getString(key));
                } else if (bundle.get(key) instanceof Integer) {
                    Log.d(logTag, key + ": " + bundle.getInt(key));
                } else if (bundle.get(key) instanceof Float) {
                    Log.d(logTag, key + ": " + bundle.getFloat(key));
                } else if (bundle.get(key) instanceof Boolean) {
                    Log.d(logTag, key + ": " + bundle.getBoolean(key));
                } else {
                    Log.d(logTag, key + ": " + bundle.get(key).toString());
                }
            }
        }
    }

    /**
     * Method for logging json in a readable form.
     *
     * @param jsonObject JSON to log.
     * @throws JSONException if a nested value cannot be read.
     */
    private void logJson(JSONObject jsonObject) throws JSONException {
        // Walks the object recursively and logs nested objects between braces.
        for (Iterator<String> i = jsonObject.keys(); i.hasNext(); ) {
            String key = i.next();

            if (jsonObject.get(key) instanceof JSONArray) {
                Log.d(logTag, "[");
                JSONArray array = jsonObject.getJSONArray(key);
                for (int j = 0; j < array.length(); j++) {
                    // Every array element is read as an object. Any other element throws
                    // JSONException, which ends logging of the whole "u" payload at the caller.
                    logJson(array.getJSONObject(j));
                }
                Log.d(logTag, "]");
            } else if (jsonObject.get(key) instanceof JSONObject) {
                Log.d(logTag, key + ": {");
                logJson(jsonObject.getJSONObject(key));
                Log.d(logTag, "}");
            } else {
                if (jsonObject.get(key) instanceof String) {
                    Log.d(logTag, key + ": " + jsonObject.getString(key));
                } else if (jsonObject.get(key) instanceof Integer) {
                    Log.d(logTag, key + ": " + jsonObject.getInt(key));
                } else if (jsonObject.get(key) instanceof Boolean) {
                    Log.d(logTag, key + ": " + jsonObject.getBoolean(key));
                } else {
                    Log.d(logTag, key + ": " + jsonObject.get(key).toString());
                }
            }
        }
    }

}
