/*
 * Handles taps, button presses and dismissals of pushed notifications on the IntentService worker
 * thread. onHandleIntent pulls a PushModel, a NotificationModel, a button model and a canceled
 * flag out of the extras. It takes action, data and the destructive flag from the button if one
 * came, otherwise from the notification. When a push is present it reports the status to the API.
 * Only if an action exists and the push was not canceled does it open the action's activity,
 * subscribe to the button's tags and remove the notification; the helpers read the instance fields
 * set beforehand.
 */
package net.oblazo.pushsdk.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

import net.oblazo.pushsdk.api.OblazoAPIClient;
import net.oblazo.pushsdk.api.callbacks.PushStatusCallback;
import net.oblazo.pushsdk.api.callbacks.TagsSubscribeCallback;
import net.oblazo.pushsdk.api.request.PushStatusRequest;
import net.oblazo.pushsdk.api.request.TagsSubscribeRequest;
import net.oblazo.pushsdk.model.NotificationButtonModel;
import net.oblazo.pushsdk.model.NotificationModel;
import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.utils.NotificationUtils;
import net.oblazo.pushsdk.utils.PreferenceUtils;

/**
 * NotificationService
 * <p>
 * Oblazo
 */
public class NotificationService extends IntentService {

    /**
     * TAG.
     */
    public static final String TAG = "NotificationService";

    /**
     * PUSH_EXTRA.
     */
    public static final String PUSH_EXTRA = "net.oblazo.pushsdk.model.PUSH_EXTRA";

    /**
     * NOTIFICATION_EXTRA.
     */
    public static final String NOTIFICATION_EXTRA = "net.oblazo.pushsdk.service.NOTIFICATION_EXTRA";

    /**
     * BUTTON_EXTRA.
     */
    public static final String BUTTON_EXTRA = "net.oblazo.pushsdk.service.BUTTON_EXTRA";

    /**
     * PUSH_CANCELED_EXTRA.
     */
    public static final String PUSH_CANCELED_EXTRA = "net.oblazo.pushsdk.service.PUSH_CANCELED_EXTRA";

    Context context;

    PushModel pushModel;

    String action;
    String data;
    /**
     * Starts as true from the constructor. An intent carrying neither a button nor a notification
     * model leaves this flag, action and data as the previous intent set them.
     */
    boolean destructive;
    ArrayList<String> tagsToSubscribe;
    /**
     * A value of -1 means no button was pressed; sendPushStatus reports a click only for other
     * values.
     */
    int buttonId = -1;
    /**
     * Set only when extras exist, so an intent without extras keeps the previous value, as
     * pushModel does.
     */
    boolean canceled = false;


    public NotificationService() {
        super(TAG);
        this.destructive = true;
        this.tagsToSubscribe = new ArrayList<>();
    }

    /**
     * onHandleIntent.
     *
     * @param intent intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        this.context = getApplicationContext();
        // The service may handle several intents: a button or its tags must not carry over.
        this.buttonId = -1;
        this.tagsToSubscribe = new ArrayList<>();
        final Bundle extras = intent.getExtras();
        NotificationModel notificationModel = null;
        NotificationButtonModel buttonModel = null;
        if (extras != null) {
            pushModel = extractPushModel(extras);
            notificationModel = extractNotificationModel(extras);
            buttonModel = extractButtonModel(extras);
            canceled = extractCanceled(extras);
        }

        // The button model wins over the notification model: when both are present, the button's
        // action, data and destructive flag are used, and tags come only from a button.
        if (buttonModel != null) {
            this.buttonId = buttonModel.getId();
            this.action = buttonModel.getAction();
            this.data = buttonModel.getData();
            this.destructive = buttonModel.isDestructive();
            // A null tag list keeps the fresh empty list, so the size check below never sees null.
            if (buttonModel.getTagsToSubscribe() != null) {
                this.tagsToSubscribe = buttonModel.getTagsToSubscribe();
            }
        } else if (notificationModel != null) {
            this.action = notificationModel.getAction();
            this.data = notificationModel.getData();
            this.destructive = notificationModel.isDestructive();
        }

        if (pushModel != null) {
            // The status is sent even for canceled pushes or pushes without an action, and before
            // any action is launched.
            sendPushStatus();
            Log.d(TAG, "Action " + action);
            Log.d(TAG, "Data " + data);
            if (action != null && !canceled) {
                launchAction();
                // Tag subscription and cancelling run only after launchAction, and only on the
                // action path; a canceled push gets nothing beyond its status report.
                if (tagsToSubscribe.size() > 0) {
                    subscribeToTags();
                }
                if (destructive) {
                    cancelNotification();
                }
            }
        }
    }

    /**
     * Extract push model from extras.
     *
     * @param extras Bundle
     * @return PushModel
     */
    private PushModel extractPushModel(Bundle extras) {
        PushModel pushModel = null;
        if (extras.containsKey(PUSH_EXTRA)) {
            try {
                // The class loader must be set before getParcelable so the bundle can rebuild a
                // PushModel. Any failure is printed and the method returns null.
                extras.setClassLoader(PushModel.class.getClassLoader());
                pushModel = extras.getParcelable(PUSH_EXTRA);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pushModel;
    }

    /**
     * Extract notification model from extras.
     *
     * @param extras Bundle
     * @return NotificationModel
     */
    private NotificationModel extractNotificationModel(Bundle extras) {
        NotificationModel notificationModel = null;
        if (extras.containsKey(NOTIFICATION_EXTRA)) {
            notificationModel = (NotificationModel) extras.getSerializable(NOTIFICATION_EXTRA);
        }
        return notificationModel;
    }

    /**
     * Extract button model from extras.
     *
     * @param extras Bundle
     * @return NotificationButtonModel
     */
    private NotificationButtonModel extractButtonModel(Bundle extras) {
        NotificationButtonModel buttonModel = null;
        if (extras.containsKey(BUTTON_EXTRA)) {
            buttonModel = (NotificationButtonModel) extras.getSerializable(BUTTON_EXTRA);
        }
        return buttonModel;
    }

    /**
     * Method to check if push notification was canceled.
     *
     * @param extras Bundle
     * @return boolean defininf if push is canceled (true) or not (false).
     */
    private boolean extractCanceled(Bundle extras) {
        boolean isCanceled = false;
        if (extras.containsKey(PUSH_CANCELED_EXTRA)) {
            isCanceled = extras.getBoolean(PUSH_CANCELED_EXTRA, false);
        }
        return isCanceled;
    }

    /**
     * Send push status.
     */
    private void sendPushStatus() {
        PushStatusRequest request = new PushStatusRequest();
        request.setAppToken(PreferenceUtils.getAppToken(context));
        request.setDeviceID(PreferenceUtils.getDeviceID(context));
        request.setMessageID(pushModel.getId());
        // Example: pressing a button with id 2 sets clicked to 2, while a tap on the notification
        // body leaves buttonId at -1 and sets no click.
        if (buttonId != -1) {
            request.setClicked(buttonId);
        }

        // The push status is set here only for cancels; otherwise it is left unset.
        if (canceled) {
            request.setPushStatus(PushStatusRequest.PUSH_CANCELED);
        }

        // For local pushes the request is built but never sent, so only remote pushes are
        // reported.
        if (!pushModel.isLocal()) {
            OblazoAPIClient apiClient = new OblazoAPIClient(context);
            apiClient.pushStatus(request, new PushStatusCallback());
        }
    }

    /**
     * Subscribe to the received tags.
     */
    private void subscribeToTags() {
        TagsSubscribeRequest request = new TagsSubscribeRequest();
        request.setAppToken(PreferenceUtils.getAppToken(context));
        request.setDeviceID(PreferenceUtils.getDeviceID(context));
        request.setTags(tagsToSubscribe);
        OblazoAPIClient apiClient = new OblazoAPIClient(context);
        apiClient.subscribeToTags(request, new TagsSubscribeCallback(null));
    }


    /**
     * Cancel notification.
     */
    private void cancelNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // The push id doubles as the notification id, so this removes the posted notification.
            // For destructive pushes collapseStatusBar has already cancelled it, and cancelling
            // again has no further effect.
            nm.cancel(pushModel.getId());
        }
    }

    /**
     * Launch the action.
     */
    private void launchAction() {
        // A null intent, for an action NotificationUtils cannot map, means nothing is started and
        // the status bar stays open.
        Intent intent = NotificationUtils.getIntent(context, action, data);
        try {
            if (intent != null) {
                // NEW_TASK is required to start an activity from a service context. CLEAR_TASK
                // clears the target task first.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Only the OpenApp action receives the PushModel, under the same PUSH_EXTRA key,
                // so the launched screen can read the push.
                if (action.equals("OpenApp")) {
                    intent.putExtra(PUSH_EXTRA, pushModel);
                }
                // collapseStatusBar also cancels this notification when it is destructive.
                collapseStatusBar();
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collapse the status bar.
     */
    private void collapseStatusBar() {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && destructive) {
                nm.cancel(pushModel.getId());
            }
            // StatusBarManager is reached by reflection. API 16 and below name the method
            // collapse, and later versions name it collapsePanels. Any failure, such as a missing
            // method, is printed and otherwise ignored.
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method method;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                method = statusbarManager.getMethod("collapse");
            } else {
                method = statusbarManager.getMethod("collapsePanels");
            }
            method.setAccessible(true);
            method.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
