/*
 * Base receiver a host app extends to get push events. onReceive is final: it drops any intent
 * whose APPTOKEN extra is absent or differs from the token stored in preferences. It then sends
 * PUSH_OBLAZO intents to onOblazoPushReceived and PUSH_OTHER intents to onOtherPushReceived.
 * Filters lists both actions for registering the receiver.
 */
package net.oblazo.pushsdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.utils.PreferenceUtils;

/**
 * PushBroadcastReceiver
 *
 */

public abstract class PushBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "Push BR";

    public static String PUSH_OBLAZO = "net.oblazo.action.PUSH_OBLAZO";
    public static String PUSH_OTHER = "net.oblazo.action.PUSH_OTHER";

    public static final String APPTOKEN = "net.oblazo.APPTOKEN";

    /**
     * Matches exactly the two actions onReceive dispatches; an intent with any other action would
     * pass the token check yet reach neither callback.
     */
    public static final class Filters extends IntentFilter {
        public Filters() {
            addAction(PUSH_OBLAZO);
            addAction(PUSH_OTHER);
        }
    }

    public final void onReceive(Context context, Intent intent) {
        if (intent != null && intent.hasExtra(APPTOKEN)) {
            String appToken = intent.getStringExtra(APPTOKEN);

            String appTokenForApp = PreferenceUtils.getAppToken(context);
            // A push carrying a token other than this app's stored one never reaches this app's
            // callbacks.
            if (!appToken.equals(appTokenForApp))
                return;
        } else
            return;

        if (intent.getAction().equals(PUSH_OBLAZO)) {
            Log.d(LOG_TAG, "onReceive: Push Oblazo");
            // Both actions carry their payload under the same extra key: a PushModel for
            // PUSH_OBLAZO, a Bundle for PUSH_OTHER.
            onOblazoPushReceived((PushModel) intent.getParcelableExtra("net.oblazo.pushsdk.model.PUSH_EXTRA"));
        } else if (intent.getAction().equals(PUSH_OTHER)) {
            Log.d(LOG_TAG, "onReceive: Push Other");
            onOtherPushReceived((Bundle) intent.getParcelableExtra("net.oblazo.pushsdk.model.PUSH_EXTRA"));
        }
    }

    /**
     * Gets the parcelled PushModel, or null if the intent lacks the extra.
     */
    public abstract void onOblazoPushReceived(PushModel push);

    /**
     * Gets the raw Bundle of a push not built by this SDK's model, or null if the extra is
     * missing.
     */
    public abstract void onOtherPushReceived(Bundle data);
}
