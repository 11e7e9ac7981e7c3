package net.oblazo.pushsdk.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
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
import net.oblazo.pushsdk.notification.Channel;
import net.oblazo.pushsdk.utils.PreferenceUtils;
import net.oblazo.pushsdk.utils.Utils;

/**
 * Class-wide minimum of Lollipop, but onStartJob needs O and initialize checks for O again before
 * creating the channel, so each of those checks still matters.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class OblazoJobService extends JobService {

    public static final String OBLAZO_TIMESTAMP_LOCATION_ACTIVE = "oblazo_timestamp_Location";
    public static final String OBLAZO_LOCATION_LATITUDE = "oblazo_location_latitude";
    public static final String OBLAZO_LOCATION_LONGITUDE = "oblazo_location_longitude";
    public static final String OBLAZO_ACTION_UPDATE_LOCATION = "net.oblazo.LOCATION_UPDATED";
    private static final String LOG_TAG = "oblazoJobService";
    private static final String OS_NAME = "Android";
    static final long MINUTE_MS = 1000 * 60;
    static final long SECOND_MS = 1000;
    /**
     * 24 * 60 * 60,000 = 86,400,000 ms.
     */
    static final long DAY_MS = 24 * 60 * MINUTE_MS;
    static final long HOUR_MS = 60 * MINUTE_MS;
    /**
     * Starting delay for the device-data retry backoff. Each failed run doubles it: 3 s, 6 s, 12 s
     * and so on.
     */
    static final long DEVICE_DATA_RETRY_MS = SECOND_MS * 3;
    /**
     * Set only by launchPeriodicServices. Until then it is 0, and timeToNightEnd(0) returns 0, so
     * shouldLaunchService takes the daytime path.
     */
    long currentTime;
    DeviceDataRequest deviceDataRequest;
    boolean dataChanged;
    Handler handler;
    Context context;
    JobParameters jobParameters;

    /**
     * Returning true tells the scheduler the work goes on after this call, so the job stays open
     * until jobFinished is called.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public boolean onStartJob(JobParameters params) {
        jobParameters = params;
        initialize();
        Log.d(LOG_TAG, " ");
        Log.d(LOG_TAG, "Waking up oblazoJobService....");
        Log.d(LOG_TAG, " ");
        Log.d(LOG_TAG, " ");
        Log.d(LOG_TAG, "******************************************** OBLAZO JOB SERVICE ******************************************************");

        Log.d(LOG_TAG, "Starting oblazoJobService...");
        Log.d(LOG_TAG, " ");

        Log.d(LOG_TAG, "----------------- Launching oblazoJobService-------------------------");
        Log.d(LOG_TAG, " ");
        // The work runs off the main thread: the address lookup in setAddressInRequest may wait
        // up to 30 seconds.
        new Thread(new Runnable() {
            public void run() {
                startService();
            }
        }).start();

        return true;
    }

    /**
     * Returning true asks the system to reschedule the job when it is stopped before jobFinished.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(LOG_TAG, "----------------- Stop oblazoJobService-------------------------");
        Log.d(LOG_TAG, " ");
        return true;
    }

    private void initialize() {
        //inicialice some values
        context = getApplicationContext();
        handler = new Handler();
        //before all we're going to check location
        if (Utils.checkIfLaunchLocation(context)) {
            // LocationJobService is scheduled on every wake, before any device data is built, when
            // the location check passes.
            Utils.scheduleJob(context, LocationJobService.class, Oblazo.LOCATION_JOB_SERVICE, 0L);
        } else {
            Utils.showLocationError(context, LOG_TAG);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(LOG_TAG, "Creating channel notification...");
            Channel.createChannel(context);
        }
    }


    public void startService() {
        // A stored value of 0 means no alarm period exists yet. In that case only the remote
        // configuration is requested, and this method does not call jobFinished on that path.
        long timeToRegisterDeviceData = PreferenceUtils.getTimeToAlarm(context);
        // A stored retry of 0 counts as unset and falls back to DEVICE_DATA_RETRY_MS.
        long timeToRetryDeviceData = (PreferenceUtils.getTimestampDeviceDataFail(context) != 0) ? PreferenceUtils.getTimestampDeviceDataFail(context) : DEVICE_DATA_RETRY_MS;
        if (timeToRegisterDeviceData == 0) {//no alarm period yet: register configuration
            Log.d(LOG_TAG, "----------- REGISTER SERVICE OF CONFIGURATION -------------");
            Log.d(LOG_TAG, "TS CONFIGURATION: " + new Date(System.currentTimeMillis()).toString());
            Log.d(LOG_TAG, "Launching CONFIGURATION...");
            Log.d(LOG_TAG, " ");
            launchConfiguration();
        } else {
            boolean deviceDataSend = registerDeviceData(timeToRetryDeviceData);
            boolean deviceIsRegister = PreferenceUtils.getDeviceRegistered(context);
            // The normal period is used only when the data was valid and the device is registered.
            // Otherwise the run falls into the backoff branch, even if a first registration
            // request went out.
            if (deviceDataSend && deviceIsRegister) { //send again device data with the defined period
                launchPeriodicServices();
                Utils.scheduleJob(context, OblazoJobService.class, Oblazo.OBLAZO_JOB_SERVICE, timeToRegisterDeviceData);
                // A successful run resets the backoff to 3 s.
                PreferenceUtils.updateTimestampDeviceDataFail(context, DEVICE_DATA_RETRY_MS);
            } else {
                if (deviceIsRegister) { //the first DeviceData is not send or needs update
                    Log.d(LOG_TAG, "DEVICE DATA FAIL: Time to try again " + getPeriodTime(timeToRetryDeviceData) + " -> " + timeToRetryDeviceData + " ms");
                    Log.d(LOG_TAG, " ");
                }
                // Backoff: this run reschedules after the current retry delay and stores twice
                // that delay for the next failure. Example: stored 6,000 ms gives a job in 6,000
                // ms and stores 12,000 ms. The stored delay stops growing at one day.
                timeToRegisterDeviceData = timeToRetryDeviceData;
                timeToRetryDeviceData = Math.min(timeToRetryDeviceData * 2, DAY_MS);
                Utils.scheduleJob(context, OblazoJobService.class, Oblazo.OBLAZO_JOB_SERVICE, timeToRegisterDeviceData);
                PreferenceUtils.updateTimestampDeviceDataFail(context, timeToRetryDeviceData);
            }
            Log.d(LOG_TAG, "OBLAZO JOB SERVICE ALARM: " + getPeriodTime(timeToRegisterDeviceData) + " -> " + timeToRegisterDeviceData + " ms");
            // false means no system retry. The next run was already scheduled explicitly above.
            jobFinished(jobParameters, false);
        }
    }

    /**
     * Fetches the FCM token in the background. If it throws IOException, the push ID stays null
     * and registerDeviceData tries again on a later run.
     */
    static class PushIdTask extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... params) {
            String newToken;
            try {
                newToken = FirebaseInstanceId.getInstance().getToken(PreferenceUtils.getSenderID(params[0]), "FCM");
                PreferenceUtils.setPushID(params[0], newToken);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Register data device
     *
     * @param newTime time to retry
     * @return if all parameter are being set and values are correct return true
     */
    private boolean registerDeviceData(long newTime) {
        // Returns true whenever the app token, device ID and push ID are all set, whether or not
        // anything was sent.
        String appToken = PreferenceUtils.getAppToken(context);
        String deviceId = PreferenceUtils.getDeviceID(context);
        String push_id = PreferenceUtils.getPushID(context);
        if (push_id == null) {
            Log.d(LOG_TAG, "ERROR IN THE REGISTER: Time to try again " + getPeriodTime(newTime) + " -> " + newTime + " ms");
            Log.d(LOG_TAG, " ");
            // The fetched token is stored asynchronously, so this run still sees null and returns
            // false.
            new PushIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        }
        if (Utils.isset(appToken) && Utils.isset(deviceId) && Utils.isset(push_id)) {

            // Each setter below compares one field with its stored "last" value and sets
            // dataChanged on any difference. It also stores the new value right away, before
            // sendDeviceData runs.
            dataChanged = false;
            deviceDataRequest = new DeviceDataRequest();
            deviceDataRequest.setAppToken(appToken);
            setDeviceIDInRequest(deviceId);
            setPushIDInRequest(push_id);
            setOperatorInRequest();
            setVersionInRequest();
            deviceDataRequest.setOSName(OS_NAME);
            deviceDataRequest.setOSVersion(Build.VERSION.RELEASE);
            deviceDataRequest.setDeviceBrand(Build.BRAND);
            deviceDataRequest.setDeviceModel(Build.MODEL);
            setLastOpenInRequest();
            setLocationInRequest();
            if (dataChanged) {
                if (!PreferenceUtils.getDeviceRegistered(context)) {
                    Log.d(LOG_TAG, "Starting process to register device...");
                    Log.d(LOG_TAG, " ");
                } else {
                    Log.d(LOG_TAG, "Launching Device Data...");
                    Log.d(LOG_TAG, " ");
                }
                OblazoAPIClient client = new OblazoAPIClient(context);
                client.sendDeviceData(deviceDataRequest, new DeviceDataCallback(context));
            } else {
                Log.d(LOG_TAG, "Is not necessary launch DEVICE DATA");
                Log.d(LOG_TAG, " ");
            }
            return true;
        }
        return false;
    }


    /**
     * currentTime must be set before shouldLaunchService, because the night check reads the field.
     */
    private void launchPeriodicServices() {
        //CHECK TIME FOR EACH SERVICE
        currentTime = System.currentTimeMillis();
        Log.d(LOG_TAG, "CURRENT HOUR: " + printTimeWithoutDate(currentTime) + " -> " + String.valueOf(currentTime) + " ms");
        Log.d(LOG_TAG, " ");
        long ts_configuration = PreferenceUtils.getTimestampConfiguration(context);
        if (shouldLaunchService(ts_configuration, DAY_MS, "CONFIGURATION", ts_configuration))
            launchConfiguration();
        long ts_externalapps = PreferenceUtils.getTimestampExternalApps(context);
        // When external apps are enabled but not due, neither branch logs anything.
        if (PreferenceUtils.getExternalApps(context) && (shouldLaunchService(ts_externalapps, DAY_MS, "EXTERNAL APPS", ts_externalapps))) {
            launchExternalApps();
        } else if (!PreferenceUtils.getExternalApps(context)) {
            Log.d(LOG_TAG, "External Apps disabled");
            Log.d(LOG_TAG, " ");
        }
    }


    /**
     * Checking alarm to see if launhc or not a service
     *
     * @param ts_current_save prefTiming of this service
     * @param period          Period of check service
     * @param service         What service is checking right now
     * @param ts              time stamp of the las call service
     * @return boolean says if do or dont launch the servie
     */
    private boolean shouldLaunchService(long ts_current_save, long period, String service, long ts) {
        //no previous call of this service
        if (ts_current_save == 0) {
            Log.d(LOG_TAG, "-----------REGISTER SERVICE OF " + service + "-------------");
            Log.d(LOG_TAG, "TS " + service + ": " + new Date(System.currentTimeMillis()).toString());
            Log.d(LOG_TAG, "Launching " + service + "...");
            Log.d(LOG_TAG, " ");
            return true;
        } else {
            // At night (local 00:00 to 05:59:58), a service last run during the night only checks
            // its period. Otherwise the service is picked at random so the calls spread over the
            // remaining night runs.
            if (timeToNightEnd(currentTime) != 0) {//is in NightPeriod
                Log.d(LOG_TAG, "-----------------------LAUNCH NIGHT SERVICES------------------");
                Log.d(LOG_TAG, "Last call " + service + " was realized: " + getTime(ts_current_save));
                if (isLastCallInNightPeriod(ts_current_save)) {//last save date is in Night period
                    if (Utils.checkTimeDiference(ts_current_save, period)) {
                        Log.d(LOG_TAG, "-----------DIARY UPDATE SERVICE OF " + service + "-------------");
                        if (ts != 0)
                            Log.d(LOG_TAG, "TS " + service + ": " + new Date(ts).toString());
                        Log.d(LOG_TAG, "Launching " + service + "...");
                        Log.d(LOG_TAG, " ");
                        return true;
                    } else {
                        Log.d(LOG_TAG, service + " were updated by NightServices at " + getTime(ts_current_save));
                        Log.d(LOG_TAG, "Not necessary to launch the " + service + " call");
                        Log.d(LOG_TAG, " ");
                        return false;
                    }
                } else {// if( Last Save isn't night period)
                    if (isServiceSelected(service)) {
                        Log.d(LOG_TAG, "-----------UPDATE SERVICE OF " + service + "-------------");
                        if (ts != 0)
                            Log.d(LOG_TAG, "TS " + service + ": " + new Date(ts).toString());
                        Log.d(LOG_TAG, "Launching " + service + "...");
                        Log.d(LOG_TAG, " ");
                        return true;
                    } else {
                        Log.d(LOG_TAG, "This call is not selected to make the Update of " + service);
                        Log.d(LOG_TAG, " ");
                        return false;
                    }
                }
            } else { //outside the night period, check the regular period
                if (Utils.checkTimeDiference(ts_current_save, period)) {
                    Log.d(LOG_TAG, "-----------DIARY UPDATE SERVICE OF " + service + "-------------");
                    if (ts != 0)
                        Log.d(LOG_TAG, "TS " + service + ": " + new Date(ts).toString());
                    Log.d(LOG_TAG, "Launching " + service + "...");
                    Log.d(LOG_TAG, " ");
                    return true;
                } else {
                    Log.d(LOG_TAG, "Last call to " + service + " is " + getTime(ts_current_save));
                    Log.d(LOG_TAG, "Not necessary to launch the " + service + " call");
                    Log.d(LOG_TAG, " ");
                    return false;
                }
            }
        }
    }


    /**
     * Defines if the actual hour is in night period or not
     *
     * @param currentTime current stamp
     * @return time left until the night period ends, or 0 if it's not in night period
     */
    private long timeToNightEnd(long currentTime) {

        if (currentTime != 0) { //exist currentTime to check
            Date currentDate = new Date(currentTime); //changing time to current date
            Calendar calendar = Calendar.getInstance(); //declaring calendar
            calendar.setTime(currentDate);

            int current_hour = calendar.get(Calendar.HOUR_OF_DAY);
            int current_min = calendar.get(Calendar.MINUTE);
            int current_sec = calendar.get(Calendar.SECOND);

            long hours_end = 5 - current_hour; //night period ends at 5:59:59
            if (hours_end < 0) {
                return 0;
            } else {
                long min_end = 59 - current_min;
                long sec_end = 59 - current_sec;
                long time_end = (hours_end * HOUR_MS) + (min_end * MINUTE_MS) + (sec_end * SECOND_MS);
                return time_end;
            }
        } else  //there is not a currentTime to check
            return 0;
    }

    /**
     * Night here means a local hour from 0 to 5. A timestamp of 0 never counts.
     */
    public boolean isLastCallInNightPeriod(long lastSave) {
        if (lastSave != 0) {

            Date lastSaveDate = new Date(lastSave); //changing time to hours
            Calendar calendar = Calendar.getInstance(); //declaring calendar
            calendar.setTime(lastSaveDate);
            int last_hour = calendar.get(Calendar.HOUR_OF_DAY);

            if (last_hour < 6 && last_hour >= 0) {
                Log.d(LOG_TAG, "Is Last Call In Night Period? " + "YES");      //Night period until 5 am
                return true;
            } else {
                Log.d(LOG_TAG, "Is Last Call In Night Period? " + "NO");  //Doesn't was made in night period
                return false;
            }
        } else {//no previous call
            return false;
        }
    }


    /**
     * With n remaining calls, the service is picked with chance 1/(n+1). Example: n = 2 gives 1 in
     * 3. When n is 0, this is the last night call and the service always runs.
     */
    private boolean isServiceSelected(String service) {
        Log.d(LOG_TAG, " ");
        Log.d(LOG_TAG, "+++++++++++++++++CHECK SERVICE " + service + "++++++++++++++++++++++");
        //obtain the number of remaining calls in the night period
        int remainingCalls = countRemainingCalls();
        //the last call of the night always launches the service
        if (isLastCallOfNight(remainingCalls)) {
            Log.d(LOG_TAG, "Last call in the night service.");
            return true;
        } else { // otherwise the service is selected at random
            int randomNumber = pickRandomCall(remainingCalls);
            return (isZeroCallIndex(randomNumber));// the random number is zero, then return true or return false
        }
    }


    private int countRemainingCalls() {
        // 6 h minus 1 s = 21,599,000 ms, that is 05:59:59. It is used only in the log line.
        long finalTime = (HOUR_MS * 6) - SECOND_MS;
        Log.d(LOG_TAG, "FinalTime(" + getTimeWithoutDate(finalTime) + ") = " + finalTime + " ms");
        long time_to_end_night = timeToNightEnd(currentTime);
        long deviceDataInterval = PreferenceUtils.getTimeToAlarm(context);
        Log.d(LOG_TAG, "Time to finish the Night services: " + getPeriodTime(time_to_end_night) + " -> " + time_to_end_night + "ms");
        Log.d(LOG_TAG, "Period of oblazo Service: " + getPeriodTime(deviceDataInterval) + " -> " + deviceDataInterval + " ms");
        // Integer division runs before Math.ceil. Example: 9,000,000 / 3,600,000 gives 2. The
        // divisor comes from the alarm period, and startService reads it as non-zero before
        // reaching this path.
        return (int) Math.ceil(time_to_end_night / deviceDataInterval);
    }

    private boolean isLastCallOfNight(int remainingCalls) {
        return (remainingCalls == 0);
    }

    private int pickRandomCall(int remainingCalls) {
        Random rand = new Random();
        // nextInt needs a positive bound. remainingCalls is never negative here, so the bound is
        // at least 1.
        int randomNumber = rand.nextInt(remainingCalls + 1);
        Log.d(LOG_TAG, "Number of calls: " + remainingCalls);
        Log.d(LOG_TAG, "RANDOM: " + randomNumber);
        return randomNumber;
    }

    private boolean isZeroCallIndex(int randomNumber) {
        return (randomNumber == 0);
    }


    public String getTime(long time) {
        // Uses the pattern's kk hour field. A timestamp of 0 prints "No time".
        String strDate = "No time";
        if (time != 0) {
            Date date = new Date(time);
            strDate = DateFormat.format("dd/MM/yyyy  kk:mm:ss ", date).toString();
        }
        return strDate;
    }

    /**
     * Formats a duration, not a clock time, with no zero padding and sub-second parts dropped.
     * Example: 3,661,000 ms gives "1:1:1".
     */
    public String getTimeWithoutDate(long time) {
        String strDate = "00:00:00";
        if (time != 0) {
            long hours = TimeUnit.MILLISECONDS.toHours(time);
            time = time - TimeUnit.HOURS.toMillis(hours);
            long minute = TimeUnit.MILLISECONDS.toMinutes(time);
            time = time - TimeUnit.MINUTES.toMillis(minute);
            long second = TimeUnit.MILLISECONDS.toSeconds(time);
            strDate = hours + ":" + minute + ":" + second;
        }
        return strDate;
    }

    public String printTimeWithoutDate(long time) {
        String strDate = "00:00:00";
        if (time != 0) {
            Date date = new Date(time);
            strDate = DateFormat.format("kk:mm:ss", date).toString();
        }
        return strDate;
    }

    /**
     * Same breakdown as getTimeWithoutDate. Example: 9,589,000 ms gives "2 h 39 min 49 s".
     */
    public String getPeriodTime(long time) {
        String strDate = "0h 0min 0s";
        if (time != 0) {
            long hours = TimeUnit.MILLISECONDS.toHours(time);
            time = time - TimeUnit.HOURS.toMillis(hours);
            long minute = TimeUnit.MILLISECONDS.toMinutes(time);
            time = time - TimeUnit.MINUTES.toMillis(minute);
            long second = TimeUnit.MILLISECONDS.toSeconds(time);
            strDate = hours + " h " + minute + " min " + second + " s";
        }
        return strDate;
    }

    public void launchCheckDisable() {
        long ts_check_disabled = PreferenceUtils.getTimestampCheckDisabled(context);
        // A timestamp of 0 means a first launch. shouldLaunchService then launches at once.
        if (ts_check_disabled != 0)//ts == 0 -> first launch
            Log.d(LOG_TAG, "TS Check Disabled: " + new Date(ts_check_disabled).toString());
        if (shouldLaunchService(ts_check_disabled, DAY_MS, "CHECK DISABLED", ts_check_disabled)) {
            Log.d(LOG_TAG, "Launching Check Disabled");
            CheckDisabledRequest checkDisabledRequest = new CheckDisabledRequest();
            checkDisabledRequest.setAppToken(PreferenceUtils.getAppToken(context));
            checkDisabledRequest.setDeviceID(PreferenceUtils.getDeviceID(context));
            OblazoAPIClient client = new OblazoAPIClient(context);
            client.checkDisabled(checkDisabledRequest, new CheckDisabledCallback(context, null));
        }
    }


    public void launchExternalApps() {
        ExternalAppsRequest externalAppsRequest = new ExternalAppsRequest(PreferenceUtils.getAppToken(context));
        OblazoAPIClient client = new OblazoAPIClient(context);
        client.getExternalApps(externalAppsRequest, new ExternalAppsCallback(context));
    }

    public void launchConfiguration() {
        RemoteConfigurationRequest configurationRequest = new RemoteConfigurationRequest(PreferenceUtils.getAppToken(context));
        OblazoAPIClient client = new OblazoAPIClient(context);
        client.getRemoteConfiguration(configurationRequest, new ConfigurationCallback(context, this));
    }

    private void broadcastLocationUpdate(Location location) {
        Intent intent = new Intent();
        intent.setAction(OBLAZO_ACTION_UPDATE_LOCATION);
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(OBLAZO_LOCATION_LATITUDE, location.getLatitude());
        intent.putExtra(OBLAZO_LOCATION_LONGITUDE, location.getLongitude());
        intent.putExtra(OBLAZO_TIMESTAMP_LOCATION_ACTIVE, System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /**
     * The range goes up to 5 h 59 min 59 s = 21,599,000 ms.
     */
    public long randomHour() {
        int mHour = getRandom(5, 0);
        int mMinute = getRandom(59, 0);
        int mSecond = getRandom(59, 0);
        return (mHour * HOUR_MS) + (mMinute * MINUTE_MS) + (mSecond * SECOND_MS);
    }

    /**
     * Both bounds are inclusive. Example: getRandom(5, 0) gives a value from 0 to 5.
     */
    public int getRandom(int max, int min) {
        Random random = new Random();
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * uid must be non-null. registerDeviceData calls this only after isset has passed.
     */
    public void setDeviceIDInRequest(String uid) {
        deviceDataRequest.setDeviceID(uid);
        if (!uid.equals(PreferenceUtils.getLastDeviceID(context))) {
            dataChanged = true;
            PreferenceUtils.setLastDeviceID(context, uid);
        }
    }

    public void setPushIDInRequest(String push_id) {
        // The request reads the push ID from preferences again. registerDeviceData passes the
        // value it just read from the same preference.
        deviceDataRequest.setPushID(PreferenceUtils.getPushID(context));
        if (!push_id.equals(PreferenceUtils.getLastPushID(context))) {
            dataChanged = true;
            PreferenceUtils.setLastPushID(context, push_id);
        }
    }

    public void setOperatorInRequest() {
        // Without the telephony permission, or when the operator name is null, the operator field
        // stays unset and does not count as a change.
        if (Utils.checkTelefonyPermission(context)) {
            TelephonyManager telefonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = null;
            if (telefonyManager != null) {
                operator = telefonyManager.getNetworkOperatorName();
            }
            if (operator != null) {
                deviceDataRequest.setOperator(operator);
                if (!operator.equals(PreferenceUtils.getLastOperator(context))) {
                    PreferenceUtils.setLastOperator(context, operator);
                    dataChanged = true;
                }
            }
        }
    }

    public void setVersionInRequest() {
        // A version different from the stored one forces one device-data send.
        deviceDataRequest.setVersion(Oblazo.OBLAZO_SDK_VERSION);
        if (!Oblazo.OBLAZO_SDK_VERSION.equals(PreferenceUtils.getLastVersion(context))) {
            PreferenceUtils.setLastVersion(context, Oblazo.OBLAZO_SDK_VERSION);
            dataChanged = true;
        }
    }

    public void setLastOpenInRequest() {
        long newOpenApp = PreferenceUtils.getNewOpenApp(context);
        deviceDataRequest.setLastOpenApp(newOpenApp);
        if (newOpenApp != PreferenceUtils.getLastOpenApp(context)) {
            dataChanged = true;
            PreferenceUtils.setLastOpenApp(context, newOpenApp);
        }
    }

    public void setLocationInRequest() {
        Location location;
        boolean locationIsActive;
        // Coordinates of (0, 0) mean "no location" throughout this method.
        long ts_device_data = PreferenceUtils.getTimestampDeviceData(context);
        locationIsActive = Utils.checkIfLaunchLocation(context);
        if (ts_device_data != 0)//ts == 0 -> first launch
            Log.d(LOG_TAG, "TS Device Data: " + new Date(ts_device_data).toString());
        //obtain locations from preferences
        double newLatitude = PreferenceUtils.getNewLatitude(context);
        double newLongitude = PreferenceUtils.getNewLongitude(context);
        double lastLatitude = PreferenceUtils.getLastLatitude(context);
        double lastLongitude = PreferenceUtils.getLastLongitude(context);

        //create location to new vaules
        Location newLocation = Utils.createLocation("newLocation", newLatitude, newLongitude);
        location = newLocation;
        if (locationIsActive) { //location now is active

            if ((newLatitude == 0 && newLongitude == 0)) {//If location  isactive but wasn't obteined for this service
                // Location is active but no new fix exists. After a recent device data (within
                // HOUR_MS, as the else branch notes), the stored last location is resent.
                // When there is no stored last location, nothing changes.
                if (ts_device_data != 0 && !Utils.checkTimeDiference(ts_device_data, HOUR_MS)) {
                    if (lastLatitude != 0 && lastLongitude != 0) {//If location is active but wasn't obteined for this service, send the last location
                        Log.d(LOG_TAG, "Send Last location, locationManager is working....");
                        location.setLatitude(lastLatitude);
                        location.setLongitude(lastLongitude);
                        deviceDataRequest.addLocationToRequest(lastLatitude, lastLongitude);
                        setAddressInRequest(location);

                        dataChanged = true;
                        Utils.saveLastLocation(context, 0, 0);//This location is considered as a send
                    }
                } else {// first device data or more than an hour since the last one
                    if (lastLatitude != 0 && lastLongitude != 0) {
                        // The stored last location is cleared and (0, 0) is sent. dataChanged is
                        // set even when there was no stored location.
                        deviceDataRequest.addLocationToRequest(0, 0);
                        Utils.saveLastLocation(context, 0, 0);//This location is considered  as a send
                    }
                    dataChanged = true;
                }

            } else {// if ( New Location was obteined for this service (){
                Log.d(LOG_TAG, "LastLocation: (" + lastLatitude + "," + lastLongitude + ")");
                Log.d(LOG_TAG, "NewLocation: (" + newLatitude + "," + newLongitude + ")");

                Location oldLocation = Utils.createLocation("lastLocation", lastLatitude, lastLongitude);
                double diferenceLocation = newLocation.distanceTo(oldLocation);
                // Only a move of 100 m or more replaces the stored last location and sends the
                // broadcast. A smaller move leaves dataChanged untouched by location.
                if (diferenceLocation >= 100.0F) {//significant location is received, when it is at least 100 meters away from the last location in shared preferences
                    Utils.saveLastLocation(context, location.getLatitude(), location.getLongitude());
                    broadcastLocationUpdate(location);
                    Log.d(LOG_TAG, "Location difference is SIGNIFICANT");
                    Log.d(LOG_TAG, " ");
                    dataChanged = true;
                } else {
                    // The address is looked up from the stored location, while the coordinates
                    // sent below are still the new ones.
                    location = oldLocation;
                    Log.d(LOG_TAG, "Location difference is NOT SIGNIFICANT");
                    Log.d(LOG_TAG, " ");
                }
                deviceDataRequest.addLocationToRequest(newLatitude, newLongitude);
                setAddressInRequest(location);
            }

        } else {//put only coordinate 0,0 to prevent rare states
            // With location inactive, a pending new fix is discarded. A stored last location is
            // reported once as (0, 0) and then cleared.
            if (newLatitude != 0 && newLongitude != 0) {
                Log.d(LOG_TAG, "App is closed, disabling location... ");
                Utils.saveNewLocation(context, 0, 0);
            }
            if (lastLatitude != 0 && lastLongitude != 0) {//If after closing app, the last location must be send
                Log.d(LOG_TAG, "Location is disabled, send to oblazo server");
                deviceDataRequest.addLocationToRequest(0, 0);
                Utils.saveLastLocation(context, 0, 0);//locations is considered as a send
                dataChanged = true;
            }

        }

    }

    public void setAddressInRequest(Location location) {
        AddressTask addressTask;
        LocationParams locationParams = new LocationParams(context, location);
        addressTask = new AddressTask();

        addressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, locationParams);


        try {
            // Blocks the calling thread for up to 30 seconds. On timeout, interruption, failure or
            // a null address, the address fields stay unset and the request goes out without them.
            Address addressLocation = addressTask.get(30, TimeUnit.SECONDS);

            if (addressLocation != null) {
                Log.d(LOG_TAG, "Setting Address in device data request..");
                deviceDataRequest.setPostalCode(addressLocation.getPostalCode());
                deviceDataRequest.setCountry(addressLocation.getCountryName());
                deviceDataRequest.setState(addressLocation.getSubAdminArea());
                deviceDataRequest.setCity(addressLocation.getLocality());
            }
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, "INTERRUPTED_EXCEPTION getting location address");
        } catch (ExecutionException e) {
            Log.d(LOG_TAG, "EXECUTION_EXCEPTION getting location address");
        } catch (TimeoutException e) {
            Log.d(LOG_TAG, "TIMEOUT_EXCEPTION getting location address");
        }
    }


    private static class LocationParams {
        Context context;
        Location location;

        LocationParams(Context context, Location location) {
            this.context = context;
            this.location = location;
        }
    }

    /**
     * The result is read through get() in setAddressInRequest. onPostExecute only passes it to the
     * superclass.
     */
    static class AddressTask extends AsyncTask<LocationParams, Void, Address> {

        @Override
        protected Address doInBackground(LocationParams... params) {
            Context context = params[0].context;
            Location location = params[0].location;
            Log.d(LOG_TAG, "Getting location address...");

            return Utils.getAddressFromLocation(context, location);
        }

        @Override
        protected void onPostExecute(Address address) {
            deliverAddress(address);
        }

        protected void deliverAddress(Address location) {
            super.onPostExecute(location);
        }
    }
}
