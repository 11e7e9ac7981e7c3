package net.oblazo.pushsdk.api.callbacks;

import android.content.Context;

import net.oblazo.pushsdk.listeners.DeviceStatusListener;
import net.oblazo.pushsdk.utils.PreferenceUtils;

/**
 * Applies the server's disabled state after a check-disabled request, as DisableDeviceCallback
 * does, and records when the check was made. Transport failures and non-200 codes are ignored.
 */
public class CheckDisabledCallback extends DisableDeviceCallback {

    public CheckDisabledCallback(Context context, DeviceStatusListener listener) {
        super(context, listener);
    }

    @Override
    public void onResponse(int code, String body) {
        super.onResponse(code, body);
        if (code == 200) {
            PreferenceUtils.updateTimestampCheckDisabled(context);
        }
    }
}
