/*
 * Location helpers for the SDK: they turn a position into an address, build Location and Address
 * values, and keep two sets of stored location data, a "new" set and a "last" set.
 * setLocationInRequest in DeviceDataUtils compares these two sets and copies the new set into the
 * last one through saveLastLocation. Coordinates of 0,0 act as the "no location" marker, which is
 * why the empty savers write zeros. checkIfLaunchLocation allows location use only when the system
 * setting, the permission and the stored preference all allow it, and showLocationError logs which
 * of these checks failed.
 */
package net.oblazo.pushsdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUtils {
    /**
     * Extra key for the millisecond timestamp sent with each location broadcast.
     */
    public static final String OBLAZO_TIMESTAMP_LOCATION_ACTIVE = "oblazo_timestamp_Location";
    /**
     * Action of the in-app broadcast sent by notifyLocationUpdate.
     */
    public static final String OBLAZO_ACTION_UPDATE_LOCATION = "net.oblazo.LOCATION_UPDATED";
    public static final String OBLAZO_LOCATION_LATITUDE = "oblazo_location_latitude";
    public static final String OBLAZO_LOCATION_LONGITUDE = "oblazo_location_longitude";

    /**
     * Returns null when the location is null, a coordinate is out of range, no network is
     * reported, the geocoder throws IOException, or no result is found. For example, a latitude of
     * 95 fails the ±90 check, so no lookup is made.
     */
    public static Address getAddressFromLocation(String TAG, Context context, Location location){
        Address address = null;
        Geocoder geocoder ;
        List<Address> addresses;
        boolean internetStatus = Utils.isNetworkAvailable(context);
        boolean validLatitude = false;
        boolean validLongitude = false;

        if(location != null) {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();

            if(longitude <= 180 && longitude >= -180){
                validLongitude = true;
            }

            if(latitude <= 90 && latitude >= -90){
                validLatitude = true;
            }

            if (validLatitude && validLongitude && internetStatus) {
                try {
                    // The geocoder is fixed to US English, so address text does not follow the
                    // device language.
                    geocoder = new Geocoder(context, Locale.US);
                    // Asks for at most one result, and only the first result is used.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                    if(addresses != null && addresses.size() > 0) {
                        address = addresses.get(0);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "GRPC failed: Geocode could not get the address from location");
                }
            }
        }
        return address;
    }

    public static Location createLocation(String provider, double latitude, double longitude){
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public static Address createAddress(Context context, String postalCode, String countryName, String subAdminArea, String locality){
        // Unlike the geocoder, the Address created here takes the locale of the current
        // configuration.
        Address address = new Address(context.getResources().getConfiguration().locale);
        address.setPostalCode(postalCode);
        address.setCountryName(countryName);
        address.setSubAdminArea(subAdminArea);
        address.setLocality(locality);
        return address;
    }

    /**
     * Overwrites the whole "last" set. With a null address the four text fields are cleared, so an
     * old address never stays paired with new coordinates.
     */
    public static void saveLastLocation(Context context, double latitude, double longitude, Address address){
        PreferenceUtils.setLastLatitude(context, latitude);
        PreferenceUtils.setLastLongitude(context, longitude);

        if(address != null) {
            PreferenceUtils.setLastPostalCode(context, address.getPostalCode());
            PreferenceUtils.setLastCountry(context, address.getCountryName());
            // The sub-admin area is stored under the "state" key, and createAddress reads it back
            // from there.
            PreferenceUtils.setLastState(context, address.getSubAdminArea());
            PreferenceUtils.setLastCity(context, address.getLocality());
        } else {
            PreferenceUtils.setLastPostalCode(context, "");
            PreferenceUtils.setLastCountry(context, "");
            PreferenceUtils.setLastState(context, "");
            PreferenceUtils.setLastCity(context, "");
        }
    }

    /**
     * Same layout as saveLastLocation, but for the "new" set, which setLocationInRequest compares
     * against the last set.
     */
    public static void saveNewLocation(Context context, double latitude, double longitude, Address address){
        PreferenceUtils.setNewLatitude(context, latitude);
        PreferenceUtils.setNewLongitude(context, longitude);

        if(address != null) {
            PreferenceUtils.setNewPostalCode(context, address.getPostalCode());
            PreferenceUtils.setNewCountry(context, address.getCountryName());
            PreferenceUtils.setNewState(context, address.getSubAdminArea());
            PreferenceUtils.setNewCity(context, address.getLocality());
        } else {
            PreferenceUtils.setNewPostalCode(context, "");
            PreferenceUtils.setNewCountry(context, "");
            PreferenceUtils.setNewState(context, "");
            PreferenceUtils.setNewCity(context, "");
        }
    }

    /**
     * Zero coordinates mark the set as empty, and setLocationInRequest treats 0.0,0.0 as "no
     * location".
     */
    public static void saveEmptyLastLocation(Context context){
        PreferenceUtils.setLastLatitude(context, 0);
        PreferenceUtils.setLastLongitude(context, 0);
        PreferenceUtils.setLastPostalCode(context, "");
        PreferenceUtils.setLastCountry(context, "");
        PreferenceUtils.setLastState(context, "");
        PreferenceUtils.setLastCity(context, "");
    }

    /**
     * Clears the "new" set in the same way.
     */
    public static void saveEmptyNewLocation(Context context){
        PreferenceUtils.setNewLatitude(context, 0);
        PreferenceUtils.setNewLongitude(context, 0);
        PreferenceUtils.setNewPostalCode(context, "");
        PreferenceUtils.setNewCountry(context, "");
        PreferenceUtils.setNewState(context, "");
        PreferenceUtils.setNewCity(context, "");
    }

    //region CheckLocation

    public static boolean isSettingLocationEnabled(Context context) {
        // From API 19 the location mode is read. A missing setting is treated as disabled.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                return (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // Before API 19, an empty list of allowed providers means location is off.
            return !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
    }

    /**
     * Granting either coarse or fine location is enough.
     */
    public static boolean checkLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Needs all three checks to pass, and each one is evaluated every time.
     */
    public static boolean checkIfLaunchLocation(Context context){
        boolean activeLocationService = PreferenceUtils.getActiveLocation(context);
        boolean activePermission = checkLocationPermission(context);
        boolean active = LocationUtils.isSettingLocationEnabled(context);

        return activePermission && activeLocationService && active;
    }

    public static void notifyLocationUpdate(Context context, Location location){
        Intent myIntent = new Intent();
        myIntent.setAction(OBLAZO_ACTION_UPDATE_LOCATION);
        // Setting the package limits delivery to receivers in this same app.
        myIntent.setPackage(context.getPackageName());
        myIntent.putExtra(OBLAZO_LOCATION_LATITUDE, location.getLatitude());
        myIntent.putExtra(OBLAZO_LOCATION_LONGITUDE, location.getLongitude());
        // Timestamp in milliseconds, taken when the broadcast is built.
        myIntent.putExtra(OBLAZO_TIMESTAMP_LOCATION_ACTIVE, System.currentTimeMillis());

        context.sendBroadcast(myIntent);
    }

    /**
     * Logs one line for each failed check. The six explicit branches cover every mix with at least
     * one check passing and at least one failing. Any other combination reaches the final branch,
     * which logs all three lines.
     */
    public static void showLocationError(Context context, String TAG){
        boolean locationServiceStatus = PreferenceUtils.getActiveLocation(context);
        boolean locationSettingsStatus = LocationUtils.isSettingLocationEnabled(context);
        boolean locationPermissionStatus = LocationUtils.checkLocationPermission(context);

        //Permission(Denied), Service(Enabled), Settings(Enabled)
        if(!locationPermissionStatus && locationServiceStatus && locationSettingsStatus){
            Log.d(TAG, "The LOCATION PERMISSION is DENIED.");
        }
        //Permission(Enabled), Service(Disabled), Settings(Enabled)
        else if(locationPermissionStatus && !locationServiceStatus && locationSettingsStatus) {
            Log.d(TAG, "The LOCATION SERVICE STATUS is DISABLED.");
        }
        //Permission(Enabled), Service(Enabled), Settings(Disabled)
        else if(locationPermissionStatus && locationServiceStatus && !locationSettingsStatus){
            Log.d(TAG, "The LOCATION SETTINGS STATUS is DISABLED.");
        }
        //Permission(Denied), Service(Disabled), Settings(Enabled)
        else if(!locationPermissionStatus && !locationServiceStatus && locationSettingsStatus) {
            Log.d(TAG, "The LOCATION PERMISSION is DENIED.");
            Log.d(TAG, "The LOCATION SERVICE STATUS is DISABLED.");
        }
        //Permission(Denied), Service(Enabled), Settings(Disabled)
        else if(!locationPermissionStatus && locationServiceStatus && !locationSettingsStatus){
            Log.d(TAG, "The LOCATION PERMISSION is DENIED.");
            Log.d(TAG, "The LOCATION SETTINGS STATUS is DISABLED.");
        }
        //Permission(Enabled), Service(Disabled), Settings(Disabled)
        else if(locationPermissionStatus && !locationServiceStatus && !locationSettingsStatus) {
            Log.d(TAG, "The LOCATION SERVICE STATUS is DISABLED.");
            Log.d(TAG, "The LOCATION SETTINGS STATUS is DISABLED.");
        }
        //Remaining cases, e.g. Permission(Denied), Service(Disabled), Settings(Disabled)
        else {
            Log.d(TAG, "The LOCATION PERMISSION is DENIED.");
            Log.d(TAG, "The LOCATION SERVICE STATUS is DISABLED.");
            Log.d(TAG, "The LOCATION SETTINGS STATUS is DISABLED.");
        }
    }

    //endregion

}
