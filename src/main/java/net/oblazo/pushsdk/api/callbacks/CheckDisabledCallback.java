package net.oblazo.pushsdk.api.callbacks;

import android.content.Context;

import java.io.IOException;

import net.oblazo.pushsdk.api.response.CheckDisabledResponse;
import net.oblazo.pushsdk.listeners.DeviceStatusListener;
import net.oblazo.pushsdk.utils.PreferenceUtils;

import org.json.JSONException;

/**
 * Stores the server's disabled state after a check-disabled request and tells the listener.
 * Transport failures and non-200 codes are ignored.
 */
public class CheckDisabledCallback extends BaseCallback {

    Context context;
    DeviceStatusListener listener;

    public CheckDisabledCallback(Context context, DeviceStatusListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onFailure(IOException e) {

    }

    @Override
    public void onResponse(int code, String body) {
        if (code == 200) {
            try {
                CheckDisabledResponse response = new CheckDisabledResponse(body);
                boolean isDisabled = response.isDisabled();
                PreferenceUtils.setDeviceIsDisabled(context, isDisabled);
                PreferenceUtils.updateTimestampCheckDisabled(context);

                if (listener != null) {
                    listener.onChangeDeviceStatus(isDisabled);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
