/*
 * A started, unbound service that checks Utils.checkIfLaunchLocation twice. In onCreate the check
 * only gates logging. On every start command it also creates a new LocationManager for the app
 * context and keeps the latest one in a field.
 */
package net.oblazo.pushsdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import net.oblazo.pushsdk.managers.LocationManager;
import net.oblazo.pushsdk.utils.Utils;

public class LocationService extends Service {
    private static final String logTag = "locationService";
    Context context;
    LocationManager locationManager;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        // The context is set here so that onStartCommand, which runs after onCreate, can use it.
        context = getApplicationContext();
        if (Utils.checkIfLaunchLocation(context)) {
            Log.d(logTag, " ");
            Log.d(logTag, "************************************* LOCATION SERVICE **************************************");
            Log.d(logTag, "Starting locationService...");
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Utils.checkIfLaunchLocation(context)) {
            Log.d(logTag, " ");
            Log.d(logTag, "----------------- Launching locationService-------------------------");
            Log.d(logTag, "Starting locationManager...");

            locationManager = new LocationManager(context);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
