/*
 * Turns the NotificationModel and PushModel held by a NotificationBuilder into an Android
 * Notification. The constructor does all the loading and building at once. It resolves the app
 * icon and name and the small and large icons, downloads the optional big image, then picks a
 * builder by API level: the platform Notification.Builder with a channel on 26+,
 * NotificationCompat on 16–25, and a bare compat builder below 16. createNotification is called
 * afterwards to attach tap and dismiss PendingIntents aimed at NotificationService and to add
 * sound, lights and vibration. When a GIF URL is present its frames are decoded during building,
 * and updateImage then steps through them, writing each frame into the shared custom RemoteViews
 * and returning the wait before the next one.
 */
package net.oblazo.pushsdk.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.oblazo.pushsdk.R;
import net.oblazo.pushsdk.activity.NotificationActivity;
import net.oblazo.pushsdk.model.NotificationButtonModel;
import net.oblazo.pushsdk.model.NotificationModel;
import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.service.NotificationService;
import net.oblazo.pushsdk.utils.GifDecoder;
import net.oblazo.pushsdk.utils.PreferenceUtils;
import net.oblazo.pushsdk.utils.Utils;

/**
 * Creating a OblaZo Notification
 */
public class OblazoNotification {

    /**
     * Log tag.
     */
    public static final String TAG = "oblazoNotification";
    
    /**
     * Action keys passed to createActionIntent, whose switch matches on these exact strings; any
     * other string yields a null PendingIntent.
     */
    private static final String CLICK_ACTION = "click";
    
    private static final String CANCEL_ACTION = "cancel";

    /**
     * Context application.
     */
    private Context context;

    /**
     * Notification model.
     */
    private NotificationModel notificationModel;

    /**
     * Notification id.
     */
    private int id;

    /**
     * Push model.
     */
    private PushModel pushModel;

    /**
     * Notification image.
     */
    private Bitmap image = null;

    /**
     * Compat builder.
     */
    private NotificationCompat.Builder compatBuilder = null;

    /**
     * Compat notification extender.
     */
    private NotificationCompat.WearableExtender compatWearableExtender = null;

    /**
     * Channel builder.
     */
    private Notification.Builder builder = null;

    /**
     * Channel notification extender.
     */
    private Notification.WearableExtender wearableExtender = null;

    /**
     * Custom RemoteViews.
     */
    private RemoteViews remoteViews = null;

    /**
     * Small icon resource id.
     */
    private int smallIconResId;

    /**
     * Small icon image.
     */
    private Bitmap smallIconBitmap = null;

    /**
     * Large icon image.
     */
    private Bitmap largeIconBitmap = null;

    /**
     * App icon resource id.
     */
    private int appIconResId;

    /**
     * App name.
     */
    private String appName;

    /**
     * Indicates whether the gif is loaded or not.
     */
    private boolean gifLoaded = false;

    /**
     * Gif decoder.
     */
    GifDecoder gifDecoder = null;

    /**
     * Gif frame count.
     */
    int frameCount = 0;

    /**
     * Current gif frame.
     */
    Bitmap gifFrame = null;

    /**
     * OblazoNotification constructor.
     *
     * @param builder NotificationBuilder
     */
    public OblazoNotification(NotificationBuilder builder) {
        context = builder.context;
        pushModel = builder.pushModel;
        notificationModel = builder.notificationModel;
        id = builder.notificationModel.getId();
        // initialize runs inside the constructor, so constructing blocks on the icon, image and
        // GIF downloads. Picasso's synchronous get() and network access through URL.openStream
        // both refuse to run on the Android main thread, so this must be constructed on a worker
        // thread.
        initialize();
    }

    /**
     * Retrieve notification id.
     *
     * @return int
     */
    public int getID() {
        // The id is copied from the NotificationModel at construction and is also the base of
        // every PendingIntent request code built in this class.
        return id;
    }

    /**
     * Initialize needed resources.
     */
    private void initialize() {
        // Order matters. The app icon id must be resolved first because loadSmallIcon and
        // loadLargeIcon fall back to it. The image must be loaded before buildByApiLevel, because
        // whether image is null decides between the custom image layout and the big-text style.
        loadAppIcon();
        loadAppName();
        loadSmallIcon();
        loadLargeIcon();
        if (notificationModel.getImageURL() != null) {
            loadImage();
        }
        buildByApiLevel();
    }

    /**
     * Loads app icon.
     */
    private void loadAppIcon() {
        // A missing package leaves appIconResId at 0, which both icon loaders treat as having no
        // app icon and skip.
        try {
            appIconResId = Utils.getAppIcon(context);
        } catch (PackageManager.NameNotFoundException e) {
            appIconResId = 0;
            e.printStackTrace();
        }
    }

    /**
     * Loads app name.
     */
    private void loadAppName() {
        // On failure appName stays null, and the custom layouts then leave the app_name view
        // untouched because they check it with Utils.isset.
        try {
            appName = Utils.getAppName(context);
        } catch (PackageManager.NameNotFoundException e) {
            appName = null;
            e.printStackTrace();
        }
    }

    /**
     * Loads notification's small icon.
     */
    private void loadSmallIcon() {
        // Resolution order is the preference resource, else the app icon, else nothing. For
        // example, preference 0 and app icon id n give smallIconResId = n. If both are 0,
        // smallIconResId stays 0, smallIconBitmap stays null, and the base steps set no small
        // icon.
        smallIconResId = PreferenceUtils.getIconSmall(context);
        if (smallIconResId != 0) {
            smallIconBitmap = Utils.drawableToBitmap(Utils.drawableFromResource(context, smallIconResId));
        } else if (appIconResId != 0) {
            smallIconResId = appIconResId;
            smallIconBitmap = Utils.drawableToBitmap(Utils.drawableFromResource(context, smallIconResId));
        }
    }

    /**
     * Loads notification's large icon.
     */
    private void loadLargeIcon() {
        // Priority is the icon URL, then the preference resource, then the app icon. A URL that
        // fails to download leaves largeIconBitmap null without trying the two resource fallbacks,
        // since they sit in else branches. Picasso's get() fetches synchronously on the calling
        // thread.
        int iconResId = PreferenceUtils.getIcon(context);
        if (notificationModel.getIconURL() != null) {
            try {
                largeIconBitmap = Picasso.get().load(notificationModel.getIconURL()).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (iconResId != 0) {
            largeIconBitmap = Utils.drawableToBitmap(Utils.drawableFromResource(context, iconResId));
        } else if (appIconResId != 0) {
            largeIconBitmap = Utils.drawableToBitmap(Utils.drawableFromResource(context, appIconResId));
        }
    }

    /**
     * Loads notification image.
     */
    private void loadImage() {
        // Any exception, including an IOException from Picasso's synchronous fetch, is caught and
        // leaves image null, which sends building to the big-text style instead of the custom
        // image layout.
        try {
            Log.d(TAG, " ");
            Log.d(TAG, "Loading the image in the notification...");
            Log.d(TAG, " ");
            image = Picasso.get().load(notificationModel.getImageURL()).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks API level and build the notification base.
     */
    private void buildByApiLevel() {
        Log.d(TAG, " ");
        Log.d(TAG, "Image loaded in the notification");
        Log.d(TAG, " ");
        // SDK 26 and above use the platform builder with a channel id. SDK 16 to 25 use
        // NotificationCompat with styles and the custom layout. Below 16, only title, body and
        // actions are set. Each path fills either builder or compatBuilder, and createNotification
        // later picks between them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            buildChannelNotification();
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            buildStyledNotification();
        } else {
            buildLegacyNotification();
        }
    }

    /**
     * Shared base first, then the expanded content: the custom image layout when an image
     * downloaded, otherwise the big-text style.
     */
    @RequiresApi(api = android.os.Build.VERSION_CODES.O)
    private void buildChannelNotification() {
        applyChannelBase();
        if (image != null) {
            buildChannelCustomView();
        } else {
            buildChannelBigText();
        }
    }

    /**
     * Same split as the channel path, on the compat builder; runs on SDK 16 to 25.
     */
    private void buildStyledNotification() {
        applyCompatBase();
        if (image != null) {
            buildCompatCustomView();
        } else {
            buildCompatBigText();
        }
    }

    /**
     * Runs below SDK 16 only. It sets no icon, colour, large icon or style and never calls
     * loadGif, so isGif returns false and updateImage does nothing for notifications built here.
     * Each button becomes an action whose PendingIntent opens NotificationActivity with the push
     * and the button as extras.
     */
    private void buildLegacyNotification() {
        compatBuilder = new NotificationCompat.Builder(context);
        compatWearableExtender = new NotificationCompat.WearableExtender();
        if (notificationModel.getTitle() != null && !notificationModel.getTitle().equals("")) {
            compatBuilder.setContentTitle(notificationModel.getTitle());
        }
        if (notificationModel.getBody()!= null && !notificationModel.getBody().equals("")) {
            compatBuilder.setContentText(notificationModel.getBody());
        }
        if (notificationModel.getButtons().size() > 0) {
            for (NotificationButtonModel button : notificationModel.getButtons()) {
                Intent actionIntent = new Intent(context, NotificationActivity.class);
                actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actionIntent.putExtra("net.oblazo.pushsdk.model.PUSH_EXTRA", pushModel);
                actionIntent.putExtra("net.oblazo.pushsdk.service.BUTTON_EXTRA", button);
                // The request code is id * 10 + button id, so each button of a notification gets
                // its own PendingIntent: id 7 gives 71 for button 1 and 72 for button 2.
                // FLAG_UPDATE_CURRENT replaces the extras when a PendingIntent with the same code
                // and intent already exists.
                PendingIntent actionPendingIntent = PendingIntent.getActivity(context,
                        notificationModel.getId() * 10 + button.getId(),
                        actionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                compatBuilder.addAction(button.getIcon(), button.getText(), actionPendingIntent);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    context.getResources().getDrawable(button.getIcon(), null).setTint(Color.WHITE);
                }
                // The same PendingIntent is also added to the wearable extender so a paired watch
                // shows the buttons; the extender is attached later in applyCompatOptions.
                compatWearableExtender.addAction(
                        new NotificationCompat.Action.Builder(button.getIcon(),
                                button.getText(), actionPendingIntent).build()
                );
            }
        }
    }

    /**
     * Sets the fields shared by both channel layouts on a fresh platform builder bound to
     * Channel.CHANNEL_ID. It must run before buildChannelCustomView or buildChannelBigText, which
     * both write to builder and wearableExtender without creating them.
     */
    @RequiresApi(api = android.os.Build.VERSION_CODES.O)
    private void applyChannelBase() {
        // Crear notificación para API+ 26
        builder = new Notification.Builder(context, Channel.CHANNEL_ID);
        wearableExtender = new Notification.WearableExtender();
        if (smallIconResId != 0) {
            builder.setSmallIcon(smallIconResId);
            wearableExtender.setContentIcon(smallIconResId);
        }
        if (largeIconBitmap != null) {
            builder.setLargeIcon(largeIconBitmap);
        }
        // The colour string is copied from preferences by NotificationBuilder. Color.parseColor
        // accepts forms such as "#RRGGBB" or "#AARRGGBB".
        if (Utils.isset(notificationModel.getSmallIconBackground())) {
            builder.setColor(Color.parseColor(notificationModel.getSmallIconBackground()));
        }
        if (Utils.isset(notificationModel.getTitle())) {
            builder.setContentTitle(notificationModel.getTitle());
        }
        if (Utils.isset(notificationModel.getBody())) {
            builder.setContentText(notificationModel.getBody());
        }
        //obtenemos el gif
        if (Utils.isset(notificationModel.getGifURL())) {
            // Decoding runs in the base step, so it happens whether or not an image downloaded and
            // whichever expanded layout follows.
            Log.d(TAG, "Decoding GIF...");
            loadGif();
        }
    }

    /**
     * Fills the custom expanded layout. It places the static image in R.id.image and as the watch
     * background, then sets title, body, large icon, small icon and up to two button slots. It is
     * called only from the SDK 26+ path.
     */
    @RequiresApi(api = android.os.Build.VERSION_CODES.N)
    private void buildChannelCustomView() {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        remoteViews.setImageViewBitmap(R.id.image, image);
        wearableExtender.setBackground(image);
        if (notificationModel.getTitle() != null && notificationModel.getTitle().length() > 0) {
            remoteViews.setTextViewText(R.id.title, notificationModel.getTitle());
        }
        if (notificationModel.getBody()!= null && notificationModel.getBody().length() > 0) {
            remoteViews.setTextViewText(R.id.body, notificationModel.getBody());
        }
        if (largeIconBitmap != null) {
            remoteViews.setImageViewBitmap(R.id.large_icon, largeIconBitmap);
        }
        // On SDK 24+ the small icon bitmap is recoloured with the background colour, and the app
        // name is shown in that same colour. On 21 to 23 the small_icon_background drawable is
        // tinted, drawn behind the icon, and its container made visible. The tinted bitmap
        // replaces smallIconBitmap itself.
        if (smallIconBitmap != null) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                smallIconBitmap = Utils.tintBitmap(smallIconBitmap,
                        Color.parseColor(notificationModel.getSmallIconBackground()));
                if (Utils.isset(appName)) {
                    remoteViews.setTextViewText(R.id.app_name, appName);
                    remoteViews.setTextColor(R.id.app_name,
                            Color.parseColor(notificationModel.getSmallIconBackground()));
                }
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Drawable smallIconBackgroundDrawable = context.getResources()
                        .getDrawable(R.drawable.small_icon_background, null);
                smallIconBackgroundDrawable.setTint(Color.parseColor(notificationModel.getSmallIconBackground()));
                remoteViews.setImageViewBitmap(R.id.small_icon_background,
                        Utils.drawableToBitmap(smallIconBackgroundDrawable));
                remoteViews.setViewVisibility(R.id.small_icon_content, View.VISIBLE);
            }
            remoteViews.setImageViewBitmap(R.id.small_icon, smallIconBitmap);
        }
        // Button id 1 fills the button1 views and any other id fills button2, so two buttons with
        // the same non-1 id write to the same slot and the later one wins. Request codes follow id
        // * 10 + button id, as on the legacy path.
        if (notificationModel.getButtons().size() > 0) {
            remoteViews.setViewVisibility(R.id.buttons_content, View.VISIBLE);
            for (NotificationButtonModel button : notificationModel.getButtons()) {
                Intent actionIntent = new Intent(context, NotificationActivity.class);
                actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actionIntent.putExtra("net.oblazo.pushsdk.model.PUSH_EXTRA", pushModel);
                actionIntent.putExtra("net.oblazo.pushsdk.service.BUTTON_EXTRA", button);
                PendingIntent actionPendingIntent = PendingIntent.getActivity(context,
                        notificationModel.getId() * 10 + button.getId(),
                        actionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                int buttonResId;
                int buttonTextResId;
                int buttonIconResId;
                if (button.getId() == 1) {
                    buttonResId = R.id.button1;
                    buttonTextResId = R.id.text_button1;
                    buttonIconResId = R.id.icon_button1;
                } else {
                    buttonResId = R.id.button2;
                    buttonTextResId = R.id.text_button2;
                    buttonIconResId = R.id.icon_button2;
                }
                // Each used slot is made visible, labelled, and given the button's PendingIntent
                // as its click target; the same intent also goes to the watch as an action.
                remoteViews.setViewVisibility(buttonResId, View.VISIBLE);
                remoteViews.setTextViewText(buttonTextResId, button.getText());
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    remoteViews.setTextColor(buttonTextResId, Color.parseColor(notificationModel.getSmallIconBackground()));
                }
                remoteViews.setOnClickPendingIntent(buttonResId, actionPendingIntent);
                wearableExtender.addAction(new Notification.Action
                        .Builder(button.getIcon(), button.getText(), actionPendingIntent).build());
                // An icon id of 0 leaves the slot's icon view as the layout defines it. On 24+ the
                // icon is loaded as a bitmap and tinted with the background colour; below that the
                // resource is set directly.
                if (button.getIcon() != 0) {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        Bitmap icon = Utils.drawableToBitmap(Utils.drawableFromResource(context, button.getIcon()));
                        icon = Utils.tintBitmap(icon, Color.parseColor(notificationModel.getSmallIconBackground()));
                        remoteViews.setImageViewBitmap(buttonIconResId, icon);
                    } else {
                        remoteViews.setImageViewResource(buttonIconResId, button.getIcon());
                    }
                }
            }
        }
        // The layout is only the expanded view; the collapsed notification still shows the
        // standard title and text set in applyChannelBase.
        builder.setCustomBigContentView(remoteViews);
    }

    /**
     * Without an image, the expanded view is a BigTextStyle carrying the full title and body.
     * Buttons become standard actions on both the notification and the wearable extender, with the
     * same request codes as elsewhere.
     */
    @RequiresApi(api = android.os.Build.VERSION_CODES.KITKAT_WATCH)
    private void buildChannelBigText() {
        Notification.BigTextStyle style = new Notification.BigTextStyle();
        if (Utils.isset(notificationModel.getTitle())) {
            style = style.setBigContentTitle(notificationModel.getTitle());
        }
        if (Utils.isset(notificationModel.getBody())) {
            style = style.bigText(notificationModel.getBody());
        }
        builder.setStyle(style);
        if (notificationModel.getButtons().size() > 0) {
            for (NotificationButtonModel button : notificationModel.getButtons()) {
                Intent actionIntent = new Intent(context, NotificationActivity.class);
                actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actionIntent.putExtra("net.oblazo.pushsdk.model.PUSH_EXTRA", pushModel);
                actionIntent.putExtra("net.oblazo.pushsdk.service.BUTTON_EXTRA", button);
                PendingIntent actionPendingIntent = PendingIntent.getActivity(context,
                        notificationModel.getId() * 10 + button.getId(),
                        actionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(button.getIcon(), button.getText(), actionPendingIntent);
                wearableExtender.addAction(
                        new Notification.Action.Builder(button.getIcon(),
                                button.getText(), actionPendingIntent).build()
                );
            }
        }
    }

    /**
     * Compat counterpart of applyChannelBase, used on SDK 16 to 25;
     * NotificationCompat.Builder(Context) takes no channel id. It likewise must run before the
     * compat layout methods, which assume compatBuilder and compatWearableExtender exist.
     */
    private void applyCompatBase() {
        compatBuilder = new NotificationCompat.Builder(context);
        compatWearableExtender = new NotificationCompat.WearableExtender();
        if (smallIconResId != 0) {
            compatBuilder.setSmallIcon(smallIconResId);
            compatWearableExtender.setContentIcon(smallIconResId);
        }
        if (largeIconBitmap != null) {
            compatBuilder.setLargeIcon(largeIconBitmap);
        }
        if (Utils.isset(notificationModel.getSmallIconBackground())) {
            compatBuilder.setColor(Color.parseColor(notificationModel.getSmallIconBackground()));
        }
        if (Utils.isset(notificationModel.getTitle())) {
            compatBuilder.setContentTitle(notificationModel.getTitle());
        }
        if (Utils.isset(notificationModel.getBody())) {
            compatBuilder.setContentText(notificationModel.getBody());
        }
        //obtenemos el gif
        if (Utils.isset(notificationModel.getGifURL())) {
            Log.d(TAG, "Decoding GIF...");
            loadGif();
        }
    }

    /**
     * Same layout filling as buildChannelCustomView, on the compat builder. On SDK 16 to 20
     * neither icon branch runs, so the small icon is shown untinted, with no background drawable
     * and no app name.
     */
    private void buildCompatCustomView() {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        remoteViews.setImageViewBitmap(R.id.image, image);
        compatWearableExtender.setBackground(image);
        if (notificationModel.getTitle() != null && notificationModel.getTitle().length() > 0) {
            remoteViews.setTextViewText(R.id.title, notificationModel.getTitle());
        }
        if (notificationModel.getBody()!= null && notificationModel.getBody().length() > 0) {
            remoteViews.setTextViewText(R.id.body, notificationModel.getBody());
        }
        if (largeIconBitmap != null) {
            remoteViews.setImageViewBitmap(R.id.large_icon, largeIconBitmap);
        }
        if (smallIconBitmap != null) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                smallIconBitmap = Utils.tintBitmap(smallIconBitmap,
                        Color.parseColor(notificationModel.getSmallIconBackground()));
                if (Utils.isset(appName)) {
                    remoteViews.setTextViewText(R.id.app_name, appName);
                    remoteViews.setTextColor(R.id.app_name,
                            Color.parseColor(notificationModel.getSmallIconBackground()));
                }
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Drawable smallIconBackgroundDrawable = context.getResources()
                        .getDrawable(R.drawable.small_icon_background, null);
                smallIconBackgroundDrawable.setTint(Color.parseColor(notificationModel.getSmallIconBackground()));
                remoteViews.setImageViewBitmap(R.id.small_icon_background,
                        Utils.drawableToBitmap(smallIconBackgroundDrawable));
                remoteViews.setViewVisibility(R.id.small_icon_content, View.VISIBLE);
            }
            remoteViews.setImageViewBitmap(R.id.small_icon, smallIconBitmap);
        }
        if (notificationModel.getButtons().size() > 0) {
            remoteViews.setViewVisibility(R.id.buttons_content, View.VISIBLE);
            for (NotificationButtonModel button : notificationModel.getButtons()) {
                Intent actionIntent = new Intent(context, NotificationActivity.class);
                actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actionIntent.putExtra("net.oblazo.pushsdk.model.PUSH_EXTRA", pushModel);
                actionIntent.putExtra("net.oblazo.pushsdk.service.BUTTON_EXTRA", button);
                PendingIntent actionPendingIntent = PendingIntent.getActivity(context,
                        notificationModel.getId() * 10 + button.getId(),
                        actionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                int buttonResId;
                int buttonTextResId;
                int buttonIconResId;
                if (button.getId() == 1) {
                    buttonResId = R.id.button1;
                    buttonTextResId = R.id.text_button1;
                    buttonIconResId = R.id.icon_button1;
                } else {
                    buttonResId = R.id.button2;
                    buttonTextResId = R.id.text_button2;
                    buttonIconResId = R.id.icon_button2;
                }
                remoteViews.setViewVisibility(buttonResId, View.VISIBLE);
                remoteViews.setTextViewText(buttonTextResId, button.getText());
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    remoteViews.setTextColor(buttonTextResId, Color.parseColor(notificationModel.getSmallIconBackground()));
                }
                remoteViews.setOnClickPendingIntent(buttonResId, actionPendingIntent);
                compatWearableExtender.addAction(new NotificationCompat.Action
                                .Builder(button.getIcon(), button.getText(), actionPendingIntent)
                        .build());
                if (button.getIcon() != 0) {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        Bitmap icon = Utils.drawableToBitmap(Utils.drawableFromResource(context, button.getIcon()));
                        icon = Utils.tintBitmap(icon, Color.parseColor(notificationModel.getSmallIconBackground()));
                        remoteViews.setImageViewBitmap(buttonIconResId, icon);
                    } else {
                        remoteViews.setImageViewResource(buttonIconResId, button.getIcon());
                    }
                }
            }
        }
        compatBuilder.setCustomBigContentView(remoteViews);
    }

    /**
     * Compat big-text fallback, with the same button handling as buildChannelBigText.
     */
    private void buildCompatBigText() {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        if (Utils.isset(notificationModel.getTitle())) {
            style = style.setBigContentTitle(notificationModel.getTitle());
        }
        if (Utils.isset(notificationModel.getBody())) {
            style = style.bigText(notificationModel.getBody());
        }
        compatBuilder.setStyle(style);
        if (notificationModel.getButtons().size() > 0) {
            for (NotificationButtonModel button : notificationModel.getButtons()) {
                Intent actionIntent = new Intent(context, NotificationActivity.class);
                actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actionIntent.putExtra("net.oblazo.pushsdk.model.PUSH_EXTRA", pushModel);
                actionIntent.putExtra("net.oblazo.pushsdk.service.BUTTON_EXTRA", button);
                PendingIntent actionPendingIntent = PendingIntent.getActivity(context,
                        notificationModel.getId() * 10 + button.getId(),
                        actionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                compatBuilder.addAction(button.getIcon(), button.getText(), actionPendingIntent);
                compatWearableExtender.addAction(
                        new NotificationCompat.Action.Builder(button.getIcon(),
                                button.getText(), actionPendingIntent).build()
                );
            }
        }
    }

    /**
     * Add missing parameters and returns the notification
     *
     * @return Notification to be shown
     */
    public Notification createNotification() {
        // builder is only created on the SDK 26+ path, so this routes 26+ to the platform finisher
        // and everything else to compatBuilder. The N check satisfies the finisher's RequiresApi
        // annotation.
        if (builder != null && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return finishChannelNotification(context, builder);
        }
        return finishCompatNotification(context, compatBuilder);
    }

    @RequiresApi(android.os.Build.VERSION_CODES.N)
    private Notification finishChannelNotification(Context context, Notification.Builder builder) {
        // Fresh tap and dismiss PendingIntents are made on each call and attached before the
        // notification is built.
        builder = applyChannelOptions(
                builder,
                createActionIntent(context, NotificationService.class, CLICK_ACTION),
                createActionIntent(context, NotificationService.class, CANCEL_ACTION)
        );
        return finalizeChannelNotification(builder);
    }

    private Notification finishCompatNotification(Context context, NotificationCompat.Builder builder) {
        builder = applyCompatOptions(
                builder,
                createActionIntent(context, NotificationService.class, CLICK_ACTION),
                createActionIntent(context, NotificationService.class, CANCEL_ACTION)
        );
        return finalizeCompatNotification(builder);
    }

    /**
     * Both intents target the given service and carry the push as an extra. Tap adds the
     * NotificationModel, and dismiss adds PUSH_CANCELED_EXTRA = true. Request codes keep the two
     * apart because PendingIntent matching ignores extras: for id 7, tap uses 7 and dismiss uses
     * 79, while button activities use 71 and 72. FLAG_ONE_SHOT lets each fire once.
     */
    private PendingIntent createActionIntent(Context context, Class<?> destination, String action) {
        Intent intent = new Intent(context, destination);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("net.oblazo.pushsdk.model.PUSH_EXTRA", pushModel);
        PendingIntent pendingIntent = null;
        switch (action) {
            case CLICK_ACTION:
                intent.putExtra("net.oblazo.pushsdk.service.NOTIFICATION_EXTRA", notificationModel);
                pendingIntent = PendingIntent.getService(
                        context, notificationModel.getId(), intent,
                        PendingIntent.FLAG_ONE_SHOT
                );
                break;
            case CANCEL_ACTION:
                intent.putExtra("net.oblazo.pushsdk.service.PUSH_CANCELED_EXTRA", true);
                pendingIntent = PendingIntent.getService(
                        context, notificationModel.getId() * 10 + 9, intent,
                        PendingIntent.FLAG_ONE_SHOT
                );
                break;
        }
        return pendingIntent;
    }
    
    /**
     * Sets the tap and dismiss intents, and auto-cancel so a tap removes the notification. It sets
     * maximum priority, which only matters before SDK 26 since channels decide importance after
     * that. It also sets public lock-screen visibility and groups by package name so all of this
     * app's pushes bundle together. The wearable extender is applied last, carrying the actions
     * and background added earlier.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private Notification.Builder applyChannelOptions(Notification.Builder builder,
                                                     PendingIntent clickIntent, PendingIntent cancelIntent) {
        builder.setContentIntent(clickIntent);
        builder.setDeleteIntent(cancelIntent);
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setGroup(context.getPackageName());
        if (wearableExtender != null) {
            builder.extend(wearableExtender);
        }
        return builder;
    }
    
    /**
     * Compat mirror of applyChannelOptions, applying the same options to the compat builder and
     * its extender.
     */
    private NotificationCompat.Builder applyCompatOptions(NotificationCompat.Builder builder,
                                                          PendingIntent clickIntent, PendingIntent cancelIntent) {
        builder.setContentIntent(clickIntent);
        builder.setDeleteIntent(cancelIntent);
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setGroup(context.getPackageName());
        if (compatWearableExtender != null) {
            builder.extend(compatWearableExtender);
        }
        return builder;
    }
    
    /**
     * Only vibrate mode sets a pattern, a 100 ms wait then 300 ms of vibration. Normal and silent
     * modes, or a null AudioManager, leave vibrate as the builder left it.
     */
    private Notification applyRingerVibration(Notification notification) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            switch (audio.getRingerMode()) {
                case AudioManager.RINGER_MODE_VIBRATE:
                    notification.vibrate = new long[]{100, 300};
                    break;
            }
        }
        return notification;
    }
    
    /**
     * Adds default sound and lights to whatever the builder set, then vibration by ringer mode.
     * FLAG_ONLY_ALERT_ONCE makes reposting under an id that is already showing update it without
     * sounding or vibrating again.
     */
    private Notification finalizeChannelNotification(Notification.Builder builder) {
        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        Notification result = applyRingerVibration(notification);
        result.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        return result;
    }
    
    /**
     * Same finishing steps as finalizeChannelNotification, for a notification built by the compat
     * builder.
     */
    private Notification finalizeCompatNotification(NotificationCompat.Builder builder) {
        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        Notification result = applyRingerVibration(notification);
        result.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        return result;
    }

    /**
     * Verifies if the notification is a gif
     *
     * @return true if the notification is a gif or false in other case
     */
    public boolean isGif() {
        // Returns false at once when no decoder exists, which covers when loadGif never ran or the
        // stream failed to open. With a decoder, it loops until gifLoaded is true, then reports
        // whether any frames decoded. loadGif sets gifDecoder before gifLoaded, so a call made
        // from another thread during decoding spins until decoding ends.
        boolean isGifDetected = false;
        boolean isVerifying = true;
        while (isVerifying) {
            if (gifDecoder != null) {
                if (gifLoaded) {
                    isGifDetected = frameCount > 0;
                    isVerifying = false;
                }
            } else {
                isVerifying = false;
            }
        }
        return isGifDetected;
    }

    /**
     * Loads gif
     */
    private void loadGif() {
        // A URL that fails to open leaves gifDecoder null but still sets gifLoaded, so isGif
        // reports false and updateImage does nothing. This includes a malformed URL, since
        // MalformedURLException is an IOException. On success, the whole stream is decoded up
        // front, frameCount recorded, the pointer reset to 0, and the first frame read into
        // gifFrame before the stream is closed.
        String gifURL = notificationModel.getGifURL();
        InputStream gifStream = null;
        try {
            gifStream = new URL(gifURL).openStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (gifStream != null) {
            gifDecoder = new GifDecoder();
            gifDecoder.read(gifStream, 0);
            frameCount = gifDecoder.getFrameCount();
            Log.d(TAG, "GIF frame count: " + frameCount);
            gifDecoder.framePointer = 0;
            gifFrame = gifDecoder.getNextFrame();
            try {
                gifStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        gifLoaded = true;
    }

    /**
     * Shows the next gif frame
     *
     * @return Gif delay
     */
    public int updateImage() {
        // Returns 0 when nothing is animated: no decoder, no first frame, or a saved index at or
        // past frameCount.
        int delay = 0;
        if (gifDecoder != null) {
            if (gifLoaded && gifFrame != null) {
                // Steps the saved index with wrap-around. With frameCount 3, index 0 becomes 1, 1
                // becomes 2, and 2 becomes 3, which wraps to 0. The delay is read before
                // framePointer is set to the new index, so it uses whatever index the decoder
                // holds after getNextFrame.
                int currentDecoderIndex = gifDecoder.framePointer;
                if (currentDecoderIndex < frameCount) {
                    gifFrame = gifDecoder.getNextFrame();
                    currentDecoderIndex = currentDecoderIndex + 1;
                    if (currentDecoderIndex >= frameCount) {
                        currentDecoderIndex = 0;
                    }
                    delay = getFrameDelay(gifDecoder);
                    gifDecoder.framePointer = currentDecoderIndex;
                    Log.d(TAG, "Gif frame index: " + gifDecoder.framePointer);
                }
                // The frame is written even when the index check fails, so the last decoded frame
                // is reapplied to the layout.
                setCustomImage(gifFrame);
            }
        }
        return delay;
    }

    /**
     * Retrieves current frame delay.
     *
     * @param decoder Gif Decoder
     *
     * @return delay
     */
    private int getFrameDelay(GifDecoder decoder) {
        // Delays at or below 50 are raised to 50, so a frame coded with 0 or 20 still waits 50
        // while 100 stays 100. Because of this, a non-zero return from updateImage always means a
        // frame was advanced.
        int delay = decoder.getDelay(decoder.framePointer);
        if (delay <= 50) {
            delay = 50;
        }
        return delay;
    }

    /**
     * Update the RemoteViews
     *
     * @param bitmap it is image
     */
    private void setCustomImage(Bitmap bitmap) {
        // Null frames are ignored, so the last frame shown stays in the layout. A push without an
        // image has no custom layout to show frames in.
        if (bitmap != null && remoteViews != null) {
            remoteViews.setImageViewBitmap(R.id.image, bitmap);
        }
    }
}
