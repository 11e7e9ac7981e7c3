/*
 * Handles the external-apps list from the server. On HTTP 200 it keeps the listed apps whose
 * package is installed, records the update time and broadcasts it. It then posts the matching app
 * IDs back to the same endpoint. Other status codes and transport failures do nothing.
 */
package net.oblazo.pushsdk.api.callbacks;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;

import net.oblazo.pushsdk.api.OblazoAPIClient;
import net.oblazo.pushsdk.api.request.ExternalAppsRequest;
import net.oblazo.pushsdk.api.response.ExternalAppsResponse;
import net.oblazo.pushsdk.model.ExternalAppModel;
import net.oblazo.pushsdk.utils.PreferenceUtils;
import net.oblazo.pushsdk.utils.Utils;

import org.json.JSONException;

public class ExternalAppsCallback extends BaseCallback {
    Context context;
    /**
     * These two constants are the intent extra key and the broadcast action used for the update
     * notice.
     */
    public static final String OBLAZO_TIMESTAMP_EXTERNALL_APPS = "oblazo_timestamp_ExternalApps";
    public static final String OBLAZO_ACTION_UPDATE_EXTERNAL_APPS = "net.oblazo.EXTERNALAPPS_UPDATED";
    public ExternalAppsCallback(Context context){
        this.context = context;
    }
    @Override
    public void onFailure(IOException e) {

    }

    @Override
    public void onResponse(int code, String body) {
        if (code == 200) {
            //Send all the device data
            final ExternalAppsRequest request = new ExternalAppsRequest();
            request.setAppToken(PreferenceUtils.getAppToken(context));
            request.setDeviceID(PreferenceUtils.getDeviceID(context));
            // A JSON error only skips the matching. The timestamp update, the broadcast and the
            // POST still run, with no apps added to the request.
            try {
                ExternalAppsResponse response = new ExternalAppsResponse(body);
                ArrayList<ExternalAppModel> apps = response.getData();
                if(apps!=null) {
                    ArrayList<String> appList = Utils.getInstalledPackages(context);
                    for (ExternalAppModel app : apps) {
                        // Apps are matched by package name, but the value sent back is the app's
                        // ID from the response.
                        if (appList.contains(app.getAppPackage())) {
                            request.addApplication(app.getAppID());
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            PreferenceUtils.updateTimestampExternalApps(context);

            broadcastUpdate();

            // BaseCallback reads and logs the reply to this POST; nothing else is done with it.
            new OblazoAPIClient(context).sendExternalApps(request, new BaseCallback() {
                @Override
                public void onFailure(IOException e) {

                }

                @Override
                public void onResponse(int code, String body) {

                }
            });
        }
    }

    private void broadcastUpdate() {
        Intent intent = new Intent();
        intent.setAction(OBLAZO_ACTION_UPDATE_EXTERNAL_APPS);
        // Reads the timestamp back from preferences, so the broadcast carries the value written
        // just before it.
        intent.putExtra(OBLAZO_TIMESTAMP_EXTERNALL_APPS, PreferenceUtils.getTimestampExternalApps(context));
        context.sendBroadcast(intent);
    }
}
