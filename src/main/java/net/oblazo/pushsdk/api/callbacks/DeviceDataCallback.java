/*
 * Records a successful device-data upload. Each HTTP 200 refreshes the stored timestamp, and the
 * first one also marks the device registered.
 */
package net.oblazo.pushsdk.api.callbacks;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import net.oblazo.pushsdk.utils.PreferenceUtils;

public class DeviceDataCallback extends BaseCallback {
    Context context;

    public DeviceDataCallback(Context context){
        this.context = context;
    }
    /**
     * Failures and non-200 replies change nothing, so the stored timestamp is left as it was.
     */
    @Override
    public void onFailure(IOException e) {

    }

    @Override
    public void onResponse(int code, String body) {
        // The registered flag is checked first, so the success message is logged only while the
        // flag is still false.
        if(code==200){
            //Update timestamp
            PreferenceUtils.updateTimestampDeviceData(context);

            //Actualizar las preferencias para indicar que ya se ha registrado el primer envío de device data
            if(!PreferenceUtils.getDeviceRegistered(context)){
                Log.d(LOG_TAG, " ");
                Log.d(LOG_TAG, "REGISTER PROCESS RESULT: " + "Device registered succesfully!");
                PreferenceUtils.setDeviceRegister(context, true);
                Log.d(LOG_TAG, " ");
            }
        }
    }
}
