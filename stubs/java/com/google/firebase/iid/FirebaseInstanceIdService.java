/*
 * Stand-in for Firebase's FirebaseInstanceIdService: a plain service that the host starts and
 * whose onTokenRefresh it calls when the token changes. Only the members the SDK calls are here.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
