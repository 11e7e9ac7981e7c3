/*
 * Stand-in for Google Cloud Messaging (play-services-gcm, which no registry here serves). Not the
 * real library: it makes the registration token on the device instead of asking Google's servers.
 * Only the members the SDK calls are here.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String PREFERENCES = "gcm-stand-in";
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Returns this install's token for the sender, made once and kept in the app's own storage.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String key = "token:" + senderIds[0];
        String token = preferences.getString(key, null);
        if (token == null) {
            token = "gcm-" + UUID.randomUUID();
            preferences.edit().putString(key, token).commit();
        }
        return token;
    }
}
