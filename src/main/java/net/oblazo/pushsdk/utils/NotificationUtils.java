package net.oblazo.pushsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Notification Utils
 */
public class NotificationUtils {

    private static final String LOG_TAG = "NotificationUtils";

    /*************************************************************************************
     * CONSTANTS
     *************************************************************************************/

    /** Open the application stored in the shared preferences */
    public static final String OpenApp = "OpenApp";

    /** Share content */
    public static final String Share = "Share";

    /** Open a link in the browser */
    public static final String OpenURL = "OpenURL";

    /** Open a link in the video player */
    public static final String Video = "Video";

    /** Open call dialer */
    public static final String Click2Call = "Click2Call";

    /** Open Google Play to download an application */
    public static final String Redirect2Market = "Redirect2Market";

    public NotificationUtils() {}

    /**
     * Get intent based on URL type
     * @param context Context.
     * @param type type of URL.
     * @param url URL.
     * @return intent for the type of URL.
     */
    public static Intent getIntent(Context context, String type, String url){
        // The intent stays null for an unknown type, an invalid URL, or an OpenApp class that
        // cannot be resolved, so callers must handle null.
        Intent intent = null;
        // A switch on a null String throws NullPointerException.
        switch (type) {
            case OpenApp:
                // Use the values from the classname and packagename previously stored.
                String className = PreferenceUtils.getClassName(context);
                String packageName = PreferenceUtils.getPackageName(context);
                String activityName = "";

                // Package "com.x" with class "Main" gives "com.x.Main". If only one of the two is
                // stored, it is used alone. If neither is stored, the name stays "" and
                // getOpenAppIntent returns null.
                if (packageName != null && !packageName.equals("")) {
                    activityName = packageName;

                    if (className != null && !className.equals("")) {
                        activityName += ".".concat(className);
                    }
                } else if (className != null && !className.equals("")) {
                    activityName = className;
                }
                intent = getOpenAppIntent(context, activityName);
                break;
            case OpenURL:
                if (URLUtils.isValidURL(url)) {
                    intent = getOpenURLIntent(url);
                } else Log.d(LOG_TAG, "Is not a valid URL: " + url);
                break;
            case Share:
                intent = getShareIntent(url);
                break;
            case Video:
                if (URLUtils.isValidURL(url)) {
                    intent = getVideoIntent(url);
                } else Log.d(LOG_TAG, "Is not a valid URL: " + url);
                break;
            case Click2Call:
                intent = getClick2CallIntent(url);
                break;
            case Redirect2Market:
                intent = getRedirect2MarketIntent(url);
                break;
        }
        return intent;
    }

    /**
     * Get intent for open app.
     * @param context Context.
     * @param url fully qualified name of the activity class.
     * @return intent for open app.
     */
    public static Intent getOpenAppIntent(Context context, String url){
        if (url != null && !url.equals("")) {
            try {
                // forName needs a fully qualified class name. If the class is not found, the
                // exception is caught and null is returned.
                Class launchClass = Class.forName(url);
                if (launchClass != null) {
                    final Intent intent = new Intent(context, launchClass);
                    // CLEAR_TASK only takes effect together with NEW_TASK. The existing task is
                    // cleared before the activity starts.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    return intent;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Get intent for open URL.
     * @param url URL.
     * @return intent for open URL.
     */
    public static Intent getOpenURLIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required when the intent is started from a non-Activity context such as a
        // service or receiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        return intent;
    }

    /**
     * Get intent for sharing a message.
     * @param message Message to share.
     * @return intent for sharing a message.
     */
    public static Intent getShareIntent(String message){
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // setFlags replaces all flags instead of adding to them.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        return sendIntent;
    }

    /**
     * Get intent for reproducing video.
     * @param url Video to reproduce.
     * @return intent for reproducing video.
     */
    public static Intent getVideoIntent(String url){
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        return intent;
    }

    /**
     * Get intent for calling.
     * @param url phone number to call.
     * @return intent for calling.
     */
    public static Intent getClick2CallIntent(String url){
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        intent.setData(Uri.parse("tel:" + url));
        return intent;
    }

    /**
     * Get intent for opening the market on Google Play.
     * @param url package name.
     * @return intent for opening the market on Google Play.
     */
    public static Intent getRedirect2MarketIntent(String url){
        // "com.app|x" is reduced to "com.app". A bare "|" splits into an empty array, so it is
        // kept as is. A null url throws NullPointerException here.
        if (url.contains("|")) {
            String[] data = url.split("\\|");
            if (data.length > 0) {
                url = data[0];
            }
        }
        final Uri uri = Uri.parse("market://details?id=" + url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Return an array with the corresponding type values.
     *
     * @param typeStr type string value.
     * @return array with the corresponding type values.
     */
    public static int[] parseType(String typeStr, boolean withImg) {
        // The result is {type_base, type_msg}. With an image, the base is 8 and the message type
        // depends on the action. For text only, the message type is 0 and the base depends on the
        // action; Share and Click2Call have no case of their own there and get 9, like OpenApp. An
        // unknown typeStr maps like OpenApp, and a null typeStr throws NullPointerException.
        int type_base;
        int type_msg;

        // Message
        if (withImg) {
            //message with image
            type_base = 8;

            switch (typeStr) {
                case OpenApp:
                    type_msg = 6;
                    break;
                case Share:
                    type_msg = 7;
                    break;
                case OpenURL:
                    type_msg = 4;
                    break;
                case Video:
                    type_msg = 5;
                    break;
                case Click2Call:
                    type_msg = 1;
                    break;
                case Redirect2Market:
                    type_msg = 3;
                    break;
                default:
                    type_msg = 6;
            }
        } else {
            //message only text
            type_msg = 0;

            switch (typeStr) {
                case OpenApp:
                    type_base = 9;
                    break;
                case OpenURL:
                    type_base = 4;
                    break;
                case Video:
                    type_base = 5;
                    break;
                case Redirect2Market:
                    type_base = 3;
                    break;
                default:
                    type_base = 9;
            }
        }
        return new int[]{type_base, type_msg};
    }

}
