/*
 * Stand-in for Firebase's FirebaseMessagingService: a plain service whose onMessageReceived the
 * host calls with each message. Only the members the SDK calls are here.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
