/*
 * Configures and drives a push-notification client on Android. The constructors collect the sender
 * id, app token, package and main class names and two flags, either from string resources or from
 * arguments. configure() writes these through PreferenceUtils, logs them, and adopts the context
 * as any listener interfaces it implements. initialize() then starts OblazoService before Android
 * O, or schedules OblazoJobService from O on, while notifyListeners() polls on Handlers until
 * device data, device id, push id or the ready timestamp appear and hands them to the listeners.
 * The device, tag and permission methods each build a request carrying the stored app token and
 * device id and send it through OblazoAPIClient with a callback bound to the matching listener.
 */
package net.oblazo.pushsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;

import net.oblazo.pushsdk.api.OblazoAPIClient;
import net.oblazo.pushsdk.api.callbacks.CheckDisabledCallback;
import net.oblazo.pushsdk.api.callbacks.DisableDeviceCallback;
import net.oblazo.pushsdk.api.callbacks.RegisterPermissionCallback;
import net.oblazo.pushsdk.api.callbacks.TagsListCallback;
import net.oblazo.pushsdk.api.callbacks.TagsSubscribeCallback;
import net.oblazo.pushsdk.api.callbacks.TagsSubscriptionsCallback;
import net.oblazo.pushsdk.api.callbacks.TagsUnsubscribeCallback;
import net.oblazo.pushsdk.api.request.CheckDisabledRequest;
import net.oblazo.pushsdk.api.request.DisableDeviceRequest;
import net.oblazo.pushsdk.api.request.RegisterPermissionRequest;
import net.oblazo.pushsdk.api.request.TagsListRequest;
import net.oblazo.pushsdk.api.request.TagsSubscribeRequest;
import net.oblazo.pushsdk.api.request.TagsSubscriptionsRequest;
import net.oblazo.pushsdk.api.request.TagsUnsubscribeRequest;
import net.oblazo.pushsdk.listeners.DeviceStatusListener;
import net.oblazo.pushsdk.listeners.IDL;
import net.oblazo.pushsdk.listeners.IDataListener;
import net.oblazo.pushsdk.listeners.ReadyListener;
import net.oblazo.pushsdk.listeners.TagsListener;
import net.oblazo.pushsdk.model.DataModel;
import net.oblazo.pushsdk.model.PermissionEnum;
import net.oblazo.pushsdk.model.TagModel;
import net.oblazo.pushsdk.service.OblazoJobService;
import net.oblazo.pushsdk.service.OblazoService;
import net.oblazo.pushsdk.service.LocalNotificationJobService;
import net.oblazo.pushsdk.service.LocalNotificationService;
import net.oblazo.pushsdk.service.LocationJobService;
import net.oblazo.pushsdk.service.LocationService;
import net.oblazo.pushsdk.utils.PreferenceUtils;
import net.oblazo.pushsdk.utils.Utils;

/**
 * An instance must be constructed on a thread with a Looper, because its Handler fields and the
 * one in configure() use the no-argument Handler constructor, which binds to the current thread's
 * Looper and throws when there is none.
 */
public class Oblazo {

    private static final String TAG = "oblazo";
    /**
     * Printed in the initialization log written by configure().
     */
    public static final String OBLAZO_SDK_VERSION = "4.0.5";
    /**
     * Names of string resources that the context-only constructor looks up in the host app's own
     * package; each is read only if getIdentifier finds it.
     */
    public static final String SENDER_ID = "oblazo_sender_id";
    public static final String APPLICATION_ID = "oblazo_application_id";
    public static final String APP_PACKAGE_NAME = "oblazo_app_package_name";
    public static final String MAIN_CLASS_NAME = "oblazo_main_class_name";
    public static final String USE_EXTERNAL_APPS = "oblazo_use_external_apps";
    public static final String LOCATION_ACTIVE = "oblazo_location_active";

    /**
     * Integer job ids handed to Utils.scheduleJob and Utils.scheduleIntentJob on Android O and
     * later; the values are distinct from one another.
     */
    public static final int LOCATION_JOB_SERVICE = 0;
    public static final int OBLAZO_JOB_SERVICE = 1;
    public static final int LOCAL_NOTIFICATION_JOB_SERVICE = 3;
    public static final int GIF_JOB_SERVICE = 4;

    /**
     * Context given to this instance's constructor, used by initialize(), the button-icon, color
     * and URL setters, getDeviceID() and the pollers.
     */
    private Context appContext;

    /**
     * Shared by all instances and overwritten by every constructor, so it holds the context of the
     * most recently built instance; setIcon, setSmallIcon and getIMEI read it.
     */
    private static Context staticAppContext;

    /**
     * Listener fields start null and are filled either by configure(), when the context implements
     * the interface, or by the setters; each API call hands the value present at that moment to
     * its callback, so a listener set afterwards does not reach a request already sent.
     */
    private IDataListener dataListener;

    private IDL pushTokenListener;

    private DeviceStatusListener deviceStatusListener;

    private TagsListener tagsListener;

    private ReadyListener readyListener;

    /**
     * Writes the configuration, logs it, binds listeners from the context and defers the first
     * notifyListeners() call. externalApps and activeLocation arrive as strings, and only the
     * exact text "true" becomes true; "TRUE", "yes" or null all store false.
     */
    private void configure(Context context, String senderID, String appToken, String className, String packageName, String externalApps, String activeLocation) {

        PreferenceUtils.setSenderID(context, senderID);
        PreferenceUtils.setAppToken(context, appToken);
        PreferenceUtils.setPackageName(context, packageName);
        PreferenceUtils.setClassName(context, className);
        PreferenceUtils.setExternalApps(context, "true".equals(externalApps));
        PreferenceUtils.setActiveLocation(context, "true".equals(activeLocation));

        // Permission state only appears in the log; nothing else in this method depends on it.
        String locationPermissions = Utils.checkLocationPermission(context) ? "GRANTED" : "DENIED";
        String phonePermissions = Utils.checkTelefonyPermission(context) ? "GRANTED" : "DENIED";

        StringBuilder initLog = new StringBuilder();
        initLog.append("\n############################\n");
        initLog.append("### Oblazo inicializado con los siguientes datos:\n");
        initLog.append("### ---------------------------------------------------\n");
        initLog.append("### SENDER ID: ");
        initLog.append(senderID);
        initLog.append("\n### APP TOKEN: ");
        initLog.append(appToken);
        initLog.append("\n### APP PACKAGE NAME: ");
        initLog.append(packageName);
        initLog.append("\n### MAIN CLASS NAME: ");
        initLog.append(className);
        initLog.append("\n### USE EXTERNAL APPS: ");
        initLog.append(externalApps);
        initLog.append("\n### LOCATION STATUS: ");
        initLog.append(activeLocation);
        initLog.append("\n### LOCATION PERMISSIONS: ");
        initLog.append(locationPermissions);
        initLog.append("\n### PHONE PERMISSIONS: ");
        initLog.append(phonePermissions);
        initLog.append("\n### SDK VERSION: ");
        initLog.append(OBLAZO_SDK_VERSION);
        initLog.append("\n############################");

        Log.d("Oblazo", initLog.toString());

        // The push-token listener is taken from the context only when it also implements
        // IDataListener; a context implementing IDL alone is ignored here, and setDataListener()
        // applies the same rule to its argument.
        if (context instanceof IDataListener) {
            if (context instanceof IDL) {
                this.pushTokenListener = (IDL) context;
            }
            this.dataListener = (IDataListener) context;
        }

        if (context instanceof DeviceStatusListener) {
            this.deviceStatusListener = (DeviceStatusListener) context;
        }

        if (context instanceof TagsListener) {
            this.tagsListener = (TagsListener) context;
        }

        if (context instanceof ReadyListener) {
            this.readyListener = (ReadyListener) context;
        }

        // The first notification is posted 500 ms later on this thread's Looper, so it runs after
        // the constructor has returned; setDataListener() and setReadyListener() post their own
        // runs as well, and each run starts a further set of pollers.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Oblazo.this.notifyListeners();
            }
        }, 500L);
    }

    /**
     * Reads every setting from string resources of the app's package; getIdentifier returns 0 for
     * a missing resource, in which case sender id, app token and package name stay null and are
     * written and logged as null.
     */
    public Oblazo(Context context) {
        this.appContext = context;
        Oblazo.staticAppContext = context;

        String sender_id = null;
        String app_id = null;
        String class_name = null;
        String package_name = null;
        String external_apps = "";

        int senderIdResId = context.getResources().getIdentifier(SENDER_ID, "string", context.getPackageName());
        if (senderIdResId != 0) {
            sender_id = context.getString(senderIdResId);
        }

        int appTokenResId = context.getResources().getIdentifier(APPLICATION_ID, "string", context.getPackageName());
        if (appTokenResId != 0) {
            app_id = context.getString(appTokenResId);
        }

        int classNameResId = context.getResources().getIdentifier(MAIN_CLASS_NAME, "string", context.getPackageName());
        if (classNameResId != 0) {
            class_name = context.getString(classNameResId);
        }

        int packageNameResId = context.getResources().getIdentifier(APP_PACKAGE_NAME, "string", context.getPackageName());
        if (packageNameResId != 0) {
            package_name = context.getString(packageNameResId);
        }

        int externalAppsResId = context.getResources().getIdentifier(USE_EXTERNAL_APPS, "string", context.getPackageName());
        if (externalAppsResId != 0) {
            external_apps = context.getString(externalAppsResId);
        }
        // An absent or empty resource means external apps are off; for example a value of ""
        // becomes "false", which configure() stores as false.
        if (external_apps == null || external_apps.length() == 0) {
            external_apps = "false";
        }

        boolean locationActive = PreferenceUtils.getActiveLocation(context);

        // While the device is not yet registered, location is forced on regardless of the stored
        // flag: with a stored false and no registration, "true" is passed and configure() stores
        // true.
        if (!PreferenceUtils.getDeviceRegistered(context)) {
            locationActive = true;
        }

        // A missing main class name is replaced by an empty string rather than left null.
        if (class_name == null) {
            class_name = "";
        }

        configure(context, sender_id, app_id, class_name, package_name, external_apps, Boolean.toString(locationActive));
    }

    /**
     * Uses an empty main class name and external apps turned off.
     */
    public Oblazo(Context context, String senderID, String appToken) {
        this(context, senderID, appToken, "", "false");
    }

    /**
     * Takes the settings from arguments instead of resources; the package name is always stored as
     * an empty string, and location is forced on for an unregistered device just as in the
     * resource-based constructor.
     */
    public Oblazo(Context context, String senderID, String appToken, String mainClassName, String useExternalApps) {
        this.appContext = context;
        Oblazo.staticAppContext = context;

        boolean locationActive = PreferenceUtils.getActiveLocation(context);

        if (!PreferenceUtils.getDeviceRegistered(context)) {
            locationActive = true;
        }

        configure(context, senderID, appToken, mainClassName, "", useExternalApps, Boolean.toString(locationActive));
    }

    /**
     * Relies on the configuration a constructor has already written. The service or job start is
     * skipped entirely when Utils.checkPlayServices returns false, though the open-app timestamp
     * is still recorded.
     */
    public void initialize() {
        PreferenceUtils.setNewOpenApp(this.appContext, System.currentTimeMillis());
        if (Utils.checkPlayServices(this.appContext)) {
            // Before Android O the background work runs as a started service; from O on it is
            // scheduled as job OBLAZO_JOB_SERVICE instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Intent intentSDK = new Intent(this.appContext, OblazoService.class);
                this.appContext.startService(intentSDK);
            } else {
                Utils.scheduleJob(this.appContext, OblazoJobService.class, OBLAZO_JOB_SERVICE, 0);
            }
        }
    }

    /**
     * Writes through staticAppContext, so if a later instance was built with another context, the
     * value goes through that context.
     */
    public void setIcon(@DrawableRes int drawable) {
        PreferenceUtils.setIcon(staticAppContext, drawable);
    }

    public void setSmallIcon(@DrawableRes int drawable) {
        PreferenceUtils.setIconSmall(staticAppContext, drawable);
    }

    public void setSmallIconColor(String hex) {
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, so such input
        // propagates to the caller and nothing is stored. A parsed value of 0, as from
        // "#00000000", is also not stored; any other value is saved as the original hex text, not
        // the parsed int.
        int backgroundColor = Color.parseColor(hex);
        if (backgroundColor != 0) {
            PreferenceUtils.setSmallIconBackgroundColor(this.appContext, hex);
        }
    }

    public void setButtonIcon1(@DrawableRes int drawable) {
        PreferenceUtils.setIconButton1(this.appContext, drawable);
    }

    public void setButtonIcon2(@DrawableRes int drawable) {
        PreferenceUtils.setIconButton2(this.appContext, drawable);
    }

    public void setServiceURL(String url) {
        PreferenceUtils.setURL(this.appContext, url);
    }

    /**
     * The deprecated methods below only forward to their current counterparts, so results arrive
     * on the same listeners.
     */
    @Deprecated
    public void getAllSubscriptions(Context context) {
        tagsList(context);
    }

    @Deprecated
    public void getMySubscriptions(Context context) {
        tagsSubscriptions(context);
    }

    @Deprecated
    public void subscribe(Context context, ArrayList<String> tagsId) {
        // Each id is wrapped in a TagModel with only its id set, because tagsSubscribe() reads
        // nothing but getId(). A null id list throws NullPointerException in this loop, whereas
        // tagsSubscribe() accepts a null list.
        ArrayList<TagModel> tags = new ArrayList<>();
        TagModel tagModel;
        for (String tagId : tagsId) {
            tagModel = new TagModel();
            tagModel.setId(tagId);
            tags.add(tagModel);
        }
        tagsSubscribe(context, tags);
    }

    @Deprecated
    public void unsubscribe(Context context, ArrayList<String> tagsId) {
        ArrayList<TagModel> tags = new ArrayList<>();
        TagModel tagModel;
        for (String tagId : tagsId) {
            tagModel = new TagModel();
            tagModel.setId(tagId);
            tags.add(tagModel);
        }
        tagsUnsubscribe(context, tags);
    }

    @Deprecated
    public void checkDisabled(Context context) {
        checkDeviceStatus(context);
    }

    @Deprecated
    public void disable(Context context) {
        disableDevice(context);
    }

    @Deprecated
    public void enable(Context context) {
        enableDevice(context);
    }

    /**
     * Comprueba el estado del dispositivo, habilitado / deshabilitado
     * @param context
     */
    public void checkDeviceStatus(Context context) {
        // Sends the stored app token and device id; the outcome goes to CheckDisabledCallback with
        // the current deviceStatusListener, which is null if none was set.
        CheckDisabledRequest checkDisabledRequest = new CheckDisabledRequest();
        checkDisabledRequest.setAppToken(PreferenceUtils.getAppToken(context));
        checkDisabledRequest.setDeviceID(PreferenceUtils.getDeviceID(context));

        OblazoAPIClient apiClient = new OblazoAPIClient(context);
        apiClient.checkDisabled(checkDisabledRequest, new CheckDisabledCallback(context, this.deviceStatusListener));
    }

    /**
     * Habilita el dispositivo
     * @param context
     */
    public void enableDevice(Context context) {
        // Enabling and disabling share the request type and callback and differ only in the
        // disabled flag, false here and true in disableDevice().
        DisableDeviceRequest disableDeviceRequest = new DisableDeviceRequest();
        disableDeviceRequest.setAppToken(PreferenceUtils.getAppToken(context));
        disableDeviceRequest.setDeviceID(PreferenceUtils.getDeviceID(context));
        disableDeviceRequest.setDisabled(false);

        OblazoAPIClient apiClient = new OblazoAPIClient(context);
        apiClient.disableDevice(disableDeviceRequest, new DisableDeviceCallback(context, this.deviceStatusListener));
    }

    /**
     * Deshabilita el dispositivo
     * @param context
     */
    public void disableDevice(Context context) {
        DisableDeviceRequest disableDeviceRequest = new DisableDeviceRequest();
        disableDeviceRequest.setAppToken(PreferenceUtils.getAppToken(context));
        disableDeviceRequest.setDeviceID(PreferenceUtils.getDeviceID(context));
        disableDeviceRequest.setDisabled(true);

        OblazoAPIClient apiClient = new OblazoAPIClient(context);
        apiClient.disableDevice(disableDeviceRequest, new DisableDeviceCallback(context, this.deviceStatusListener));
    }

    /**
     * Comprueba el estado de la localización
     * @param context
     */
    public boolean checkLocationStatus(Context context) {
        return PreferenceUtils.getActiveLocation(context);
    }

    /**
     * Activa la localización e inicia su servicio si hay permisos
     * @param context
     */
    public void enableLocation(Context context) {
        // The flag is set to true before the permission check, so it stays on even when permission
        // is missing and nothing is started; the service or job starts only when
        // Utils.checkLocationPermission succeeds.
        PreferenceUtils.setActiveLocation(context, true);
        // Before Android O location runs as LocationService; from O on it is scheduled as job
        // LOCATION_JOB_SERVICE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (Utils.checkLocationPermission(context)) {
                Intent intentLocation = new Intent(context, LocationService.class);
                context.startService(intentLocation);

                Log.d(TAG, "The location has been activated.");
            } else {
                Log.d(TAG, "There are no location permissions");
            }
        } else {
            if (Utils.checkLocationPermission(context)) {
                Utils.scheduleJob(context, LocationJobService.class, Oblazo.LOCATION_JOB_SERVICE, 0);

                Log.d(TAG, "The location has been activated.");
            } else {
                Log.d(TAG, "There are no location permissions");
            }
        }
    }

    /**
     * Desactiva la localización
     * @param context
     */
    public void disableLocation(Context context) {
        // Only writes the flag and logs; no service or job is stopped or cancelled in this method.
        PreferenceUtils.setActiveLocation(context, false);
        Log.d(TAG, "The location has been deactivated.");
    }

    /**
     * Obtiene todos los tags de la aplicación
     * @param context
     */
    public void tagsList(Context context) {
        // The result goes to TagsListCallback with the tags listener current at this moment.
        TagsListRequest tagsListRequest = new TagsListRequest();
        tagsListRequest.setAppToken(PreferenceUtils.getAppToken(context));
        tagsListRequest.setDeviceID(PreferenceUtils.getDeviceID(context));

        OblazoAPIClient apiClient = new OblazoAPIClient(context);
        apiClient.listTags(tagsListRequest, new TagsListCallback(this.tagsListener));
    }

    /**
     * Obtiene las subscripciones del dispositivo
     * @param context
     */
    public void tagsSubscriptions(Context context) {
        TagsSubscriptionsRequest tagsSubscriptionsRequest = new TagsSubscriptionsRequest();
        tagsSubscriptionsRequest.setAppToken(PreferenceUtils.getAppToken(context));
        tagsSubscriptionsRequest.setDeviceID(PreferenceUtils.getDeviceID(context));

        OblazoAPIClient apiClient = new OblazoAPIClient(context);
        apiClient.getSubscriptions(tagsSubscriptionsRequest, new TagsSubscriptionsCallback(this.tagsListener));
    }

    /**
     * Suscribe el dispositivo a los tags pasados como parámetro
     * @param context
     * @param tags
     */
    public void tagsSubscribe(Context context, ArrayList<TagModel> tags) {
        TagsSubscribeRequest tagsSubscribeRequest = new TagsSubscribeRequest();
        tagsSubscribeRequest.setAppToken(PreferenceUtils.getAppToken(context));
        tagsSubscribeRequest.setDeviceID(PreferenceUtils.getDeviceID(context));

        // A null list sends the request with no tags added; otherwise each TagModel contributes
        // only its id, in list order.
        if (tags != null) {
            for (TagModel t : tags) {
                tagsSubscribeRequest.addTag(t.getId());
            }
        }

        OblazoAPIClient apiClient = new OblazoAPIClient(context);
        apiClient.subscribeToTags(tagsSubscribeRequest, new TagsSubscribeCallback(this.tagsListener));
    }

    /**
     * Desuscribe el dispositivo de los tags pasados como parámetro
     * @param context
     * @param tags
     */
    public void tagsUnsubscribe(Context context, ArrayList<TagModel> tags) {
        // Mirrors tagsSubscribe(), with the same token, device id and null handling, but the
        // request goes to unsubscribeToTags.
        TagsUnsubscribeRequest tagsUnsubscribeRequest = new TagsUnsubscribeRequest();
        tagsUnsubscribeRequest.setAppToken(PreferenceUtils.getAppToken(context));
        tagsUnsubscribeRequest.setDeviceID(PreferenceUtils.getDeviceID(context));

        if (tags != null) {
            for (TagModel t : tags) {
                tagsUnsubscribeRequest.addTag(t.getId());
            }
        }

        OblazoAPIClient apiClient = new OblazoAPIClient(context);
        apiClient.unsubscribeToTags(tagsUnsubscribeRequest, new TagsUnsubscribeCallback(this.tagsListener));
    }

    /**
     * Registra un permiso determinado
     * @param context
     * @param permissionEnum
     * @param status
     */
    public void registerPermission(Context context, PermissionEnum permissionEnum, boolean status) {
        // Reports whether the given permission was accepted; RegisterPermissionCallback is built
        // without a listener, so the caller receives no result from this method.
        RegisterPermissionRequest registerPermissionRequest = new RegisterPermissionRequest();
        registerPermissionRequest.setAppToken(PreferenceUtils.getAppToken(context));
        registerPermissionRequest.setDeviceID(PreferenceUtils.getDeviceID(context));
        registerPermissionRequest.setPermission(permissionEnum);
        registerPermissionRequest.setAccepted(status);

        OblazoAPIClient apiClient = new OblazoAPIClient(context);
        apiClient.registerPermission(registerPermissionRequest, new RegisterPermissionCallback());
    }

    /**
     * Static lookup through staticAppContext; any exception it raises is swallowed and the empty
     * string is returned instead.
     */
    @Deprecated
    public static String getIMEI() {
        String deviceID = "";
        try {
            deviceID = PreferenceUtils.getDeviceID(staticAppContext);
        } catch (Exception e) {
        }
        return deviceID;
    }

    /**
     * Obtiene el device ID del dispositivo
     */
    public String getDeviceID() {
        // Returns whatever PreferenceUtils holds now, which may not be set yet; notifyListeners()
        // instead waits for a value before reporting it.
        return PreferenceUtils.getDeviceID(this.appContext);
    }

    /**
     * An argument that also implements IDL becomes the push-token listener too; one that does not
     * leaves any earlier push-token listener in place. The notification is posted rather than run
     * directly, so it happens on a later pass of this thread's Looper.
     */
    public void setDataListener(IDataListener listener) {
        if (listener instanceof IDL) {
            this.pushTokenListener = (IDL) listener;
        }
        this.dataListener = listener;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Oblazo.this.notifyListeners();
            }
        });
    }

    /**
     * Añade un listener del estado del dispositivo
     * @param listener
     */
    public void setDeviceStatusListener(DeviceStatusListener listener) {
        // Only stores the listener and starts no notification; it is handed to the callbacks of
        // device status requests sent afterwards.
        this.deviceStatusListener = listener;
    }

    /**
     * Añade un listener para los tags
     * @param listener
     */
    public void setTagsListener(TagsListener listener) {
        // Only stores the listener; tag requests sent afterwards pass it to their callbacks.
        this.tagsListener = listener;
    }

    /**
     * Añade un listener para saber cuando el SDK de Oblazo está listo
     * @param listener
     */
    public void setReadyListener(ReadyListener listener) {
        // Storing the listener and then posting notifyListeners() makes onReady fire once device
        // data has a timestamp, even if that timestamp was written long before this call.
        this.readyListener = listener;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Oblazo.this.notifyListeners();
            }
        });
    }

    /**
     * Handlers the pollers use to repost themselves; they are created at construction on the
     * constructing thread, so retries run there. The device-data and push-id pollers share
     * pollHandler.
     */
    private Handler deviceIdHandler = new Handler();
    private Handler pollHandler = new Handler();
    private Handler readyHandler = new Handler();
    /**
     * Delay between retries of the device-data, device-id and push-id pollers; the ready poller
     * uses a fixed 500 ms instead.
     */
    private static final int RETRY_DELAY_MS = 2000;

    /**
     * Each block runs its Runnable once, immediately, on the calling thread; if the value is not
     * ready, the Runnable reposts itself and keeps retrying until the value exists, then reports
     * it once and stops. Nothing cancels a pending retry, and each call starts its own chains, so
     * repeated calls can notify a listener repeatedly.
     */
    private void notifyListeners() {
        if (dataListener != null) {

            //Notify device data when it's ready
            new Runnable() {
                @Override
                public void run() {
                    // A fresh DataModel is built on every attempt, so each retry sees the
                    // currently stored data; isCompleted() decides when to report.
                    DataModel dataModel = new DataModel(appContext);
                    if (dataModel.isCompleted()) {
                        StringBuilder data = new StringBuilder();
                        data.append("### DeviceID: ").append(dataModel.getDeviceID()).append("\n");
                        data.append("### LibraryVersion: ").append(dataModel.getvLibrary()).append("\n");
                        data.append("### SDKVersion: ").append(dataModel.getvAndroidSDK());
                        data.append(", AndroidVersion: ").append(dataModel.getvAndroidCode()).append(" (").append(dataModel.getvAndroidName()).append(")");
                        data.append("### Device: ").append(dataModel.getBrandName()).append(" ").append(dataModel.getModelName()).append(" (").append(dataModel.getDeviceCode()).append(")");
                        data.append(dataModel.getCarrierName() != null ? ", Carrier: " + dataModel.getCarrierName() : "");
                        Log.i(TAG, data.toString());

                        dataListener.onGetDeviceData(dataModel);
                    } else {
                        // Not complete yet, so try again in RETRY_DELAY_MS, which is 2000 ms.
                        pollHandler.postDelayed(this, RETRY_DELAY_MS);
                    }
                }
            }.run();

            //Notify device id when it's ready
            new Runnable() {
                @Override
                public void run() {
                    String deviceID = PreferenceUtils.getDeviceID(appContext);
                    // Utils.isset decides whether the stored device id counts as present; until it
                    // does, the check repeats every 2000 ms on deviceIdHandler.
                    if (Utils.isset(deviceID)) {
                        Log.i(TAG, "### DeviceID: " + deviceID);
                        dataListener.onGetDeviceID(deviceID);
                    } else {
                        deviceIdHandler.postDelayed(this, RETRY_DELAY_MS);
                    }
                }
            }.run();
        }

        // This field is only ever assigned an object that implements both IDataListener and IDL,
        // so this block runs only for such listeners.
        if (pushTokenListener != null) {

            //Notify push id when it's ready
            new Runnable() {
                @Override
                public void run() {
                    String pushId = PreferenceUtils.getPushID(appContext);
                    if (Utils.isset(pushId)) {
                        Log.i(TAG, "PushID: " + pushId);
                        pushTokenListener.onGetPToken(pushId);
                    } else {
                        pollHandler.postDelayed(this, RETRY_DELAY_MS);
                    }
                }
            }.run();
        }

        if (readyListener != null) {

            //Notify readyListener when device data is ready
            new Runnable() {
                @Override
                public void run() {
                    // A nonzero device-data timestamp is taken as the sign that the SDK is ready;
                    // 0 means not yet, and the check repeats every 500 ms on readyHandler.
                    long readyTimestamp = PreferenceUtils.getTimestampDeviceData(appContext);
                    if (readyTimestamp != 0) {
                        Log.i(TAG, TAG + " ready");
                        DataModel dataModel = new DataModel(appContext);
                        readyListener.onReady(dataModel);
                    } else {
                        readyHandler.postDelayed(this, 500);
                    }
                }
            }.run();

        }

    }

    /**
     * Metodo externo que muestra un cuadro de diálogo
     * @param context
     * @param title
     * @param message
     * @param positiveButton
     * @param positiveMethod
     * @param negativeButton
     * @param negativeMethod
     */
    public static void createDialog(Context context, String title, @NonNull String message, @NonNull String positiveButton, @NonNull DialogInterface.OnClickListener positiveMethod, String negativeButton, DialogInterface.OnClickListener negativeMethod) {
        // The context must be able to host a window, such as an Activity; the title and negative
        // button are optional and skipped when null.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if(title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(positiveButton, positiveMethod);
        if(negativeButton != null) {
            builder.setNegativeButton(negativeButton, negativeMethod);
        }
        // The dialog cannot be dismissed by the back key or an outside tap, so it closes only
        // through its buttons.
        builder.setCancelable(false);

        builder.show();
    }

    /**
     * Method for create a personalized local notifications
     * @param context
     * @param title
     * @param body
     * @param image
     * @param order
     * @param extra
     */
    public static void createLocalNotification(Context context, String title, @NonNull String body, String image, String order, String extra){
        // Before Android O the five values go to a started service as extras keyed with the
        // LocalNotificationService prefix. From O on they are keyed with the
        // LocalNotificationJobService prefix, and the intent goes to Utils.scheduleIntentJob as
        // job LOCAL_NOTIFICATION_JOB_SERVICE. Only body is marked non-null; a null title, image,
        // order or extra is put as a null extra.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent notify = new Intent(context, LocalNotificationService.class);
            notify.putExtra("LocalNotificationService.Title", title);
            notify.putExtra("LocalNotificationService.Body", body);
            notify.putExtra("LocalNotificationService.ImgUrl", image);
            notify.putExtra("LocalNotificationService.Action", order);
            notify.putExtra("LocalNotificationService.Data", extra);
            context.startService(notify);
        } else {
            Intent notify = new Intent(context, LocalNotificationService.class);
            notify.putExtra("LocalNotificationJobService.Title", title);
            notify.putExtra("LocalNotificationJobService.Body", body);
            notify.putExtra("LocalNotificationJobService.ImgUrl", image);
            notify.putExtra("LocalNotificationJobService.Action", order);
            notify.putExtra("LocalNotificationJobService.Data", extra);
            Utils.scheduleIntentJob(context, LocalNotificationJobService.class, Oblazo.LOCAL_NOTIFICATION_JOB_SERVICE, 0, notify);
        }
    }

}
