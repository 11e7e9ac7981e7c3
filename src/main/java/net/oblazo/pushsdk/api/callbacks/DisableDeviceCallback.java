/*
 * Reads the disabled flag from the server's reply, saves it in preferences and reports it to an
 * optional DeviceStatusListener.
 */
package net.oblazo.pushsdk.api.callbacks;

import android.content.Context;

import java.io.IOException;

import net.oblazo.pushsdk.api.response.CheckDisabledResponse;
import net.oblazo.pushsdk.listeners.DeviceStatusListener;
import net.oblazo.pushsdk.utils.PreferenceUtils;

import org.json.JSONException;

public class DisableDeviceCallback extends BaseCallback {

    Context context;
    DeviceStatusListener listener;

    public DisableDeviceCallback(Context context, DeviceStatusListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onFailure(IOException e) {

    }

    @Override
    public void onResponse(int code, String body) {
        // Only a 200 with parsable JSON changes state. Other codes, transport failures and parse
        // errors leave both the stored flag and the listener untouched.
        if (code == 200) {
            try {
                CheckDisabledResponse response = new CheckDisabledResponse(body);
                boolean isDisabled = response.isDisabled();
                // Saved before the listener runs, so a listener that reads preferences sees the
                // new value.
                PreferenceUtils.setDeviceIsDisabled(context, isDisabled);

                if(listener != null){
                    listener.onChangeDeviceStatus(isDisabled);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
