/*
 * Receives FCM data messages, copies their string map into a Bundle, logs it and rebroadcasts it
 * inside the app. A payload with a "u" key is turned into a PushModel, shown as a notification
 * unless silent, and broadcast with the PUSH_OBLAZO action; any other payload is broadcast whole
 * with PUSH_OTHER. Both intents carry the stored app token. From Android O on, the intent is sent
 * explicitly to each of the app's own matching receivers instead of as one implicit broadcast.
 */
package net.oblazo.pushsdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.oblazo.pushsdk.broadcast.PushBroadcastReceiver;
import net.oblazo.pushsdk.managers.NotificationManager;
import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.utils.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servicio que se activa cuando se recibe un PUSH de FCM
 */
public class OblazoMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = "MessagingService";

    /**
     * Set at the start of each onMessageReceived and read by the broadcast helpers, so those
     * helpers only work after that assignment.
     */
    Context context;
    NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(LOG_TAG, "----------------------------------------------------------");
        Log.d(LOG_TAG, "PUSH RECEIVED...");
        Log.d(LOG_TAG, "----------------------------------------------------------");
        Bundle bundle = new Bundle();
        // All data values are strings, so the bundle only holds strings; an empty data map yields
        // an empty bundle, which has no "u" key and goes out as an "other" broadcast.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        context = getApplicationContext();
        notificationManager = new NotificationManager(context);
        if (bundle != null) {
            // Log datos recibidos
            logBundle(bundle);
            if (bundle.containsKey("u")) {
                PushModel pushModel = new PushModel(bundle.getString("u"));
                boolean isSilent = pushModel.isSilent();
                // Silent pushes skip the notification but are still broadcast, so receivers see
                // every "u" payload.
                if (!isSilent) {
                    notificationManager.showNotification(pushModel);
                }
                sendPushModelBroadcast(pushModel);
            } else {
                sendOtherBundleBroadcast(bundle);
            }
        }
    }

    private Intent createPushIntent(String intentAction, PushModel pushModel, Bundle bundle) {
        Intent intent = new Intent();
        intent.setAction(intentAction);
        // Restricting the package keeps the broadcast inside this app.
        intent.setPackage(context.getPackageName());
        if (pushModel != null) {
            // The model or the raw bundle goes under the same extra key; receivers tell them apart
            // by the action.
            intent.putExtra("net.oblazo.pushsdk.model.PUSH_EXTRA", pushModel);
        } else {
            intent.putExtra("net.oblazo.pushsdk.model.PUSH_EXTRA", bundle);
        }
        intent.putExtra("net.oblazo.APPTOKEN", PreferenceUtils.getAppToken(context));
        return intent;
    }

    private void sendPushModelBroadcast(PushModel pushModel) {
        Intent pushIntent = createPushIntent(PushBroadcastReceiver.PUSH_OBLAZO, pushModel, null);
        // Below API 26 one implicit send reaches the manifest receivers directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //Envío las intent para que sea recibida en la clase BroadcastReceptor que deberás de implementar en tu App
            context.sendBroadcast(pushIntent);
        } else {
            sendToBroadcastReceivers(context, pushIntent);
        }
    }

    private void sendOtherBundleBroadcast(Bundle bundle) {
        Intent pushIntent = createPushIntent(PushBroadcastReceiver.PUSH_OTHER, null, bundle);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //Envío las intent para que sea recibida en la clase BroadcastReceptor que deberás de implementar en tu App
            context.sendBroadcast(pushIntent);
        } else {
            sendToBroadcastReceivers(context, pushIntent);
        }
    }

    // Envío explícito a los receptores de la propia app
    private static void sendToBroadcastReceivers(Context context, Intent pushIntent) {
        // Resolves which receivers match the intent's action and package; the loop then sends one
        // copy to each of them.
        List<ResolveInfo> broadcastReceivers = context.getPackageManager().queryBroadcastReceivers(pushIntent, 0);
        String packageName = context.getPackageName();
        for (ResolveInfo resolve : broadcastReceivers) {
            // Only receivers of this package are targeted; two matching receivers mean two
            // separate sends.
            if (resolve.activityInfo.applicationInfo.packageName.equals(packageName)) {
                // A fresh copy per receiver keeps the shared intent free of a component, so each
                // target gets its own explicit intent.
                Intent intent = new Intent(pushIntent);
                intent.setComponent(new ComponentName(resolve.activityInfo.applicationInfo.packageName,
                        resolve.activityInfo.name));
                context.sendBroadcast(intent);
            }
        }
    }

    private void logBundle(Bundle bundle) {
        for (String key : bundle.keySet()) {
            // The "u" value is parsed as JSON for nested logging; if parsing fails the stack trace
            // is printed and only the enclosing braces are logged.
            if (key.equals("u")) {
                String value = bundle.getString("u");
                Log.d(LOG_TAG, "u: {");
                try {
                    JSONObject jsonValue = new JSONObject(value);
                    logJsonObject(jsonValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(LOG_TAG, "}");
            } else {
                // The typed getter is chosen by the value's runtime class; values built in
                // onMessageReceived are strings, so they take the first branch.
                if (bundle.get(key) instanceof String) {
                    Log.d(LOG_TAG, key + ": " + bundle.getString(key));
                } else if (bundle.get(key) instanceof Integer) {
                    Log.d(LOG_TAG, key + ": " + bundle.getInt(key));
                } else if (bundle.get(key) instanceof Float) {
                    Log.d(LOG_TAG, key + ": " + bundle.getFloat(key));
                } else if (bundle.get(key) instanceof Boolean) {
                    Log.d(LOG_TAG, key + ": " + bundle.getBoolean(key));
                } else {
                    Log.d(LOG_TAG, key + ": " + bundle.get(key).toString());
                }
            }
        }
    }

    /**
     * Recurses into nested objects and arrays, logging one line per leaf value and brace or
     * bracket lines around nested structures.
     */
    private void logJsonObject(JSONObject jsonValue) throws JSONException {
        for (Iterator<String> iterator = jsonValue.keys(); iterator.hasNext(); ) {
            String globalKey = iterator.next();
            if (jsonValue.get(globalKey) instanceof JSONArray) {
                // Only a bracket is printed for arrays; the array's key name is not logged.
                Log.d(LOG_TAG, "[");
                JSONArray jsonArray = jsonValue.getJSONArray(globalKey);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getJSONObject throws if an element is not an object, ending the walk and
                    // landing in logBundle's catch.
                    logJsonObject(jsonArray.getJSONObject(i));
                }
                Log.d(LOG_TAG, "]");
            } else if (jsonValue.get(globalKey) instanceof JSONObject) {
                Log.d(LOG_TAG, globalKey + ": {");
                logJsonObject(jsonValue.getJSONObject(globalKey));
                Log.d(LOG_TAG, "}");
            } else if (jsonValue.get(globalKey) instanceof String) {
                Log.d(LOG_TAG, globalKey + ": " + jsonValue.getString(globalKey));
            } else if (jsonValue.get(globalKey) instanceof Integer) {
                // Only Integer gets its own branch; longs and doubles fall through to toString
                // below.
                Log.d(LOG_TAG, globalKey + ": " + jsonValue.getInt(globalKey));
            } else if (jsonValue.get(globalKey) instanceof Boolean) {
                Log.d(LOG_TAG, globalKey + ": " + jsonValue.getBoolean(globalKey));
            } else {
                Log.d(LOG_TAG, globalKey + ": " + jsonValue.get(globalKey).toString());
            }
        }
    }
}
