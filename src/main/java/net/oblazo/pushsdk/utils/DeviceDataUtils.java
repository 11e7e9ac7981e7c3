package net.oblazo.pushsdk.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import net.oblazo.pushsdk.api.request.DeviceDataRequest;

/**
 * Used to set device data in DeviceDataRequest.
 */
public class DeviceDataUtils {
    
    //region Request methods

    /**
     * Set locally and in DeviceDataRequest the deviceID.
     *
     * @param context Application context.
     * @param deviceID Device identifier.
     * @param request Request to which the deviceID should be added.
     * @return State of change in deviceID.
     */
    public static boolean setDeviceIDInRequest(Context context, String deviceID, DeviceDataRequest request){
        // deviceID must be non-null. Returns true only when it differs from the stored last value,
        // which is then replaced, so a repeated call with the same value returns false.
        boolean hasChanged = false;

        request.setDeviceID(deviceID);
        if(!deviceID.equals(PreferenceUtils.getLastDeviceID(context))){
            hasChanged = true;
            PreferenceUtils.setLastDeviceID(context, deviceID);
        }

        return hasChanged;
    }

    /**
     * Set locally and in DeviceDataRequest the pushID.
     *
     * @param context Application context.
     * @param pushID Push identifier.
     * @param request Request to which the pushID should be added.
     * @return State of change in pushID.
     */
    public static boolean setPushIDInRequest(Context context, String pushID, DeviceDataRequest request){
        // pushID must be non-null. Returns true only when it differs from the last stored pushID,
        // which is then replaced.
        boolean hasChanged = false;

        request.setPushID(pushID);
        if(!pushID.equals(PreferenceUtils.getLastPushID(context))){
            hasChanged = true;
            PreferenceUtils.setLastPushID(context, pushID);
        }

        return hasChanged;
    }

    /**
     * Set locally and in DeviceDataRequest the name of the operator with which the device is connected.
     *
     * @param context Application context.
     * @param request Request to which the operator name must be added.
     * @return State of change in the operator name.
     */
    public static boolean setOperatorInRequest(Context context, DeviceDataRequest request){
        boolean hasChanged = false;
        // Without telephony permission or a TelephonyManager, the request gets no operator and
        // false is returned.
        if(Utils.checkTelefonyPermission(context)) {
            TelephonyManager manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            String operatorName = null;

            if (manager != null) {
                operatorName = manager.getNetworkOperatorName();
            }

            // An empty operator name is still set and stored like any other value.
            if (operatorName != null) {
                request.setOperator(operatorName);
                if (!operatorName.equals(PreferenceUtils.getLastOperator(context))) {
                    hasChanged = true;
                    PreferenceUtils.setLastOperator(context, operatorName);
                }
            }
        }

        return hasChanged;
    }

    /**
     * Set locally and in DeviceDataRequest the application version.
     *
     * @param context Application context.
     * @param request Request to which the application version should be added.
     * @return State of application version change.
     */
    public static boolean setVersionInRequest(Context context, DeviceDataRequest request){
        boolean hasChanged = false;

        // Keep this literal in step with LocationReceiver.sendLocation. A new value makes the
        // first call after an update return true.
        request.setVersion("4.2.6");
        if(!"4.2.6".equals(PreferenceUtils.getLastVersion(context))) {
            hasChanged = true;
            PreferenceUtils.setLastVersion(context, "4.2.6");
        }

        return hasChanged;
    }

    /**
     * Set locally and in DeviceDataRequest the date of the last application opening.
     *
     * @param context Application context.
     * @param request Request to which the last application opening date should be added.
     * @return State of change in the last application opening date.
     */
    public static boolean setLastOpenInRequest(Context context, DeviceDataRequest request){
        boolean hasChanged = false;

        long newOpenApp = PreferenceUtils.getNewOpenApp(context);
        request.setLastOpenApp(newOpenApp);
        if(newOpenApp != PreferenceUtils.getLastOpenApp(context)) {
            hasChanged = true;
            PreferenceUtils.setLastOpenApp(context, newOpenApp);
        }

        return hasChanged;
    }

    /**
     * Set locally and in DeviceDataRequest the location and address of the device.
     *
     * @param context Application context.
     * @param TAG Label for log purposes.
     * @param request Request to which the location and address should be added.
     * @return State of change in device location and address.
     */
    public static boolean setLocationInRequest(Context context, String TAG, DeviceDataRequest request){
        // 0.0 in both coordinates marks "no location" for the new and the last stored position.
        // Coordinates are compared exactly, with no distance tolerance.
        boolean hasChanged = false;

        long timestampDeviceData = PreferenceUtils.getTimestampDeviceData(context);
        boolean launchLocationService = LocationUtils.checkIfLaunchLocation(context);

        if(timestampDeviceData != 0){
            Log.d(TAG, "TS DEVICE DATA: " + TimeUtils.getTime(timestampDeviceData));
        }

        double newLatitude = PreferenceUtils.getNewLatitude(context);
        double newLongitude = PreferenceUtils.getNewLongitude(context);
        double lastLatitude = PreferenceUtils.getLastLatitude(context);
        double lastLongitude = PreferenceUtils.getLastLongitude(context);

        // Example: last (0,0) and new (40.4,-3.7) is a first location, so it is broadcast, copied
        // into last and sent, returning true. A second call with the same values finds no
        // difference and resends the last location, returning false.
        if (launchLocationService) {

            // Initial location
            boolean isNullLastLocation = lastLatitude == 0.0 && lastLongitude == 0.0;
            // Both new coordinates must be non-zero, so a new fix with exactly one zero coordinate
            // is not treated as first. It still takes the new-location branch because it differs
            // from (0,0).
            boolean isDiffNewLastLatitude = newLatitude != 0.0 && newLongitude != 0.0;
            boolean firstLocation = isNullLastLocation && isDiffNewLastLatitude;

            // No location available
            boolean isNullNewLocation = newLatitude == 0.0 && newLongitude == 0.0;
            boolean noLocation = isNullLastLocation && isNullNewLocation;

            // Check location change
            boolean isSameLatitude = newLatitude == lastLatitude;
            boolean isSameLongitude = newLongitude == lastLongitude;
            boolean significantDiff =  !(isSameLatitude && isSameLongitude);

            // Significant data only if there is location
            if(!noLocation) {
                if (!significantDiff && !firstLocation) {
                    // Set last location
                    Log.d(TAG, "Location difference is NOT SIGNIFICANT");
                    Log.d(TAG, " ");
                    request.addLastLocationToRequest(context);
                } else {
                    // Set new location
                    if (firstLocation) {
                        Log.d(TAG, "FirstLocation: (" + newLatitude + "," + newLongitude + ")");
                    } else {
                        Log.d(TAG, "LastLocation: (" + lastLatitude + "," + lastLongitude + ")");
                        Log.d(TAG, "NewLocation: (" + newLatitude + "," + newLongitude + ")");
                    }

                    LocationUtils.notifyLocationUpdate(context, LocationUtils.createLocation("newLocation", newLatitude, newLongitude));
                    // Copying new into last makes the next call compare against this position.
                    LocationUtils.saveLastLocation(context, newLatitude, newLongitude,
                            LocationUtils.createAddress(context,
                                    PreferenceUtils.getNewPostalCode(context),
                                    PreferenceUtils.getNewCountry(context),
                                    PreferenceUtils.getNewState(context),
                                    PreferenceUtils.getNewCity(context)));
                    request.addNewLocationToRequest(context);

                    hasChanged = true;
                    Log.d(TAG, "Location difference is SIGNIFICANT");
                    Log.d(TAG, " ");
                }
            } else {
                Log.d(TAG, "Location Service is starting: Waiting for the location");
            }
        } else {
            // Runs once after location is turned off: (0,0) is sent and last is cleared, so later
            // calls skip this branch and return false. A last position with one zero coordinate is
            // not cleared here.
            if(lastLatitude != 0 && lastLongitude != 0){
                Log.d(TAG, "Location is disabled, send device data to examplepush server without location");
                request.addLocationToRequest(0, 0);
                LocationUtils.saveEmptyLastLocation(context);
                hasChanged = true;
            }
        }

        return hasChanged;
    }
    //endregion
    
    public static void showDeviceDataError(String TAG, long period, boolean validAppToken, boolean validDeviceID, boolean validPushID){
        // Only partially or fully invalid combinations log anything. With all three valid, nothing
        // is logged.
        if (validAppToken && validDeviceID && !validPushID) {
            Log.d(TAG, "ERROR IN THE REGISTER: Time to try again " + TimeUtils.getPeriodTime(period) + " -> " + period + " ms");
            Log.d(TAG, " ");
        } else if (validAppToken && !validDeviceID && validPushID) {
            Log.d(TAG, "DEVICEID INVALID: Time to try again " + TimeUtils.getPeriodTime(period) + " -> " + period + " ms");
            Log.d(TAG, " ");
        } else if (validAppToken && !validDeviceID && !validPushID) {
            Log.d(TAG, "DEVICEID AND PUSHID INVALID: Time to try again " + TimeUtils.getPeriodTime(period) + " -> " + period + " ms");
            Log.d(TAG, " ");
        } else if (!validAppToken && validDeviceID && validPushID) {
            Log.d(TAG, "APPTOKEN INVALID: Time to try again " + TimeUtils.getPeriodTime(period) + " -> " + period + " ms");
            Log.d(TAG, " ");
        } else if (!validAppToken && validDeviceID && !validPushID) {
            Log.d(TAG, "APPTOKEN AND PUSHID INVALID: Time to try again " + TimeUtils.getPeriodTime(period) + " -> " + period + " ms");
            Log.d(TAG, " ");
        } else if (!validAppToken && !validDeviceID && validPushID) {
            Log.d(TAG, "APPTOKEN AND DEVICEID INVALID: Time to try again " + TimeUtils.getPeriodTime(period) + " -> " + period + " ms");
            Log.d(TAG, " ");
        } else if (!validAppToken && !validDeviceID && !validPushID) {
            Log.d(TAG, "APPTOKEN, DEVICEID AND PUSHID INVALID: Time to try again " + TimeUtils.getPeriodTime(period) + " -> " + period + " ms");
            Log.d(TAG, " ");
        }
    }
}
