/*
 * Tracks the device location through Google Play services and saves each fix with
 * Utils.saveNewLocation. The constructor sets things up in a fixed order: confirm Play services,
 * build the API client, then, if Utils.checkIfLaunchLocation allows it, create the location
 * request, wrap it in a settings request, connect and check settings. The client then calls
 * onConnected, which starts updates, and onLocationChanged for each fix. onResult records the
 * settings status. lastLocation and status are filled only by these callbacks, so their getters
 * return null until the callbacks run.
 */
package net.oblazo.pushsdk.managers;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import net.oblazo.pushsdk.utils.PreferenceUtils;
import net.oblazo.pushsdk.utils.Utils;

/**
 * LocationManager
 *
 */
public class LocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult>,
        LocationListener {

    private static final String TAG = "LocationManager";

    private static int MILLIS_PER_SECOND = 1000;
    /**
     * Fallback intervals in milliseconds, 20000 and 10000, used when no alarm delay is stored.
     */
    private static int DEFAULT_INTERVAL = 20 * MILLIS_PER_SECOND;
    private static int DEFAULT_FASTEST_INTERVAL = 10 * MILLIS_PER_SECOND;
    /**
     * Minimum movement in metres between updates, passed to setSmallestDisplacement.
     */
    private static int SMALLEST_DISPLACEMENT = 100;

    int interval = DEFAULT_INTERVAL;
    Status status;
    private LocationSettingsRequest locationSettingsRequest;
    private LocationRequest locationRequest;
    private Context context;
    private GoogleApiClient googleApiClient;
    private Location lastLocation;

    public LocationManager(Context context) {
        this.context = context;
        // If Play services are unavailable, googleApiClient stays null and none of the setup below
        // runs.
        if (checkPlayServices()) {
            buildGoogleApiClient();
            if (googleApiClient != null && Utils.checkIfLaunchLocation(context)) { //Check location permissions.
                // createLocationRequest must run before buildLocationSettingsRequest, which adds
                // locationRequest to its builder; the other order would read locationRequest
                // before it is assigned.
                createLocationRequest();
                buildLocationSettingsRequest();
                googleApiClient.connect();
                checkLocationSettings();
            }
        }
    }

    /**
     * Check if Google Play Service is update to date and available
     *
     * @return true if it is available, false if not.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS yields false, whether or not the user could recover from
        // it.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            }
            return false;
        }
        return true;
    }

    /**
     * Checks whether the device's location settings satisfy the location request.
     */
    public void checkLocationSettings() {
        // This object is the result callback, so the outcome arrives later in onResult.
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locationSettingsRequest).setResultCallback(this);
    }

    /**
     * Uses a Builder to build a LocationSettingsRequest that is used for checking
     * if a device has the needed location settings.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
    }

    protected synchronized void buildGoogleApiClient() {

        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    public Location GetLastKnownLoc() {
        return lastLocation;
    }

    public Status getLocationSettingsStatus() {
        return status;
    }

    public void startLocationUpdates() {
        // The check runs again when updates start; if it fails, no updates are requested.
        if (Utils.checkIfLaunchLocation(this.context)) {
            Log.d(TAG, "Location Updates is STARTED");
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    protected void stopLocationUpdates() {
        // Called from onLocationChanged once location use is no longer allowed.
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        Log.d(TAG, "Location Updates is STOPPED");
    }

    protected void createLocationRequest() {

        if (Utils.checkIfLaunchLocation(this.context)) {

            long updateInterval = 0;
            long fastestUpdateInterval = 0;
            Log.d(TAG, "Creating Location Request...");
            // With a stored delay of 600000 ms (10 min), the interval becomes 540000 ms and the
            // fastest interval 530000 ms.
            if (PreferenceUtils.getTimeToAlarm(this.context) != 0) {
                //Request updates one minute before the next alarm.
                updateInterval = PreferenceUtils.getTimeToAlarm(this.context);
                Log.d(TAG, "TIME TO LOCATION REQUEST ALARM: " + updateInterval / (60 * MILLIS_PER_SECOND) + " min");
                updateInterval = updateInterval - 60 * MILLIS_PER_SECOND;
                fastestUpdateInterval = updateInterval - 10 * MILLIS_PER_SECOND;
            } else {
                // Without a stored delay, the defaults give an interval of 20000 ms and a fastest
                // interval of 10000 ms.
                updateInterval = DEFAULT_INTERVAL;
                Log.d(TAG, "UPDATE INTERVAL TIME TO LOCATION REQUEST: " + updateInterval / (60 * MILLIS_PER_SECOND) + " min");
                fastestUpdateInterval = DEFAULT_FASTEST_INTERVAL;
            }

            locationRequest = new LocationRequest();
            locationRequest.setInterval(updateInterval);
            locationRequest.setFastestInterval(fastestUpdateInterval);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT);
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        // When allowed, the fix is kept for GetLastKnownLoc and also saved to preferences.
        if (Utils.checkIfLaunchLocation(this.context)) {
            lastLocation = loc;
            Utils.saveNewLocation(this.context, loc.getLatitude(), loc.getLongitude());
            Log.d(TAG, " ");
            Log.d(TAG, "-------------------------------------------");
            Log.d(TAG, "onLocationChanged -> (" + loc.getLatitude() + "," + loc.getLongitude() + ")");
            Log.d(TAG, "-------------------------------------------");
        } else {
            double latitude = PreferenceUtils.getNewLatitude(this.context);
            double longitude = PreferenceUtils.getNewLongitude(this.context);

            // The stored position is reset to 0.0, 0.0 and updates are stopped only when both
            // stored coordinates are non-zero; once reset, later calls do nothing.
            if ((latitude != 0.0 && longitude != 0.0)) {
                Log.d(TAG, "No location : Permissions are denied or Status is disabled");
                Utils.saveNewLocation(this.context, 0.0, 0.0);
                stopLocationUpdates();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connection) {

    }

    @Override
    public void onConnected(Bundle bundles) {
        // Connecting leads here, so updates begin only once the client is connected.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        // Kept so that getLocationSettingsStatus can return it.
        status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                break;
        }
    }

}
