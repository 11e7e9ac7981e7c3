/*
 * Processes a GCM message handed over as job work and logs every extra. When a "u" extra is
 * present, it parses it into a PushModel, shows a notification unless the push is silent, and
 * broadcasts it locally as PUSH_OBLAZO. Any other message is broadcast as PUSH_OTHER with its raw
 * extras. Both broadcasts also carry the stored app token, and logging walks the "u" JSON
 * recursively.
 */
package net.oblazo.pushsdk.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Iterator;

import net.oblazo.pushsdk.broadcast.PushBroadcastReceiver;
import net.oblazo.pushsdk.managers.NotificationManager;
import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.utils.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentJobService extends JobIntentService {

    /**
     * TAG for debugging.
     */
    public static final String TAG = "GCMIntentJobService";

    /**
     * Application's context.
     */
    Context context;

    /**
     * Manager to show push notifications.
     */
    NotificationManager notificationManager;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // Context and manager are rebuilt for each work item; the fields only carry them to the
        // helper methods below.
        context = getApplicationContext();
        notificationManager = new NotificationManager(context);

        Bundle extras = intent.getExtras();

        // A work item without extras does nothing, and unlike GCMIntentService there is no wake
        // lock to release here.
        if (extras != null) {
            logBundle(extras);

            if (extras.containsKey("u")) {

                // Only the "u" value reaches PushModel; other extras of such a message are logged
                // but not broadcast.
                PushModel push = new PushModel(extras.getString("u"));

                if (!push.isSilent()) {
                    notificationManager.showNotification(push);
                }

                // The broadcast is sent for silent pushes too, so in-app receivers see every push
                // even when no notification appears.
                sendPushBroadcast(push);

            } else {
                sendOtherBroadcast(extras);
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get it.
     */
    private void sendPushBroadcast(PushModel push) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PushBroadcastReceiver.PUSH_OBLAZO);
        broadcastIntent.putExtra("net.oblazo.pushsdk.model.PUSH_EXTRA", push);
        broadcastIntent.putExtra("net.oblazo.APPTOKEN", PreferenceUtils.getAppToken(context));

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers of PUSH_OTHER get the raw Bundle under the same extra key that PUSH_OBLAZO
     * uses for a PushModel.
     */
    private void sendOtherBroadcast(Bundle extras) {
        Intent broadcastIntent = new Intent(PushBroadcastReceiver.PUSH_OTHER);
        broadcastIntent.putExtra("net.oblazo.pushsdk.model.PUSH_EXTRA", extras);
        broadcastIntent.putExtra("net.oblazo.APPTOKEN", PreferenceUtils.getAppToken(context));

        LocalBroadcastManager.getInstance(GCMIntentJobService.this).sendBroadcast(broadcastIntent);
    }

    /**
     * Method for logging the bundle in a readable form.
     *
     * @param bundle Bundle to log.
     */
    private void logBundle(Bundle bundle) {
        // Known scalar types are read with their typed getter; anything else is logged through
        // toString.
        for (String key : bundle.keySet()) {
            if (key.equals("u")) {
                String uBundle = bundle.getString("u");
                Log.d(TAG, "u: {");
                try {
                    // A JSONException from parsing or from a nested read stops logging of the rest
                    // of "u". The closing brace is still logged and the loop moves on to the next
                    // key.
                    logJson(new JSONObject(uBundle));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "}");
            } else {
                if (bundle.get(key) instanceof String) {
                    Log.d(TAG, key + ": " + bundle.getString(key));
                } else if (bundle.get(key) instanceof Integer) {
                    Log.d(TAG, key + ": " + bundle.getInt(key));
                } else if (bundle.get(key) instanceof Float) {
                    Log.d(TAG, key + ": " + bundle.getFloat(key));
                } else if (bundle.get(key) instanceof Boolean) {
                    Log.d(TAG, key + ": " + bundle.getBoolean(key));
                } else if (bundle.containsKey(key)) {
                    try {
                        String value = bundle.get(key).toString();
                        Log.d(TAG, key + ": " + value);
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    }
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
        // Keys come in JSONObject iteration order, and nesting is shown by bracket lines rather
        // than indentation.
        for (Iterator<String> i = jsonObject.keys(); i.hasNext(); ) {
            String key = i.next();

            // Array elements are read as objects, so an array of plain values such as [1,2] makes
            // getJSONObject throw. That exception ends this walk and propagates up to logBundle.
            if (jsonObject.get(key) instanceof JSONArray) {
                Log.d(TAG, "[");
                JSONArray array = jsonObject.getJSONArray(key);
                for (int j = 0; j < array.length(); j++) {
                    logJson(array.getJSONObject(j));
                }
                Log.d(TAG, "]");
            } else if (jsonObject.get(key) instanceof JSONObject) {
                Log.d(TAG, key + ": {");
                logJson(jsonObject.getJSONObject(key));
                Log.d(TAG, "}");
            } else {
                if (jsonObject.get(key) instanceof String) {
                    Log.d(TAG, key + ": " + jsonObject.getString(key));
                } else if (jsonObject.get(key) instanceof Integer) {
                    Log.d(TAG, key + ": " + jsonObject.getInt(key));
                } else if (jsonObject.get(key) instanceof Boolean) {
                    Log.d(TAG, key + ": " + jsonObject.getBoolean(key));
                } else {
                    // Doubles and longs, for example 1.5, land here and print via toString.
                    Log.d(TAG, key + ": " + jsonObject.get(key).toString());
                }
            }
        }
    }

}
