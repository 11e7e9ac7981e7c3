/*
 * Receives batched fused-location updates and reports the device position to the SDK server when
 * it has moved far enough. startService registers a PendingIntent broadcast back to this receiver,
 * but only when a location permission is granted and the stored location preference is on. Each
 * delivered update is compared with the coordinates stored by the last sendLocation call.
 * sendLocation builds a device-data request from stored identifiers and build details, sends it,
 * and then saves the position as the new reference point.
 */
package net.oblazo.pushsdk.broadcast;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import net.oblazo.pushsdk.Oblazo;
import net.oblazo.pushsdk.api.OblazoAPIClient;
import net.oblazo.pushsdk.api.callbacks.DeviceDataCallback;
import net.oblazo.pushsdk.api.request.DeviceDataRequest;
import net.oblazo.pushsdk.utils.PreferenceUtils;

/**
 * Receiver to obtain the device location.
 */
public class LocationReceiver extends BroadcastReceiver {

    //region Attributes
    private static final String LOG_TAG = "LocationReceiver";
    /**
     * Action set on the registration intent and checked again in onReceive, so both sides must use
     * this same value.
     */
    public static final String ACTION_LOCATION_UPDATE = "LocationReceiver.Action.LOCATION_UPDATE";
    /**
     * Request code for the location PendingIntent, used together with the intent to identify it.
     */
    public static final int SERVICE_LOCATION_CODE = 50012;
    //endregion

    /**
     * Entry point to get the device's position.
     * @param context Application context.
     * @param intent Information of the broadcast received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with another action, or with no intent, are ignored.
        if(intent != null && ACTION_LOCATION_UPDATE.equals(intent.getAction())){
            // Gives null when the intent carries no location result, and then nothing is done.
            LocationResult result = LocationResult.extractResult(intent);
            if (result != null) {
                Location location = result.getLastLocation();

                // Minimum movement, in meters, before a position is reported.
                double radius = 100; // Meters
                // Reference point built from the coordinates saved at the end of the last
                // sendLocation call.
                Location refLocation = new Location("");
                refLocation.setLatitude(PreferenceUtils.getLocationLatitude(context));
                refLocation.setLongitude(PreferenceUtils.getLocationLongitude(context));

                // For example, a fix 150 m from the reference is sent and becomes the new
                // reference, while a fix 40 m away is only logged, so the reference stays where it
                // was.
                if(location.distanceTo(refLocation) >= radius) {
                    Log.d(LOG_TAG, "Latitude: " + location.getLatitude() + " Longitude: " + location.getLongitude());
                    sendLocation(context, location);
                } else {
                    Log.d(LOG_TAG, "Location change is not significant");
                }
            }
        }
    }

    //region Location methods

    /**
     * Send the device's position and device data to the server.
     * @param context Application context.
     * @param location Device position.
     */
    public static void sendLocation(Context context, Location location){
        // Can also be called directly, which skips the 100 m check done in onReceive.
        DeviceDataRequest deviceRequest = new DeviceDataRequest();

        // Base data
        deviceRequest.setAppToken(PreferenceUtils.getAppToken(context));
        deviceRequest.setDeviceID(PreferenceUtils.getDeviceID(context));
        deviceRequest.setPushID(PreferenceUtils.getPushID(context));

        // Extended data
        deviceRequest.setOSName("Android");
        deviceRequest.setOSVersion(Build.VERSION.RELEASE);
        deviceRequest.setDeviceBrand(Build.BRAND);
        deviceRequest.setDeviceModel(Build.MODEL);
        deviceRequest.setVersion(Oblazo.OBLAZO_SDK_VERSION);

        // Location data
        deviceRequest.addLocationToRequest(location.getLatitude(), location.getLongitude());

        // Uses DeviceDataCallback to handle the server reply.
        OblazoAPIClient oblazoAPIClient = new OblazoAPIClient(context);
        oblazoAPIClient.sendDeviceData(deviceRequest, new DeviceDataCallback(context));

        // Saved right after the send call, whatever the reply, so the next distance check measures
        // from this position.
        PreferenceUtils.setLocationLatitude(context, (float) location.getLatitude());
        PreferenceUtils.setLocationLongitude(context, (float) location.getLongitude());
    }

    /**
     * Start the services to get the device's position.
     * Check permissions and if the location configuration is activated to start the services.
     * @param context Application context.
     */
    @SuppressLint("MissingPermission")
    public static void startService(Context context){
        FusedLocationProviderClient fusedLocationClient;

        // Either coarse or fine permission is enough, but the stored location flag must also be
        // on; otherwise nothing is registered or logged.
        if((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && PreferenceUtils.getActiveLocation(context)){

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            long timeAlarm = PreferenceUtils.getTimeToAlarm(context);

            // A stored interval of zero or less falls back to 10 × 60 000 = 600 000 ms, which is
            // ten minutes.
            if (timeAlarm <= 0) {
                long MIN_IN_MILLIS = 60 * 1000;
                timeAlarm = 10 * MIN_IN_MILLIS;
            }

            // Interval, fastest interval and max wait are all the same value, so updates are
            // neither faster than the period nor held back past one period.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(timeAlarm);
            locationRequest.setFastestInterval(timeAlarm);
            locationRequest.setMaxWaitTime(timeAlarm);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            Intent receiverIntent = new Intent(context, LocationReceiver.class);
            receiverIntent.setAction(LocationReceiver.ACTION_LOCATION_UPDATE);

            // The fixed request code and FLAG_UPDATE_CURRENT give back the same PendingIntent on
            // repeated calls, so calling this again updates the existing registration.
            PendingIntent locationPendingIntent = PendingIntent.getBroadcast(context, SERVICE_LOCATION_CODE, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            fusedLocationClient.requestLocationUpdates(locationRequest, locationPendingIntent);

            // Integer division, so 600 000 ms logs as 10 and 90 000 ms logs as 1.
            Log.d(LOG_TAG, "LocationService registered to " + timeAlarm / (60 * 1000) + " minutes");
        }
    }
    //endregion

}
