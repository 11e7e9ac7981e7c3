/*
 * Reads whether the server reports the caller as disabled. The base constructor calls parseData,
 * which takes the first element of the data array and treats a non-zero status field as disabled.
 * isDisabled then returns that flag.
 */
package net.oblazo.pushsdk.api.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CheckDisabledResponse corresponds with the check disabled response given by server.
 *
 */

public class CheckDisabledResponse extends BaseResponse<String> {

    /**
     * This field has no initializer, so the value parseData writes during the super constructor is
     * kept; an initializer would reset it once super returns.
     */
    private boolean disabled;

    public CheckDisabledResponse(String body) throws JSONException {
        super(body);
    }

    @Override
    public void parseData(JSONObject response) {
        super.parseData(response);

        try {
            JSONArray jsonArray = response.getJSONArray(DATA_KEY);
            JSONObject dataObject = (JSONObject) jsonArray.get(0);
            if (dataObject != null) {
                String status = dataObject.getString(STATUS_FIELD_KEY);
                disabled = Integer.valueOf(status) != 0;
            }
        } catch (JSONException e) {
            // A missing data array, an empty array or a missing status field lands here, and
            // disabled stays false.
            e.printStackTrace();
        }

    }

    public boolean isDisabled() {
        return disabled;
    }

}
