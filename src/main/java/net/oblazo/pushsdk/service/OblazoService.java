package net.oblazo.pushsdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.oblazo.pushsdk.Oblazo;
import net.oblazo.pushsdk.api.OblazoAPIClient;
import net.oblazo.pushsdk.api.callbacks.CheckDisabledCallback;
import net.oblazo.pushsdk.api.callbacks.ConfigurationCallback;
import net.oblazo.pushsdk.api.callbacks.DeviceDataCallback;
import net.oblazo.pushsdk.api.callbacks.ExternalAppsCallback;
import net.oblazo.pushsdk.api.request.CheckDisabledRequest;
import net.oblazo.pushsdk.api.request.DeviceDataRequest;
import net.oblazo.pushsdk.api.request.ExternalAppsRequest;
import net.oblazo.pushsdk.api.request.RemoteConfigurationRequest;
import net.oblazo.pushsdk.utils.PreferenceUtils;
import net.oblazo.pushsdk.utils.Utils;

/**
 * Oblazo Service.
 * Handles the push registration, manages device data, configuration, external apps.
 * In case of failure of the device data call, it will schedule a new alarm to repeat the call.
 */
public class OblazoService extends Service {

    private static final String TAG = "oblazoService";
    Context context;
    Handler handler;
    long lastCallTime;
    boolean dataChanged;
    //request Objects
    DeviceDataRequest deviceDataRequest;
    /**
     * These are the action and extra names of the broadcast in notifyLocationUpdate. A receiver
     * must use exactly these strings.
     */
    public final String OBLAZO_TIMESTAMP_LOCATION_ACTIVE = "oblazo_timestamp_Location";
    public final String OBLAZO_LOCATION_LATITUDE = "oblazo_location_latitude";
    public final String OBLAZO_LOCATION_LONGITUDE = "oblazo_location_longitude";
    public final String OBLAZO_ACTION_UPDATE_LOCATION = "net.oblazo.LOCATION_UPDATED";

    /**
     * Fixed constants
     */
    static final long MINUTE_MS = 1000 * 60;
    static final long DAY_MS = MINUTE_MS * 60 * 24;
    static final long ONE_HOUR_MS = 1000 * 60 * 60;

    static final long RETRY_DELAY_MS = 1000 * 3;
    static final long ONE_SECOND_MS = 1000;
    private static final String OS_NAME = "Android";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is also where context and handler are set. Every later method reads context, so
        // this must run before onStartCommand.
        startLocationService();

        Log.d(TAG, " ");
        Log.d(TAG, "******************************************** OBLAZO SERVICE ******************************************************");
        Log.d(TAG, "Starting oblazoService...");
        Log.d(TAG, " ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, " ");
        Log.d(TAG, "----------------- Launching oblazoService-------------------------");
        Log.d(TAG, "----------------------------------------------------------------------");
        Log.d(TAG, " ");

        // The work runs off the main thread: the address lookup in setAddressInRequest may wait
        // up to 30 seconds.
        new Thread(new Runnable() {
            public void run() {
                startService();
            }
        }).start();
        // The intent is not read, so a null intent on a system restart does not change what this
        // method does.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, " ");
        Log.d(TAG, "-----------------Stop oblazoService-------------------------");
        Log.d(TAG, "----------------------------------------------------------------");
        Log.d(TAG, " ");
        super.onDestroy();
    }

    private void startLocationService() {
        context = getApplicationContext();
        handler = new Handler();
        boolean launch_location = Utils.checkIfLaunchLocation(context);
        if (launch_location) {
            context.startService(new Intent(context, LocationService.class));
        } else {
            {
                Utils.showLocationError(context, TAG);
            }
        }
    }


    /**
     * Send device data and if this call is success, start the daily services.
     * If the call is no success, schedule a new launch of DEVICE DATA with a doubled delay (starting at 3000ms).
     * If time to alarm = 0, the CONFIGURATION call is launched first.
     */
    public void startService () {
        // A stored period of 0 sends this run only to the configuration call. In that branch no
        // alarm is scheduled and stopSelf is not called.
        long timeToAlarm = PreferenceUtils.getTimeToAlarm(context);
        long timeToRetry = RETRY_DELAY_MS;
        // A stored delay of 0 falls back to 3,000 ms.
        long timeToDeviceDataFail = PreferenceUtils.getTimestampDeviceDataFail(context);
        if (timeToDeviceDataFail != 0) {
            timeToRetry = timeToDeviceDataFail;
        }

        if (timeToAlarm == 0) {
            Log.d(TAG, " ");
            Log.d(TAG, "-----------REGISTER SERVICE OF CONFIGURATION -------------");
            //Get current TimeStamp
            long currentTimeStamp = System.currentTimeMillis();
            Date currentDate = new Date(currentTimeStamp);
            Log.d(TAG, "TS CONFIGURATION: "+currentDate.toString());
            Log.d(TAG, "Launching CONFIGURATION...");
            Log.d(TAG, " ");
            launchConfiguration();
        } else {
            // SEND DEVICE DATA first and schedule ALARM CALL
            boolean responseDeviceData = sendDeviceData(timeToRetry);
            // Read after sendDeviceData returns. The device data response arrives asynchronously,
            // so this flag reflects what is stored at this moment and not the outcome of the
            // request just started.
            final boolean isRegister = PreferenceUtils.getDeviceRegistered(context);
            if (responseDeviceData && isRegister){
                //We start services
                launchDailyServices();

                //Schedule the next alarm
                scheduleAlarm(timeToAlarm);

                //Reset the retry delay
                PreferenceUtils.updateTimestampDeviceDataFail(context, RETRY_DELAY_MS);
            } else {
                if (isRegister) {
                    Log.d(TAG, "DEVICE DATA FAIL: Time to try again " + getPeriodTime(timeToRetry) + " -> " + timeToRetry + " ms");
                    Log.d(TAG, " ");
                }

                // The retry alarm uses the current delay, and the doubled value is stored for the
                // next failure. Starting at 3,000 ms this gives 3,000, 6,000, 12,000 and so on,
                // with 3,072,000 ms (about 51 min) on the eleventh attempt.
                scheduleAlarm(timeToRetry);

                //Compute the new launch time
                long timeForNextCall = nextRetryDelay(timeToRetry);

                //Update times
                PreferenceUtils.updateTimestampDeviceDataFail(context, timeForNextCall);
            }
            // The service stops right after scheduling. The alarm task holds the application
            // context, so it can still set the alarm after the service is gone.
            stopSelf();
        }
    }


    /**
     * Compute time for next call to device data, incrementing exponentially de time before new call.
     * @param timeToRetry; Time used for last call.
     * @return timeForNextCall; Computed time for the next call.
     */
    private long nextRetryDelay(long timeToRetry) {
        // Doubling stops at one day, so the delay never reaches weeks or wraps around.
        return Math.min(timeToRetry * 2, DAY_MS);
    }

    /**
     * Schedule an alarm to call oblazoService.
     * From android SDK 23 the alarm is allowed to fire while the device is idle.
     */
    private void scheduleAlarm (long time) {
        AlarmParams params = new AlarmParams(context, time);
        AlarmTask scheduleTask = new AlarmTask();
        scheduleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * AlarmParams class create an object for pass context and delay time between params
     */
    private static class AlarmParams {
        Context context;
        long delayMs;
        AlarmParams(Context context, long delayMs) {
            this.context = context;
            this.delayMs = delayMs;
        }
    }

    /**
     * AlarmTask class is created for execute method scheduleAlarm in background
     */
    static class AlarmTask extends AsyncTask<AlarmParams, Void, Void> {
        long delayMs;
        @Override
        protected Void doInBackground(AlarmParams... params) {

            Context context = params[0].context;
            delayMs = params[0].delayMs;

            Intent i = new Intent(context, OblazoService.class);
            // The same component intent and request code 0 always give the same PendingIntent.
            // AlarmManager replaces any alarm already set for it, so only the latest scheduled
            // time is kept.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // If the alarm service is unavailable, no alarm is set, and the service is not
            // restarted by this path.
            if (alarmManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // RTC_WAKEUP takes wall-clock time, so changing the device clock moves the
                    // trigger. From API 23, setAndAllowWhileIdle lets the alarm fire in Doze.
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pendingIntent);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A fresh instance is created only for formatting. getPeriodTime reads no instance
            // fields.
            OblazoService service = new OblazoService();
            Log.d(TAG, "OBLAZO SERVICE ALARM: "+service.getPeriodTime(delayMs) + " -> " + delayMs + " ms");
            Log.d(TAG, " ");
            super.onPostExecute(aVoid);
        }
    }

    /**
     * TokenTask class is created for execute method getPushToken in background
     */
    static class TokenTask extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... params) {
            try {
                FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
                // This is a blocking network call, hence the background task. On IOException the
                // stored push ID is left as it was.
                String token = instanceID.getToken(PreferenceUtils.getSenderID(params[0]), "FCM");
                PreferenceUtils.setPushID(params[0], token);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Method that send the device data.
     * If push ID is empty execute new TokenTask.
     * Prepare the DeviceDataRequest object for oblazoService
     * @param timeToRetry
     * @return
     */
    private boolean sendDeviceData(long timeToRetry) {

        String appToken = PreferenceUtils.getAppToken(context);
        String deviceID;
        deviceID = PreferenceUtils.getDeviceID(context);
        String pushID = PreferenceUtils.getPushID(context);
        // The token request runs in the background, so this run still uses the null pushID read
        // above. A token it stores is picked up on a later run.
        if (pushID == null){
            Log.d(TAG, "ERROR IN THE REGISTER: Time to try again " + this.getPeriodTime(timeToRetry) + " -> " + timeToRetry + " ms");
            Log.d(TAG, " ");

            //get new Token
            TokenTask tokenTask = new TokenTask();
            tokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        }
        // Missing identifiers count as a failed call. The caller then schedules a retry with the
        // backoff delay.
        if (!Utils.isset(appToken) || !Utils.isset(deviceID) || !Utils.isset(pushID)) {
            return false;
        } else {

            // Each setter below compares its value with the stored "last" value, stores the new
            // one at once and sets dataChanged. The stored values change before the request is
            // sent, so the next run compares against them whatever the outcome of this send.
            dataChanged = false;
            deviceDataRequest = new DeviceDataRequest();
            deviceDataRequest.setAppToken(appToken);

            setDeviceIDInRequest(deviceID);

            setPushIDInRequest(pushID);

            //operator
            setOperatorInRequest();

            //version
            setVersionInRequest();

            deviceDataRequest.setOSName(OS_NAME);
            deviceDataRequest.setOSVersion(Build.VERSION.RELEASE);
            deviceDataRequest.setDeviceBrand(Build.BRAND);
            deviceDataRequest.setDeviceModel(Build.MODEL);

            //check if we need to save & send new last open app
            setLastOpenInRequest();

            setLocationInRequest();

            // The request is sent only when at least one field differs from its stored value.
            // Otherwise nothing goes to the server, but true is still returned.
            if (dataChanged) {
                if (!PreferenceUtils.getDeviceRegistered(context)) {
                    Log.d(TAG, "Starting process to register device...");
                    Log.d(TAG, " ");
                } else {
                    Log.d(TAG, "Launching Device Data...");
                    Log.d(TAG, " ");
                }
                OblazoAPIClient oblazoAPIClient = new OblazoAPIClient(context);
                oblazoAPIClient.sendDeviceData(deviceDataRequest, new DeviceDataCallback(context));
            } else {
                Log.d(TAG, "Is not necessary launch DEVICE DATA");
                Log.d(TAG, " ");
            }
            // Returns true whether or not a request was sent. The send is asynchronous, so true
            // means only that the required identifiers were present.
            return true;

        }
    }

    /***************************************************************************************************************************************
     **************************************************************************************************************************************
     *************************************************** R E Q U E S T   D A T A **********************************************************
     **************************************************************************************************************************************
     ***************************************************************************************************************************************/


    /**
     * Method for set deviceID in device data request. And save the new Device ID
     * @param deviceID
     */
    public void setDeviceIDInRequest(String deviceID) {
        deviceDataRequest.setDeviceID(deviceID);
        if (!deviceID.equals(PreferenceUtils.getLastDeviceID(context))) {
            this.dataChanged = true;
            PreferenceUtils.setLastDeviceID(context, deviceID);
        }
    }

    /**
     * Method for set pushID in device data request. And save the new push ID.
     * @param pushID
     */
    public void setPushIDInRequest(String pushID) {
        // The push ID is read again from preferences. In sendDeviceData it is the same stored
        // value that was passed in as pushID.
        deviceDataRequest.setPushID(PreferenceUtils.getPushID(context));
        if (!pushID.equals(PreferenceUtils.getLastPushID(context))) {
            // if pushID is not last pushID we mark the data as changed
            // so the device data with the new pushID is sent
            dataChanged = true;
            PreferenceUtils.setLastPushID(context,pushID);
        }
    }

    /**
     * Method for set new operator in device data request. And send this if it is new operator
     */
    public void setOperatorInRequest() {
        // Without telephony permission the operator is neither sent nor compared.
        if (Utils.checkTelefonyPermission(context)) {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            String carrierName = null;
            if (telephonyManager != null) {
                carrierName = telephonyManager.getNetworkOperatorName();
            }
            if (carrierName != null) {
                deviceDataRequest.setOperator(carrierName);
                if (!carrierName.equals(PreferenceUtils.getLastOperator(context))) {
                    PreferenceUtils.setLastOperator(context, carrierName);
                    dataChanged = true;
                }
            }
        }
    }

    /**
     * Method for set new version of SDK in device data request.
     * It will send the version of SDK if this change.
     */
    public void setVersionInRequest() {
        deviceDataRequest.setVersion(Oblazo.OBLAZO_SDK_VERSION);
        if (! Oblazo.OBLAZO_SDK_VERSION.equals(PreferenceUtils.getLastVersion(context))) {
            PreferenceUtils.setLastVersion(context, Oblazo.OBLAZO_SDK_VERSION);
            dataChanged = true;
        }
    }

    /**
     * Method add last open in deviceDataRequest
     * will set lastOpenApp in device data request
     */
    public void setLastOpenInRequest() {
        long newOpenApp = PreferenceUtils.getNewOpenApp(context);
        deviceDataRequest.setLastOpenApp(newOpenApp);
        if ( newOpenApp != PreferenceUtils.getLastOpenApp(context)) {
            PreferenceUtils.setLastOpenApp(context, newOpenApp);
            dataChanged = true;
        }

    }

    /**
     * CHECK LOCATION:
     * Check every time a location call to preferences and add it in device data request.
     * New location and last location are read from the preferences.

     * 1.- This method check if location is active in device. If is NO active we save and SEND (0.0 , 0.0)
     *     to oblazo server but only for one time.
     * 2.- If is active and (0.0, 0.0) is the new location, we put the last location if exits and check if the diference in time is
     *     only for a hour.
     *     We send the same location if was saved and only have a difference of one hour from last device data.
     *     In other case, we send (0.0 , 0.0), warning to server.
     * 3.- If is active and has a new location, we generate a new location with new and save location
     *     for compare with last location saved event. If difference is great of 100 meters, will be saved
     *     this location and a broadcast is sent to indicate it.
     */
    public void setLocationInRequest()  {
        long timestampDeviceData = PreferenceUtils.getTimestampDeviceData(context);

        boolean isLocationActive = Utils.checkIfLaunchLocation(context);

        if (timestampDeviceData != 0) {
            Date timestampDate = new Date(timestampDeviceData);
            Log.d(TAG, "TS Device Data: " + timestampDate.toString());
        }

        double latitudeNew = PreferenceUtils.getNewLatitude(context);
        double longitudeNew = PreferenceUtils.getNewLongitude(context);
        double latitudeLast = PreferenceUtils.getLastLatitude(context);
        double longitudeLast = PreferenceUtils.getLastLongitude(context);

        Location newLocation = Utils.createLocation("newLocation", latitudeNew, longitudeNew);

        if (isLocationActive) {
            // Only (0.0, 0.0) counts as "no fix". A coordinate with just one zero part is treated
            // as a real location.
            if (latitudeNew == 0.0 && longitudeNew == 0.0) {
                // Check timestamp is > than 1 hour to not sending (0,0)to oblazo server
                if (timestampDeviceData != 0 && !Utils.checkTimeDiference(timestampDeviceData, ONE_HOUR_MS)) {
                    // We have last location saved & send it
                 if (latitudeLast != 0.0 && longitudeLast != 0.0) {
                        // The last location is sent once, then cleared to (0.0, 0.0). A later run
                        // without a fix takes the other branch instead of resending it.
                        Log.d(TAG, "Send Last location, locationManager is working....");

                        newLocation.setLatitude(latitudeLast);
                        newLocation.setLongitude(longitudeLast);
                        deviceDataRequest.addLocationToRequest(latitudeLast, longitudeLast);
                        setAddressInRequest(newLocation);
                        this.dataChanged = true;
                        // we reset the last location
                        Utils.saveLastLocation(context, 0.0, 0.0);
                }
             } else {
                    //if status of location before has a valid location, we are send (0,0)
                    if (latitudeLast != 0.0 && longitudeLast != 0.0) {
                        // (0.0, 0.0) is sent only if a nonzero last location was stored.
                        // dataChanged is set in either case, so a request goes out even when no
                        // location was added.
                        deviceDataRequest.addLocationToRequest(0.0, 0.0);
                        Utils.saveLastLocation(context, 0.0, 0.0);
                    }
                    this.dataChanged = true;
                }

            } else {
                // We need to record the new location and compare with last location

                Log.d(TAG, "LastLocation: " + "(" + latitudeLast + "," + longitudeLast + ")");
                Log.d(TAG, "NewLocation: " + "(" + latitudeNew + "," + longitudeNew + ")");

                //create last location
                Location lastLocation = Utils.createLocation("lastLocation", latitudeLast, longitudeLast);

                // The distance is in meters. With no stored last location, lastLocation is (0.0,
                // 0.0), so any real fix far from that point counts as significant.
                float difference = newLocation.distanceTo(lastLocation);
                // check if distances is greater than 100m
                if ( difference >=  100.0f) {
                    // Save new location as last location, because is significant difference
                    Utils.saveLastLocation(context, newLocation.getLatitude(), newLocation.getLongitude());
                    notifyLocationUpdate(newLocation);
                    Log.d(TAG, "Location difference is SIGNIFICANT");
                    Log.d(TAG, " ");
                    this.dataChanged = true;
                } else {
                    newLocation = lastLocation;
                    Log.d(TAG, "Location difference is NOT SIGNIFICANT");
                    Log.d(TAG, " ");
                }
                // send the new location to oblazo server
                deviceDataRequest.addLocationToRequest(latitudeNew, longitudeNew);
                // The request carries the new coordinates. When the move was under 100 m, the
                // address is looked up from the last location, and dataChanged is left unchanged.
                setAddressInRequest(newLocation);
            }
        } else {
            //If the location is OFF we check previous values to
            //if we have saved a valid location the location is disabled

            if (latitudeNew != 0.0 && longitudeNew != 0.0) {
                // With location off, the stored new location is cleared. (0.0, 0.0) is sent only
                // while a nonzero last location is stored, so the server is told once.
                Log.d(TAG, "App is closed, disabling location... ");
                Utils.saveNewLocation(context, 0.0, 0.0);
            }
            if (latitudeLast != 0.0 && longitudeLast != 0.0) {
                Log.d(TAG, "Location is disabled, send to oblazo server");
                deviceDataRequest.addLocationToRequest(0.0, 0.0);
                Utils.saveLastLocation(context, 0.0, 0.0);
                this.dataChanged = true;
            }
        }
    }

    /**
     * Set address in device data request.
     * Method that will execute AddressTask and wait up to 30 seconds for the result,
     * logging an InterruptedException, ExecutionException or TimeoutException.
     * @param location
     */
    public void setAddressInRequest(Location location) {
        LocationParams params = new LocationParams(context, location);
        AddressTask addressTask = new AddressTask();
        addressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        try {
            // The calling thread waits up to 30 s. On timeout, interruption or a failed lookup,
            // the address fields stay unset and the request goes ahead without them.
            Address address = addressTask.get(30, TimeUnit.SECONDS);
            if (address != null) {
                Log.d(TAG, "Setting Address in device data request..");
                deviceDataRequest.setPostalCode(address.getPostalCode());
                deviceDataRequest.setCountry(address.getCountryName());
                deviceDataRequest.setState(address.getSubAdminArea());
                deviceDataRequest.setCity(address.getLocality());
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "INTERRUPTED_EXCEPTION getting location address");
        } catch (ExecutionException e) {
            Log.d(TAG, "EXECUTION_EXCEPTION getting location address");
        } catch (TimeoutException e) {
            Log.d(TAG, "TIMEOUT_EXCEPTION getting location address");
        }

    }

    /**
     * LocationParams class create an object for pass context and location params between methods
     */
    private static class LocationParams {
        Context context;
        Location location;
        LocationParams(Context context, Location location) {
            this.context = context;
            this.location = location;
        }
    }

    /**
     * AddressTask class is created for execute and return the address details,
     * getting address from location.
     */
    static class AddressTask extends AsyncTask<LocationParams, Void, Address> {
        @Override
        protected Address doInBackground(LocationParams... params) {
            Context context = params[0].context;
            Location location = params[0].location;

            Log.d(TAG, "Getting location address...");

            return Utils.getAddressFromLocation(context, location);
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
        }
    }

    /***************************************************************************************************************************************
     **************************************************************************************************************************************
     ************************************************** C O N T R O L    D A I L Y   S E R V I C E S *********************************
     **************************************************************************************************************************************
     **************************************************************************************************************************************/

    /**
     * Launch daily services in time between START PERIOD and END PERIOD in the night.
     * For the rest of the day, will launch each service in the day period.
     */
    private void launchDailyServices() {

        // This must be set before shouldLaunchCall and countNightCalls, which both measure the
        // night period from it.
        lastCallTime = System.currentTimeMillis();
        Log.d(TAG, "CURRENT HOUR: "+printTimeWithoutDate(lastCallTime)+ " -> " + String.valueOf(lastCallTime) + " ms");
        Log.d(TAG, " ");


        //CONFIGURATION
        long tsConfiguration = PreferenceUtils.getTimestampConfiguration(context);
        // The same timestamp is passed twice: once as the last call time and once for logging.
        if (shouldLaunchCall(tsConfiguration, DAY_MS, "CONFIGURATION", tsConfiguration)) {
            launchConfiguration();
        }

        //Launch EXTERNAL APPS
        long tsExternalApps = PreferenceUtils.getTimestampExternalApps(context);
        // This is unboxed in the condition, so a null from preferences would throw a
        // NullPointerException.
        Boolean isExternalApps = PreferenceUtils.getExternalApps(context);
        if (isExternalApps && shouldLaunchCall(tsExternalApps, DAY_MS, "EXTERNAL APPS", tsExternalApps)) {
            launchExternalApps();
        } else {
            if (!isExternalApps) {
                Log.d(TAG, "External Apps disabled");
                Log.d(TAG, " ");
            }
        }
    }

    /***************************************************************************************************************************************
     **************************************************************************************************************************************
     **************************************************************************************************************************************
     **************************************************************************************************************************************/

    /**
     * Method to evaluate if the service call should be run.
     *
     * Depending on the current time, we should schedule calls in different way.
     *
     * 1-- First launch of the service. With TS = 0
     *      Will launch if TS = 0.
     *
     * 2 -- The current call is in the night period (before 06:00).
     *      If the last call was also in the night period, the service is launched if the last call
     *      happened more than the update period ago. Otherwise it is launched randomly.
     *
     * 3.-- The daytime calls should be launched if last call
     *      happened more than the update period ago.
     *
     * @param lastTimestamp indicating the time of last call to a service.
     * @param timeForUpdate is the period of time for update the service.
     * @param name prints name od the services.
     * @param ts timestamp of last call.
     * @return true if the service should be called. False in any other case.
     */
    private boolean shouldLaunchCall(long lastTimestamp, long timeForUpdate, String name, long ts) {
        // The night branch is chosen from lastCallTime, the time of this run, and not from
        // lastTimestamp. lastCallTime must therefore be set before this is called. While it is
        // still 0, timeUntilNightEnd returns 0 and the daytime rule applies.
        if (lastTimestamp == 0) {
            Log.d(TAG, "-----------REGISTER SERVICE OF "+name+"-------------");
            //Get current TimeStamp
            long currentTimeStamp = System.currentTimeMillis();
            Date currentDate = new Date(currentTimeStamp);
            Log.d(TAG, "TS "+name+": "+currentDate.toString());
            Log.d(TAG, "Launching "+name+"...");
            Log.d(TAG, " ");

            return true;

        } else if (timeUntilNightEnd(lastCallTime) != 0) {
            //CASE: 2

            Log.d(TAG, "-----------------------LAUNCH NIGHT SERVICES------------------");
            Log.d(TAG, "Last call "+name+" was realized: " + getTime(lastTimestamp));

             if (isLastCallInNightPeriod(lastTimestamp)) {

                if (Utils.checkTimeDiference(lastTimestamp, timeForUpdate)) {
                    Log.d(TAG, "-----------DIARY UPDATE SERVICE OF "+name+"-------------");
                    if (ts != 0) {
                        Date timeDate = new Date(ts);
                        Log.d(TAG, "TS "+name+": "+timeDate.toString());
                    }
                    Log.d(TAG, "Launching "+name+"...");
                    Log.d(TAG, " ");
                    return true;
                }
                Log.d(TAG, name+" were updated by NightServices at " + getTime(lastTimestamp));
                Log.d(TAG, "Not necessary to launch the "+name+" call");
                Log.d(TAG, " ");
                return false;

            }  else {
                //Call is in the night. We check if is the right call to launch
                 if (checkServiceCall(name)) {
                     Log.d(TAG, "-----------UPDATE SERVICE OF "+name+"-------------");
                     if (ts != 0) {
                         Date timeDate = new Date(ts);
                         Log.d(TAG, "TS "+name+": "+timeDate.toString());
                     }
                    Log.d(TAG, "Launching "+name+"...");
                    Log.d(TAG, " ");
                    return true;
                } else {
                    Log.d(TAG, "This call is not selected to make the Update of "+name);
                    Log.d(TAG, " ");
                    return false;
                }
            }
        } else {
            //CASE: 3
            if (Utils.checkTimeDiference(lastTimestamp, timeForUpdate)) {
                Log.d(TAG, "-----------DIARY UPDATE SERVICE OF "+name+"-------------");
                if (ts != 0) {
                    Date timeDate = new Date(ts);
                    Log.d(TAG, "TS "+name+": "+timeDate.toString());
                }
                Log.d(TAG, "Launching "+name+"...");
                Log.d(TAG, " ");
                return true;
            }
            Log.d(TAG, "Last call to " + name + " is " + getTime(lastTimestamp));
            Log.d(TAG, "Not necessary to launch the "+name+" call");
            Log.d(TAG, " ");
            return false;
        }

    }

    /**
     * Returns the remaining time
     * @param lastCallTime Time of last call.
     * @return TimeUntilFinishTime.
     * Tiempo de finalizacion del Periodo de Night Services.
     */
    private long timeUntilNightEnd(long lastCallTime) {
        // Returns the milliseconds from lastCallTime to 05:59:59 of the same day, or 0 from 06:00
        // on and when lastCallTime is 0. For example, at 03:20:10 the hours are 2, so 2*3,600,000
        // + 39*60,000 + 49*1,000 = 9,589,000 ms. At exactly 05:59:59 the result is also 0, so that
        // second follows the daytime rules.
        long timeUntilFinishTime = 0;

        if (lastCallTime != 0) {
            Date lastCallDate = new Date(lastCallTime);
            Calendar cal = Calendar.getInstance();
            cal.setTime(lastCallDate);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minutes = cal.get(Calendar.MINUTE);
            int seconds = cal.get(Calendar.SECOND);

            //Hour fixed
            int endHour = 5;
            // hours to finish
            long hours = endHour - hour;
            if (hours < 0) {
                return 0;
            }
            timeUntilFinishTime = hours * ONE_HOUR_MS + (59 - minutes) * MINUTE_MS + (59 - seconds) * ONE_SECOND_MS;
        }
        //return the remaining time for end the Night
        return timeUntilFinishTime;
    }

    /**
     * Method that check if last call was between midnight and 06:00
     * @param lastTimestamp
     * @return
     */

    public boolean isLastCallInNightPeriod(long lastTimestamp) {
        // Hours 0 to 5 in the device's default time zone count as night.
        if ( lastTimestamp != 0) {
            Date lastCall = new Date(lastTimestamp);
            Calendar cal = Calendar.getInstance();
            cal.setTime(lastCall);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if ( hour < 6 && hour >= 0) {
                Log.d(TAG ,"Is Last Call In Night Period? YES");
                return true;
            } else {
                Log.d(TAG ,"Is Last Call In Night Period? NO");
                return false;
            }
        }
        return false;
    }

    /**
     * Checks the call with the CONDITIONS providing RAMDOM from the current time stamp.
     *
     * 1.- Calculate number of call until the night periods end.
     * 2.- If is last call (n == 0) we launch the service.
     * 3.- Select the random number for launching the service depending on remaining calls.
     * 4.- Launch the service only if the random number is zero.
     *
     * @param name
     */
    private boolean checkServiceCall(String name) {

        Log.d(TAG, " ");
        Log.d(TAG, "+++++++++++++++++CHECK SERVICE "+name+"++++++++++++++++++++++");


        //Calculate number of calls left up to end of the night.
        int n = countNightCalls();


        //We put condition for the last call of the night
        if (isNoCalls(n)) {
            Log.d(TAG, "Last call in the night service.");
            return true;
        }

        //if is no the last call, random selection is made indicating how many calls are left
        int randomR = randomCallIndex(n);

        //We put the conditions.
        //Only launch call if is zero number with this condition
        return isZeroCalls(randomR);

    }

    /**
     * Count numbers of night calls
     * @return
     */
    private int countNightCalls() {
        //FINAL TIME of the night period (05:59:59).
        long finalTime = 21599000L;

        // 21,599,000 ms is 5*3,600,000 + 59*60,000 + 59*1,000, that is 05:59:59. It is used here
        // only for the log.
        Log.d(TAG, "FinalTime(" + getTimeWithoutDate(finalTime) + ") = " + finalTime + " ms");

        //Calculate the remaining time to finish Night services and total time of oblazoService
        long timeUntilNightEnd = timeUntilNightEnd(lastCallTime);
        // The division is done on longs and truncates before Math.ceil sees it, so the result
        // counts whole alarm periods left in the night. For example, 9,589,000 ms left with a
        // 3,600,000 ms period gives 2, and anything under one period gives 0. A stored period of 0
        // would throw ArithmeticException here.
        long timeToAlarm = PreferenceUtils.getTimeToAlarm(context);
        Log.d(TAG, "Time to finish the Night services: " + getPeriodTime(timeUntilNightEnd) + " -> " + timeUntilNightEnd + "ms");
        Log.d(TAG, "Period of oblazo Service: " + getPeriodTime(timeToAlarm) + " -> " + timeToAlarm + " ms");


        // Here we calculate the number of remaining calls until the end of night services.
        return (int) Math.ceil(timeUntilNightEnd / timeToAlarm);
    }

    /**
     * Method that returns if number of calls is zero
     * @param n
     * @return
     */
    private boolean isNoCalls (int n) {
        // When no full period is left before the night ends, the call is launched without a random
        // draw.
        return n == 0;
    }

    /**
     * Computes and returns a number between 0 and N, where N is selected time.
     * @param n
     * @return
     */
    private int randomCallIndex(int n) {
        Random random = new Random();
        // nextInt(n + 1) returns 0..n inclusive, so each night run launches with chance 1/(n+1).
        // For example, n = 2 gives 1 in 3.
        int randomR = random.nextInt(n+1);
        Log.d(TAG, "Number of calls: " + n);
        Log.d(TAG, "RANDOM: " + randomR);
        return randomR;
    }

    /**
     * Check if random number is zero
     * @param n
     * @return
     */
    private boolean isZeroCalls (int n) {
        return n == 0;
    }


    /**
     * Method to return a complet account date in this format:
     *  "dd/MM/yyyy  kk:mm:ss ";
     * @param time
     * @return
     */


    public String getTime(long time) {
        String completeDate;
        if (time != 0) {
            completeDate = android.text.format.DateFormat.format("dd/MM/yyyy  kk:mm:ss ", new java.util.Date(time)).toString();
        } else {
            completeDate = "No time";
        }
        return completeDate;
    }

    /**
     * Return the MsToString without date
     * @param mseconds
     * @return
     */
    public String getTimeWithoutDate(long mseconds) {

        String hms;
        if (mseconds != 0) {
            // The input is treated as a duration, not a time of day, and the parts are not
            // zero-padded. 21,599,000 gives "5:59:59" and 3,000 gives "0:0:3".
            long hours = TimeUnit.MILLISECONDS.toHours(mseconds);
            mseconds -= TimeUnit.HOURS.toMillis(hours);

            long minutes = TimeUnit.MILLISECONDS.toMinutes(mseconds);
            mseconds -= TimeUnit.MINUTES.toMillis(minutes);

            long seconds = TimeUnit.MILLISECONDS.toSeconds(mseconds);

            hms = "" + hours + ":" + minutes + ":" + seconds;
        } else {
            hms = "00:00:00";
        }

        return hms;
    }

    /**
     * Return the millis to string with only (hours, minutes and seconds)
     * @param ms
     * @return
     */
    public String printTimeWithoutDate(long ms){
        String hours;
        if (ms != 0 ){
            // The input here is a timestamp, formatted in local time, unlike getTimeWithoutDate.
            hours = android.text.format.DateFormat.format("kk:mm:ss", new java.util.Date(ms)).toString();
        } else {
            hours = "00:00:00";
        }
        return hours;
    }

    /***
     * Method that returns the millis seconds in format "h h min min s s".
     *
     * @param mseconds
     * @return
     */
    public String getPeriodTime(long mseconds) {

        String hms;
        if (mseconds != 0) {
            long hours = TimeUnit.MILLISECONDS.toHours(mseconds);
            mseconds -= TimeUnit.HOURS.toMillis(hours);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(mseconds);
            mseconds -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(mseconds);

            // Hours do not wrap at 24. 86,400,000 ms gives "24 h 0 min 0 s".
            hms = hours + " h " + minutes + " min " + seconds + " s";
        } else {
            hms = " 0 h 0 min 0 s";
        }
        return hms;
    }


    /***************************************************************************************************************************************
     **************************************************************************************************************************************
     ************************************************** R E Q U E S T   S E R V I C E S ***************************************************
     **************************************************************************************************************************************
     **************************************************************************************************************************************/

    /**
     *  LAUNCH CHECK DISABLED DATA
     *  This call asks the server whether the device is disabled.
     */
    public void launchCheckDisable() {
        long timestampCheckDisabled = PreferenceUtils.getTimestampCheckDisabled(context);

        if (timestampCheckDisabled != 0) {
            Date timestampDate = new Date(timestampCheckDisabled);
            Log.d(TAG, "TS Check Disabled: " + timestampDate.toString());
        }

        if (shouldLaunchCall(timestampCheckDisabled, DAY_MS, "CHECK DISABLED", timestampCheckDisabled)) {
            Log.d(TAG, "Launching Check Disabled");
            CheckDisabledRequest checkDisabledRequest = new CheckDisabledRequest();
            checkDisabledRequest.setAppToken(PreferenceUtils.getAppToken(context));
            checkDisabledRequest.setDeviceID(PreferenceUtils.getDeviceID(context));
            OblazoAPIClient oblazoAPIClient = new OblazoAPIClient(context);
            oblazoAPIClient.checkDisabled(checkDisabledRequest, new CheckDisabledCallback(context, null));
        }
    }

    /**
     * LAUNCH EXTERNAL APPS CALL
     * Get the external apps configuration for the app token.
     */
    public void launchExternalApps() {
        ExternalAppsRequest externalAppsRequest = new ExternalAppsRequest(PreferenceUtils.getAppToken(context));
        OblazoAPIClient oblazoAPIClient = new OblazoAPIClient(context);
        oblazoAPIClient.getExternalApps(externalAppsRequest, new ExternalAppsCallback(context));
    }

    /**
     * LAUNCH CONFIGURATION CALL
     * Get remote configuration for the app token.
     */
    public void launchConfiguration() {
        RemoteConfigurationRequest remoteConfigurationRequest = new RemoteConfigurationRequest(PreferenceUtils.getAppToken(context));
        OblazoAPIClient oblazoAPIClient = new OblazoAPIClient(context);
        oblazoAPIClient.getRemoteConfiguration(remoteConfigurationRequest, new ConfigurationCallback(context, this));
    }

    /**
     * Method broadcast the new location data after significant difference from the last location.
     * @param newLocation
     */
    public void notifyLocationUpdate(Location newLocation) {

        Intent intent = new Intent();
        intent.setAction(OBLAZO_ACTION_UPDATE_LOCATION);
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(OBLAZO_LOCATION_LATITUDE, newLocation.getLatitude());
        intent.putExtra(OBLAZO_LOCATION_LONGITUDE, newLocation.getLongitude());
        intent.putExtra(OBLAZO_TIMESTAMP_LOCATION_ACTIVE, System.currentTimeMillis());

        context.sendBroadcast(intent);
    }


    /**
     * Method to calculate a random time between 00:00:00 and 05:59:59.
     *
     * @return
     */
    public long randomHour() {
        // The result lies between 0 and 21,599,000 ms, that is 05:59:59.
        int randomHour = getRandom(5, 0);
        int randomMinute = getRandom(59, 0);
        int randomSecond = getRandom(59, 0);

        //Convert all to millis seconds;
        long millis = randomHour * ONE_HOUR_MS + randomMinute * MINUTE_MS + randomSecond * ONE_SECOND_MS;

        return millis;
    }


    /**
     * Return random between a range
     *
     * @param max
     * @param min
     * @return
     */
    public int getRandom(int max, int min) {
        Random random = new Random();
        // Both ends of the range are included. max equal to min returns min, and max below min
        // makes nextInt throw IllegalArgumentException.
        int randomNum = random.nextInt((max - min) + 1) + min;
        return randomNum;
    }


}
