/*
 * Turns the data array of a server reply into a list of package/id pairs as ExternalAppModel
 * objects, which getData returns. The base constructor calls parseData to do the parsing.
 */
package net.oblazo.pushsdk.api.response;

import java.util.ArrayList;

import net.oblazo.pushsdk.model.ExternalAppModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExternalAppsResponse corresponds with the External Apps response given by server.
 *
 */

public class ExternalAppsResponse extends BaseResponse<ArrayList<ExternalAppModel>> {

    public ExternalAppsResponse(String body) throws JSONException {
        super(body);
    }

    @Override
    public void parseData(JSONObject response) {
        super.parseData(response);

        try {
            JSONArray jsonArray = response.getJSONArray(DATA_KEY);
            ArrayList<ExternalAppModel> mExternalApps = new ArrayList<>();
            JSONObject app;
            for (int i = 0; i < jsonArray.length(); i++) {
                app = jsonArray.getJSONObject(i);
                // Entries lacking either key are skipped, so [{package:"a",id:"1"},{package:"b"}]
                // yields one model.
                if (app.has(PACKAGE_KEY) && app.has(ID_KEY)) {
                    mExternalApps.add(new ExternalAppModel(app.getString(PACKAGE_KEY), app.getString(ID_KEY)));
                }
            }
            // data is assigned only after the whole array is read; if any element is not an
            // object, the exception is logged and data stays null rather than partial.
            this.data = mExternalApps;
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
