package net.oblazo.pushsdk.api.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RemoteConfigurationResponse corresponds with the configuration response given by server.
 *
 */

public class RemoteConfigurationResponse extends BaseResponse<JSONObject> {

    /**
     * Must have no initializer: one would run after parseData and reset the parsed value.
     */
    private String updateFrequency;

    public RemoteConfigurationResponse(String body) throws JSONException {
        super(body);
    }

    @Override
    public void parseData(JSONObject response) {
        super.parseData(response);

        try {
            this.data = response.getJSONObject(DATA_KEY);
            if (data.has(UPDATE_FREQUENCY_KEY)) {
                updateFrequency = data.getString(UPDATE_FREQUENCY_KEY);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Minutes between two runs of the service, as the server sent them, or null.
     */
    public String getUpdateFrequency() {
        return updateFrequency;
    }

}
