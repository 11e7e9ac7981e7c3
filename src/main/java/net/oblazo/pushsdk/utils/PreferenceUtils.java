/*
 * Persists the push SDK's settings and device state in one private SharedPreferences file, through
 * static getters and setters that each map to a fixed key. Every public accessor goes through a
 * typed save or get helper: the savers open an editor and commit one value at a time, and the
 * getters fall back to null, 0 or false when the context is null or the read throws. A few getters
 * add their own defaults. The device ID is generated and stored on first read, the small-icon
 * colour has a fallback, and double coordinates are kept as strings and parsed back. The timestamp
 * update methods stamp the time from Utils.getLocalTime().
 */
package net.oblazo.pushsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.oblazo.pushsdk.Oblazo;

/**
 * All members are static and the class keeps no state of its own, so each call fetches the
 * preferences again from the context it is given.
 */
@SuppressWarnings("unused")
public class PreferenceUtils {

    //LOG-cat tag
    private static final String tag = "PreferenceUtils";

    //Default SharedPreferences
    private static final String appTokenKey = "oblazo_application_id";
    /**
     * Each string is the name a value is stored under in the preferences file; changing one leaves
     * the old value behind unread, and its getter then returns its default.
     */
    private static final String senderIdKey = "oblazo_sender_id";
    private static final String deviceKey = "device";
    private static final String regIdKey = "oblazo_reg_id";
    private static final String urlKey = "net.oblazo.pushsdk.URL";
    private static final String iconSettingsKey = "oblazo_icon_settings";
    private static final String smallIconSettingsKey = "oblazo_small_icon_settings";
    private static final String iconButton1Key = "oblazo_icon_button1";
    private static final String iconButton2Key = "oblazo_icon_button2";
    private static final String iconButton3Key = "oblazo_icon_button3";
    private static final String appPackageNameKey = "oblazo_app_package_name";
    private static final String mainClassNameKey = "oblazo_main_class_name";
    private static final String useExternalAppsKey = "oblazo_use_external_apps";
    private static final String locationActiveKey = "indigital_location_active";
    private static final String deviceRegisterKey = "indigital_device_register";

    /**
     * Keys in this group share the package-qualified naming; each is read and written only through
     * the typed accessor of the matching type below.
     */
    private static final String smallIconBackgroundColorKey =   "net.oblazo.pushsdk.SMALL_ICON_BACKGROUND_COLOR";
    private static final String deviceIsDisabledKey =           "net.oblazo.pushsdk.DEVICE_IS_DISABLED";
    private static final String timeToAlarmKey =                "net.oblazo.pushsdk.TIME_TO_ALARM";

    private static final String lastDeviceIdKey =               "net.oblazo.pushsdk.LAST_DEVICE_ID";
    private static final String lastPushIdKey =                 "net.oblazo.pushsdk.LAST_PUSH_ID";
    private static final String lastOperatorKey =               "net.oblazo.pushsdk.LAST_OPERATOR";
    private static final String lastVersionKey =                "net.oblazo.pushsdk.LAST_VERSION";
    private static final String lastOsNameKey =                 "net.oblazo.pushsdk.LAST_OS_NAME";
    private static final String lastOsVersionKey =              "net.oblazo.pushsdk.LAST_OS_VERSION";
    private static final String lastDeviceBrandKey =            "net.oblazo.pushsdk.LAST_DEVICE_BRAND";
    private static final String lastDeviceModelKey =            "net.oblazo.pushsdk.LAST_DEVICE_MODEL";

    /**
     * The NEW_ and LAST_ coordinate keys hold strings made by String.valueOf(double), while
     * NEW_OPEN_APP and LAST_OPEN_APP hold longs.
     */
    private static final String newLatitudeKey =                "net.oblazo.pushsdk.NEW_LATITUDE";
    private static final String newLongitudeKey =               "net.oblazo.pushsdk.NEW_LONGITUDE";
    private static final String lastLatitudeKey =               "net.oblazo.pushsdk.LAST_LATITUDE";
    private static final String lastLongitudeKey =              "net.oblazo.pushsdk.LAST_LONGITUDE";
    private static final String newOpenAppKey =                 "net.oblazo.pushsdk.NEW_OPEN_APP";
    private static final String lastOpenAppKey =                "net.oblazo.pushsdk.LAST_OPEN_APP";
    /**
     * These hold floats and are separate from the string-valued NEW_ and LAST_ coordinates, so
     * values written through one set are not visible through the other.
     */
    private static final String locationLatitudeKey =           "net.oblazo.pushsdk.LOCATION_LATITUDE";
    private static final String locationLongitudeKey =          "net.oblazo.pushsdk.LOCATION_LONGITUDE";

    /**
     * Filled by the updateTimestamp methods with the current local time; a key never updated reads
     * back as 0.
     */
    private static final String timestampConfigurationKey =     "net.oblazo.pushsdk.TIMESTAMP_CONFIGURATION";
    private static final String timestampDeviceDataKey =        "net.oblazo.pushsdk.TIMESTAMP_DEVICE_DATA";
    private static final String timestampExternalAppsKey =      "net.oblazo.pushsdk.TIMESTAMP_EXTERNAL_APPS";
    private static final String timestampCheckDisabledKey =     "net.oblazo.pushsdk.TIMESTAMP_CHECK_DISABLED";

    /**
     * Unlike the other timestamps, this one stores whatever value the caller passes rather than
     * the current time.
     */
    private static final String timestampDeviceDataFailKey =    "net.oblazo.pushsdk.TIMESTAMP_DEVICE_DATA_FAIL";

    private static final String counterNightCallKey =           "net.oblazo.pushsdk.COUNTER_NIGHT_CALL";

    /**
     * The file name is the fully qualified name of Oblazo, so moving or renaming that class
     * switches to a new, empty file. Returns null for a null context.
     */
    private static SharedPreferences getPreferences(Context context) {

        SharedPreferences preferences;

        if(context != null) {
            // MODE_PRIVATE keeps the file readable and writable only by this app; the same name is
            // used on every call, so all accessors share one file.
            preferences = context.getSharedPreferences(Oblazo.class.getName(), Context.MODE_PRIVATE);
        }else{
            // Only logged at debug level; callers must handle the null that follows, which the
            // save and get helpers do by skipping the operation.
            Log.d(tag,"ERROR: SharedPreferences not found.");
            preferences = null;
        }

        return preferences;

    }

    private static SharedPreferences.Editor getEditor(Context context) {

        SharedPreferences.Editor editor = null;
        SharedPreferences settings;

        // A null result here makes every save helper skip its write without any error, so a setter
        // called with a null context has no effect.
        if(context != null) {
            if((settings = getPreferences(context)) != null) {
               editor = settings.edit();
            }
        }

        return editor;

    }

    private static void saveString(Context context, String key, String value){

        // Each save opens its own editor and commits a single key, so setting several values
        // causes one disk write per value.
        SharedPreferences.Editor editor = getEditor(context);
        if(editor != null){
            editor.putString(key, value);
            // commit writes synchronously and blocks the calling thread until the file is written,
            // so the value is on disk before the setter returns.
            editor.commit();
        }

    }

    private static void saveInt(Context context, String key, int value){

        SharedPreferences.Editor editor = getEditor(context);
        if(editor != null){
            editor.putInt(key, value);
            editor.commit();
        }

    }

    private static void saveLong(Context context, String key, long value){

        SharedPreferences.Editor editor = getEditor(context);
        if(editor != null){
            editor.putLong(key, value);
            editor.commit();
        }

    }

    private static void saveFloat(Context context, String key, float value){

        SharedPreferences.Editor editor = getEditor(context);
        if(editor != null){
            editor.putFloat(key, value);
            editor.commit();
        }

    }

    private static void saveBoolean(Context context, String key, boolean value){

        SharedPreferences.Editor editor = getEditor(context);
        if(editor != null){
            editor.putBoolean(key, value);
            editor.commit();
        }

    }

    private static String getString(Context context, String key){

        String value = null;
        SharedPreferences preferences;

        try {
            preferences = getPreferences(context);
            if (preferences != null) {
                // The null default lets callers tell an absent key from a stored value;
                // getDeviceID and the coordinate getters depend on this.
                value = preferences.getString(key, null);
            }
        } catch (Exception ignore){}

        return value;

    }

    private static int getInt(Context context, String key){

        int value = 0;
        SharedPreferences preferences;

        try {
            preferences = getPreferences(context);
            if (preferences != null) {
                // A missing key, a null context and a key holding another type all give 0, so a
                // stored 0 cannot be told apart from no value.
                value = preferences.getInt(key, value);
            }
        } catch (Exception ignore){}

        return value;

    }

    private static long getLong(Context context, String key){

        long value = 0;
        SharedPreferences preferences;

        try {
            preferences = getPreferences(context);
            if (preferences != null) {
                // Returns 0 when the key is absent, the context is null or the stored value is not
                // a long.
                value = preferences.getLong(key, 0);
            }
        } catch (Exception ignore){}

        return value;

    }

    private static float getFloat(Context context, String key){

        float value = 0;
        SharedPreferences preferences;

        try {
            preferences = getPreferences(context);
            if (preferences != null) {
                // Returns 0 for a missing key, a null context or a value of another type; the
                // float getters feed the LOCATION_ keys only.
                value = preferences.getFloat(key, 0);
            }
        } catch (Exception ignore){}

        return value;

    }

    private static boolean getBoolean(Context context, String key){

        boolean value = false;
        SharedPreferences preferences;

        try {
            preferences = getPreferences(context);
            if (preferences != null) {
                // Returns false in every failure case, so a flag never set reads the same as one
                // explicitly set to false.
                value = preferences.getBoolean(key, false);
            }
        } catch (Exception ignore){}

        return value;

    }

    public static void setAppToken(Context context, String appToken){

        saveString(context, appTokenKey, appToken);

    }

    public static String getAppToken(Context context){

        return getString(context, appTokenKey);

    }

    public static void setSenderID(Context context, String senderID){

        saveString(context, senderIdKey, senderID);

    }

    public static String getSenderID(Context context){

        return getString(context, senderIdKey);

    }

    public static void setDeviceID(Context context, String deviceID){

        saveString(context, deviceKey, deviceID);

    }

    public static String getDeviceID(Context context){

        // The ID is created lazily: the first read with no stored value generates one and saves
        // it, and later reads return that same string.
        String deviceID = getString(context, deviceKey);
        if(deviceID == null) {
            // With a null context getString returns null and the save that follows is skipped, so
            // each such call returns a newly generated ID that is never stored.
            deviceID = Utils.generateDeviceID();
            setDeviceID(context, deviceID);
        }
        return deviceID;


    }

    public static void setPushID(Context context, String pushID){

        saveString(context, regIdKey, pushID);

    }

    public static String getPushID(Context context){

        return getString(context, regIdKey);

    }

    public static void setURL(Context context, String url){

        saveString(context, urlKey, url);

    }

    public static String getURL(Context context){

        return getString(context, urlKey);

    }

    public static void setIcon(Context context, int icon){

        saveInt(context, iconSettingsKey, icon);

    }

    public static int getIcon(Context context){

        return getInt(context, iconSettingsKey);

    }

    public static void setIconSmall(Context context, int icon){

        saveInt(context, smallIconSettingsKey, icon);

    }

    public static int getIconSmall(Context context){

        return getInt(context, smallIconSettingsKey);

    }

    public static void setIconButton1(Context context, int icon){

        saveInt(context, iconButton1Key, icon);

    }

    public static int getIconButton1(Context context){

        return getInt(context, iconButton1Key);

    }

    public static void setIconButton2(Context context, int icon){

        saveInt(context, iconButton2Key, icon);

    }

    public static int getIconButton2(Context context){

        return getInt(context, iconButton2Key);

    }

    public static void setIconButton3(Context context, int icon){

        saveInt(context, iconButton3Key, icon);

    }

    public static int getIconButton3(Context context){

        return getInt(context, iconButton3Key);

    }

    public static void setPackageName(Context context, String packageName){

        saveString(context, appPackageNameKey, packageName);

    }

    public static String getPackageName(Context context){

        return getString(context, appPackageNameKey);

    }

    public static void setClassName(Context context, String className){

        saveString(context, mainClassNameKey, className);

    }

    public static String getClassName(Context context){

        return getString(context, mainClassNameKey);

    }

    public static void setExternalApps(Context context, boolean externalApps){

        saveBoolean(context, useExternalAppsKey, externalApps);

    }

    public static boolean getExternalApps(Context context){

        return getBoolean(context, useExternalAppsKey);

    }

    public static boolean getActiveLocation(Context context){

        return getBoolean(context, locationActiveKey);

    }

    public static void setActiveLocation(Context context, boolean activeLocation){

        saveBoolean(context, locationActiveKey, activeLocation);

    }

    public static boolean getDeviceRegistered(Context context){

        // Reads the same key that setDeviceRegister writes; false until it has been set to true.
        return  getBoolean(context, deviceRegisterKey);

    }

    public static void setDeviceRegister(Context context, boolean deviceRegister){

        saveBoolean(context, deviceRegisterKey, deviceRegister);

    }

    public static void setDeviceIsDisabled(Context context, boolean deviceIsDisabled){

        saveBoolean(context, deviceIsDisabledKey, deviceIsDisabled);

    }

    //SMALL_ICON_BACKGROUND_COLOR
    public static String getSmallIconBackgroundColor(Context context){

        // The fallback applies only when nothing has been stored, and it is not written back, so
        // the key stays absent until the setter is called.
        String responseValue = getString(context, smallIconBackgroundColorKey);
        if(responseValue == null){
            responseValue = "#9E9E9E";
        }
        return responseValue;

    }

    //SMALL_ICON_BACKGROUND_COLOR
    public static void setSmallIconBackgroundColor(Context context, String smallIconBackgroundColor){

        saveString(context, smallIconBackgroundColorKey, smallIconBackgroundColor);

    }


    public static Boolean getDeviceIsDisabled(Context context){

        // The primitive result is boxed, so this never returns null even when no value has been
        // stored.
        return getBoolean(context, deviceIsDisabledKey);

    }

    public static void setTimeToAlarm(Context context, long timeToAlarm){

        saveLong(context, timeToAlarmKey, timeToAlarm);

    }

    public static long getTimeToAlarm(Context context){

        // Yields 0 when no alarm time has been stored.
        return  getLong(context, timeToAlarmKey);

    }

    public static void setLastDeviceID(Context context, String lastDeviceID){

        saveString(context, lastDeviceIdKey, lastDeviceID);

    }

    public static String getLastDeviceID(Context context){

        return getString(context, lastDeviceIdKey);

    }

    public static void setLastPushID(Context context, String lastPushID){

        saveString(context, lastPushIdKey, lastPushID);

    }

    public static String getLastPushID(Context context){

        return getString(context, lastPushIdKey);

    }

    public static void setLastOperator(Context context, String lastOperator){

        saveString(context, lastOperatorKey, lastOperator);

    }

    public static String getLastOperator(Context context){

        return getString(context, lastOperatorKey);

    }

    public static void setLastVersion(Context context, String lastVersion){

        saveString(context, lastVersionKey, lastVersion);

    }

    public static String getLastVersion(Context context){

        return getString(context, lastVersionKey);

    }

    public static void setLastOSName(Context context, String lastOSName){

        saveString(context, lastOsNameKey, lastOSName);

    }

    public static String getLastOSName(Context context){

        return getString(context, lastOsNameKey);

    }

    public static void setLastOSVersion(Context context, String lastOSVersion){

        saveString(context, lastOsVersionKey, lastOSVersion);

    }

    public static String getLastOSVersion(Context context){

        return getString(context, lastOsVersionKey);

    }

    public static void setLastDeviceBrand(Context context, String lastDeviceBrand){

        saveString(context, lastDeviceBrandKey, lastDeviceBrand);

    }

    public static String getLastDeviceBrand(Context context){

        return getString(context, lastDeviceBrandKey);

    }

    public static void setLastDeviceModel(Context context, String lastDeviceModel){

        saveString(context, lastDeviceModelKey, lastDeviceModel);

    }

    public static String getLastDeviceModel(Context context){

        return getString(context, lastDeviceModelKey);

    }

    public static void setNewLatitude(Context context, double newLatitude){

        // SharedPreferences has no double type, so the value is saved as its decimal string,
        // keeping full double precision; for example 40.4168 is stored as "40.4168".
        saveString(context, newLatitudeKey, String.valueOf(newLatitude));

    }

    public static double getNewLatitude(Context context){

        double value = 0.0;
        String stringValue = getString(context, newLatitudeKey);
        if(stringValue != null) {
            // Only getString's exceptions are caught; a stored string that does not parse as a
            // number makes Double.valueOf throw NumberFormatException to the caller.
            value = Double.valueOf(stringValue);
        }
        return value;

    }

    public static void setNewLongitude(Context context, double newLongitude){

        saveString(context, newLongitudeKey, String.valueOf(newLongitude));

    }

    public static double getNewLongitude(Context context){

        // Gives 0.0 when the key is absent or the context is null, so an unset longitude and a
        // real 0.0 look the same.
        double value = 0.0;
        String stringValue = getString(context, newLongitudeKey);
        if(stringValue != null) {
            value = Double.valueOf(stringValue);
        }
        return value;

    }

    public static void setLastLatitude(Context context, double lastLatitude){

        saveString(context, lastLatitudeKey, String.valueOf(lastLatitude));

    }

    public static double getLastLatitude(Context context){

        // Same string round trip as the new latitude: setLastLatitude(c, -3.7) stores "-3.7", and
        // this parses it back to -3.7.
        double value = 0.0;
        String stringValue = getString(context, lastLatitudeKey);
        if(stringValue != null) {
            value = Double.valueOf(stringValue);
        }
        return value;

    }

    public static void setLastLongitude(Context context, double lastLongitude){

        saveString(context, lastLongitudeKey, String.valueOf(lastLongitude));

    }

    public static double getLastLongitude(Context context){

        // Returns 0.0 when nothing is stored; unparseable text throws, as in the other coordinate
        // getters.
        double value = 0.0;
        String stringValue = getString(context, lastLongitudeKey);
        if(stringValue != null) {
            value = Double.valueOf(stringValue);
        }
        return value;

    }

    public static void setNewOpenApp(Context context, long newOpenApp){

        // Stored as a long under its own key, separate from the last open-app value, so callers
        // can compare the two.
        saveLong(context, newOpenAppKey, newOpenApp);

    }

    public static long getNewOpenApp(Context context){

        return  getLong(context, newOpenAppKey);

    }

    public static void setLastOpenApp(Context context, long lastOpenApp){

        saveLong(context, lastOpenAppKey, lastOpenApp);

    }

    public static long getLastOpenApp(Context context){

        // Returns 0 until setLastOpenApp has run at least once.
        return  getLong(context, lastOpenAppKey);

    }

    public static void setLocationLatitude(Context context, float locationLatitude){

        // Stored as a float under a LOCATION_ key, so precision is float, not the double precision
        // of the string-stored coordinates.
        saveFloat(context, locationLatitudeKey, locationLatitude);

    }

    public static float getLocationLatitude(Context context){

        // Returns 0 when unset, which is indistinguishable from a stored latitude of exactly 0.
        return getFloat(context, locationLatitudeKey);

    }

    public static void setLocationLongitude(Context context, float locationLongitude){

        saveFloat(context, locationLongitudeKey, locationLongitude);

    }

    public static float getLocationLongitude(Context context){

        return getFloat(context, locationLongitudeKey);

    }

    /* CONTROL DE CAMBIOS */

    /**
     * Save a config update.
     * @param context the context
     */
    public static void updateTimestampConfiguration(Context context){

        // The stored value comes from Utils.getLocalTime() at the moment of the call, not from any
        // argument.
        saveLong(context, timestampConfigurationKey, Utils.getLocalTime());

    }

    /**
     * Get last config update.
     * @param context the context
     * @return the stored timestamp
     */
    public static long getTimestampConfiguration(Context context){

        // Returns 0 if updateTimestampConfiguration has never been called.
        return  getLong(context, timestampConfigurationKey);

    }

    /**
     * Save a DeviceData update
     * @param context the context
     */
    public static void updateTimestampDeviceData (Context context){

        // Overwrites any earlier device-data timestamp; only the most recent update is kept.
        saveLong (context, timestampDeviceDataKey, Utils.getLocalTime());

    }

    /**
     * Get last DeviceData update.
     * @param context the context
     * @return the stored timestamp
     */
    public static long getTimestampDeviceData (Context context){

        // Yields 0 until the first updateTimestampDeviceData call.
        return  getLong (context, timestampDeviceDataKey);

    }

    /**
     * Save an ExternalApps update
     * @param context the context
     */
    public static void updateTimestampExternalApps (Context context){

        // Records the current local time; repeated calls replace the previous value.
        saveLong (context, timestampExternalAppsKey, Utils.getLocalTime());

    }

    /**
     * Get last ExternalApps update.
     * @param context the context
     * @return the stored timestamp
     */
    public static long getTimestampExternalApps (Context context){

        // Reads 0 when no external-apps update has been recorded.
        return  getLong (context, timestampExternalAppsKey);

    }

    public static void updateTimestampCheckDisabled (Context context){

        // Stamps the current local time under the check-disabled key, replacing any earlier value.
        saveLong (context, timestampCheckDisabledKey, Utils.getLocalTime());

    }

    public static long getTimestampCheckDisabled (Context context){

        // Yields 0 when updateTimestampCheckDisabled has never run.
        return  getLong (context, timestampCheckDisabledKey);

    }

    public static long getTimestampDeviceDataFail(Context context){

        // Returns 0 when no failure time has been stored, the same as the other timestamp getters.
        return getLong(context, timestampDeviceDataFailKey);

    }

    public static void updateTimestampDeviceDataFail(Context context, long timestamp) {

        // The timestamp argument is stored as given, so a caller can record a time other than now,
        // or reset the value by passing 0.
        saveLong(context, timestampDeviceDataFailKey, timestamp);

    }

}
