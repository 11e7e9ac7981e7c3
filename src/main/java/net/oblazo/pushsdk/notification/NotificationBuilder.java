package net.oblazo.pushsdk.notification;

import android.content.Context;

import net.oblazo.pushsdk.model.NotificationModel;
import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.utils.PreferenceUtils;
import net.oblazo.pushsdk.utils.Utils;

/**
 * Creates Notification Builder
 */
public class NotificationBuilder {

    /**
     * Log tag.
     */
    protected static final String TAG = "NotificationBuilder";

    Context context;

    PushModel pushModel;

    NotificationModel notificationModel;

    /**
     * Constructor of the class
     *
     * @param context Android context
     */
    public NotificationBuilder(Context context) {
        // This constructor leaves pushModel and notificationModel null. build() needs the
        // two-argument constructor, and isOblazoPush returns false.
        this.context = context;
    }

    /**
     * Initialize notification builder with push model
     *
     * @param context context application
     * @param pushModel Push model
     */
    public NotificationBuilder(Context context, PushModel pushModel) {
        this(context);

        this.pushModel = pushModel;

        notificationModel = new NotificationModel();
        notificationModel.setSmallIconBackground(PreferenceUtils.getSmallIconBackgroundColor(context));
        // The id is always copied, and OblazoNotification derives every PendingIntent request
        // code from it. Empty text and URL fields are skipped and keep NotificationModel's
        // defaults.
        notificationModel.setId(pushModel.getId());
        if (Utils.isNotEmpty(pushModel.getTitle())) {
            notificationModel.setTitle(pushModel.getTitle());
        }
        if (Utils.isNotEmpty(pushModel.getBody())) {
            notificationModel.setBody(pushModel.getBody());
        }
        if (Utils.isNotEmpty(pushModel.getIconURL())) {
            notificationModel.setIconURL(pushModel.getIconURL());
        }
        if (Utils.isNotEmpty(pushModel.getImageURL())) {
            notificationModel.setImageURL(pushModel.getImageURL());
        }
        if (Utils.isNotEmpty(pushModel.getGifURL())) {
            notificationModel.setGifURL(pushModel.getGifURL());
        }
        if (Utils.isNotEmpty(pushModel.getAction())) {
            notificationModel.setAction(pushModel.getAction());
            notificationModel.setData(pushModel.getData());
        }
    }

    /**
     * Let's build the notification
     *
     * @return OblazoNotification
     */
    public OblazoNotification build() {
        return new OblazoNotification(this);
    }

    /**
     * Check if the push model is from Oblazo
     *
     * @return true if the push model is from Oblazo or false in other case
     */
    public boolean isOblazoPush(){
        // A push belongs to this app only when its app token equals the one saved in preferences.
        // A missing token yields false.
        if (pushModel != null && Utils.isset(pushModel.getAppToken())
                && pushModel.getAppToken().equals(PreferenceUtils.getAppToken(context))) {
            return true;
        }
        return false;
    }
}
