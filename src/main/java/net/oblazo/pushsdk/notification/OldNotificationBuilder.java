package net.oblazo.pushsdk.notification;

import android.content.Context;

import java.util.ArrayList;

import net.oblazo.pushsdk.R;
import net.oblazo.pushsdk.model.NotificationButtonModel;
import net.oblazo.pushsdk.model.NotificationModel;
import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.utils.PreferenceUtils;
import net.oblazo.pushsdk.utils.URLUtils;
import net.oblazo.pushsdk.utils.Utils;

/**
 * OldNotificationBuilder is a class to build the notifications according to the push type
 */
public class OldNotificationBuilder extends NotificationBuilder {

    //Notification Types
    private static final String typeRedirectToMarket = "net.oblazo.pushsdk.notification.NOTIFICATION_TYPE_REDIRECT_TO_MARKET"; //3  - notifications only with title, text and url to redirect to market
    private static final String typeClickToCall = "net.oblazo.pushsdk.notification.NOTIFICATION_TYPE_CLICK_TO_CALL";          //image subtype 1 - notifications with title, text and phone number to call
    private static final String typeOpenApp = "net.oblazo.pushsdk.notification.NOTIFICATION_TYPE_OPEN_APP";                     //9  - notifications only with title, text and data to open the app
    private static final String typeOpenUrl = "net.oblazo.pushsdk.notification.NOTIFICATION_TYPE_OPEN_URL";                     //4  - notifications only with title, text and url to open in a browser
    private static final String typeImage = "net.oblazo.pushsdk.notification.NOTIFICATION_TYPE_IMAGE";                           //8  - notifications with images
    private static final String typeVideo = "net.oblazo.pushsdk.notification.NOTIFICATION_TYPE_VIDEO";                           //5  - notifications with title, text and 1 youtube button
    private static final String typeShare = "net.oblazo.pushsdk.notification.NOTIFICATION_TYPE_SHARE";                           //image subtype 7 - notifications with title, text and 1 share button
    private static final String typeInteractive = "net.oblazo.pushsdk.notification.NOTIFICATION_TYPE_INTERACTIVE";              //11 - notifications with title, text and 2 buttons to open two different URLs
    private static final String typeInteractiveInterestGroup = "net.oblazo.pushsdk.notification.NOTIFICATION_TYPE_INTERACTIVE_INTEREST_GROUP"; //12 - notifications with title, text and 2 buttons, the first one also subscribes to an interest group
    //Action type of an image notification, from the push subtype; an unknown one opens the app
    String imageActionType = typeOpenApp;
    //Generic; an unknown push type opens the app
    String notificationType = typeOpenApp;


    /**
     * Only a present push with a positive type counts as handled here; type 0 or below returns
     * false.
     */
    @Override
    public boolean isOblazoPush(){
        if (null != pushModel && pushModel.getType()>0){
            return true;
        }
        return false;
    }


    /**
     * Constructor of OldNotificationBuilder
     * @param context Context
     * @param push PushModel
     */
    public OldNotificationBuilder(Context context, PushModel push){
        super(context);

        // Must be set before resolveTypes and the configure calls below, since configureAction and
        // configureButtons read pushModel.
        this.pushModel = push;

        //Create the new notification Model
        notificationModel = new NotificationModel();
        notificationModel.setSmallIconBackground(PreferenceUtils.getSmallIconBackgroundColor(context));

        // push must not be null because it is dereferenced from here on.
        notificationModel.setId(push.getId());

        // An empty or missing title, body or icon URL leaves that model field unset instead of
        // storing an empty value.
        if (Utils.isNotEmpty(push.getTitle()))
            notificationModel.setTitle(push.getTitle());

        if (Utils.isNotEmpty(push.getBody()))
            notificationModel.setBody(push.getBody());

        if (Utils.isNotEmpty(push.getIconURL()))
            notificationModel.setIconURL(push.getIconURL());

        // Types 3, 4, 5, 8, 9, 11 and 12 are mapped. Any other type keeps the open-app default.
        resolveTypes(push.getType(),push.getSubtype(),push.isLaunch());

        // For type 8 the subtype decides the action: 1, 3, 4, 5, 6, 7, 11 or 12, or else the
        // open-app default.
        if (notificationType.equals(typeImage)){
        if (Utils.isNotEmpty(push.getImageURL()))
                notificationModel.setImageURL(push.getImageURL());
            if (Utils.isNotEmpty(push.getGifURL()))
                notificationModel.setGifURL(push.getGifURL());
            //Set default action
            configureAction(imageActionType);
            // Image pushes get buttons only for these action types. Open-app, open-URL and market
            // image pushes get just the default action.
            if (imageActionType.equals(typeClickToCall) || imageActionType.equals(typeShare) ||
                    imageActionType.equals(typeVideo) || imageActionType.equals(typeInteractive) ||
                    imageActionType.equals(typeInteractiveInterestGroup)){
                //Set buttons
                configureButtons(imageActionType);
            }
        }else{
            //Set default action
            configureAction(notificationType);
            // Non-image pushes get buttons only when interactive. A plain video push (type 5) gets
            // the Video action but no YouTube button, unlike image subtype 5.
            if (notificationType.equals(typeInteractive) || notificationType.equals(typeInteractiveInterestGroup)){
                configureButtons(notificationType);
            }
        }

    }

    /**
     * Resolve Types
     * @param type int
     * @param subtype int
     * @param launch boolean
     */
    private void resolveTypes (int type, int subtype, boolean launch){
        // Maps the numeric push type to a type constant. Cases 3, 4 and 5 are repeated inside the
        // image subtype switch.
        switch (type){
            case 3://NOTIFICATION_TYPE_REDIRECT_TO_MARKET
                notificationType = typeRedirectToMarket;
                break;
            case 4://NOTIFICATION_TYPE_OPEN_URL
                // The launch flag turns an open-URL push into an open-app push, so type 4 with
                // launch true becomes typeOpenApp.
                if (launch) {
                    notificationType = typeOpenApp;
                } else {
                    notificationType = typeOpenUrl;
                }
                break;
            case 5://NOTIFICATION_TYPE_VIDEO
                notificationType = typeVideo;
                break;
            case 8://NOTIFICATION_TYPE_IMAGE
                notificationType = typeImage;
                //resolve image subtype
                switch (subtype){
                    // Click-to-call (1) and share (7) exist only as image subtypes and have no
                    // top-level type.
                    case 1:
                        imageActionType = typeClickToCall;
                        break;
                    case 3:
                        imageActionType = typeRedirectToMarket;
                        break;
                    case 4:
                        if (launch) {
                            imageActionType = typeOpenApp;
                        } else {
                            imageActionType = typeOpenUrl;
                        }
                        break;
                    case 5:
                        imageActionType = typeVideo;
                        break;
                    // Subtype 6 opens the app, while the top-level open-app type is 9.
                    case 6:
                        imageActionType = typeOpenApp;
                        break;
                    case 7:
                        imageActionType = typeShare;
                        break;
                    case 11:
                        imageActionType = typeInteractive;
                        break;
                    case 12:
                        imageActionType = typeInteractiveInterestGroup; //2 buttons, the first one subscribes to an interest group
                        break;
                }
                break;
            case 9:
                notificationType = typeOpenApp;
                break;
            case 11:
                notificationType = typeInteractive;
                break;
            case 12:
                notificationType = typeInteractiveInterestGroup;
                break;
        }
    }
    /**
     * Configure the notification action
     * @param type String notification type
     */
    private void configureAction(String type){
        //Set Default Action
        if (type.equals(typeOpenApp)) {
            // Every branch passes the push data through unchanged; only the action name differs.
            notificationModel.setAction("OpenApp");
            notificationModel.setData(pushModel.getData());
        } else if (type.equals(typeOpenUrl)) {
            notificationModel.setAction("OpenURL");
            notificationModel.setData(pushModel.getData());
        } else if (type.equals(typeVideo)) {
            notificationModel.setAction("Video");
            notificationModel.setData(pushModel.getData());
        } else if (type.equals(typeRedirectToMarket)) {
            notificationModel.setAction("Redirect2Market");
            notificationModel.setData(pushModel.getData());
        } else if ((type.equals(typeInteractive) || type.equals(typeInteractiveInterestGroup)) && URLUtils.isValidURL(pushModel.getData())) {
            // Reached only for interactive types whose data passes URLUtils.isValidURL. Other
            // interactive data falls through to OpenApp below.
            notificationModel.setAction("OpenURL");
            notificationModel.setData(pushModel.getData());
        } else {
            // Also the action for click-to-call and share image pushes, whose behaviour lives in
            // their buttons.
            notificationModel.setAction("OpenApp");
            notificationModel.setData(pushModel.getData());
        }
    }
    /**
     * Configure the notification buttons and each button action
     * @param type String notification type
     */
    private void configureButtons(String type){
        // Each handled type always sets a button list, which is empty when its button text is
        // null. Other types leave the buttons untouched.
        if (type.equals(typeClickToCall)) {
            //Phone Button
            ArrayList<NotificationButtonModel> buttons = new ArrayList<>();
            if (null != pushModel.getTextButton1()) {
                int btnIcon = R.drawable.oblazo_ic_phone;
                // The label joins the button text and the phone number, e.g. "Call" and "123" give
                // "Call 123". The number is also the button data.
                buttons.add(
                        new NotificationButtonModel(1,
                                btnIcon,
                                pushModel.getTextButton1()+" "+pushModel.getData(),
                                pushModel.getData(),
                                "Click2Call")
                );
            }
            notificationModel.setButtons(buttons);
        }else if (type.equals(typeShare)) {
            //Share Button
            ArrayList<NotificationButtonModel> buttons = new ArrayList<>();
            if (null != pushModel.getTextButton1()) {
                int btnIcon = R.drawable.oblazo_ic_share;
                // Joins title, body and data with " - ", e.g. "A", "B", "C" give "A - B - C". A
                // null part appears as the text null.
                String data = pushModel.getTitle()+" - "+pushModel.getBody()+ " - "+pushModel.getData();
                buttons.add(
                        new NotificationButtonModel(1,
                                btnIcon, pushModel.getTextButton1(), data, "Share")
                );
            }
            notificationModel.setButtons(buttons);
        }else if (type.equals(typeVideo)) {
            //Video Button
            ArrayList<NotificationButtonModel> buttons = new ArrayList<>();
            if (null != pushModel.getTextButton1()) {
                int btnIcon = R.drawable.oblazo_ic_youtube;
                buttons.add(
                        new NotificationButtonModel(1,
                                btnIcon, pushModel.getTextButton1(), pushModel.getData(), "Video")
                );
            }
            notificationModel.setButtons(buttons);
        }else if (type.equals(typeInteractive)) {
            //Interactive Buttons
            ArrayList<NotificationButtonModel> buttons = new ArrayList<>();
            // The two buttons are independent and keep fixed ids 1 and 2. The second keeps id 2
            // even when the first is absent.
            if (null != pushModel.getTextButton1()) {
                int btnIcon = buttonIcon(PreferenceUtils.getIconButton1(context), R.drawable.oblazo_ic_check);
                buttons.add(
                        new NotificationButtonModel(1,
                                btnIcon, pushModel.getTextButton1(), pushModel.getDataButton1(), "OpenURL")
                );
            }
            if (null != pushModel.getTextButton2()) {
                int btnIcon = buttonIcon(PreferenceUtils.getIconButton2(context), R.drawable.oblazo_ic_close);
                buttons.add(
                        new NotificationButtonModel(2,
                                btnIcon, pushModel.getTextButton2(), pushModel.getDataButton2(), "OpenURL")
                );
            }
            notificationModel.setButtons(buttons);
        }else if (type.equals(typeInteractiveInterestGroup)) {
            //Interactive Buttons, the first one subscribes to the interest group in the push data
            ArrayList<NotificationButtonModel> buttons = new ArrayList<>();
            if (null != pushModel.getTextButton1()) {
                int btnIcon = buttonIcon(PreferenceUtils.getIconButton1(context), R.drawable.oblazo_ic_check);
                NotificationButtonModel button = new NotificationButtonModel(1,
                                btnIcon, pushModel.getTextButton1(), pushModel.getDataButton1(), "OpenURL");
                // Here the push data is the interest group tag, and only button 1 subscribes to
                // it.
                ArrayList<String> interest_groups = new ArrayList<>();
                interest_groups.add(pushModel.getData());
                button.setTagsToSubscribe(interest_groups);
                buttons.add(button);
            }
            if (null != pushModel.getTextButton2()) {
                int btnIcon = buttonIcon(PreferenceUtils.getIconButton2(context), R.drawable.oblazo_ic_close);
                buttons.add(
                        new NotificationButtonModel(2,
                                btnIcon, pushModel.getTextButton2(), pushModel.getDataButton2(), "OpenURL")
                );
            }
            notificationModel.setButtons(buttons);
        }
    }

    /**
     * The icon the app set for a button slot (Oblazo.setButtonIcon1/2), or the SDK's own.
     */
    private static int buttonIcon(int appIcon, int sdkIcon) {
        return appIcon != 0 ? appIcon : sdkIcon;
    }
}
