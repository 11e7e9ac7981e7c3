package net.oblazo.pushsdk.api.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the base response that comes from the server for each call.
 *
 */

public class BaseResponse<T> {
    static final String STATUS_KEY = "status";
    static final String MESSAGE_KEY = "message";
    static final String DATA_KEY = "data";
    static final String UPDATE_FREQUENCY_KEY = "update_frequency";
    static final String PACKAGE_KEY = "package";
    static final String ID_KEY = "id";
    /**
     * STATUS_FIELD_KEY and ID_FIELD_KEY name the same JSON keys as STATUS_KEY and ID_KEY, but are
     * used inside entries of the data array.
     */
    static final String STATUS_FIELD_KEY = STATUS_KEY;
    static final String ID_FIELD_KEY = ID_KEY;
    static final String NAME_KEY = "name";
    static final String PARENT_KEY = "parent";
    static final String TAG_ID_KEY = "tag_id";

    int status;
    String message;
    T data;

    /**
     * A null or empty body leaves status 0, message null and data null. A malformed body or a
     * non-numeric status throws JSONException to the caller. Missing keys leave their fields at
     * those defaults.
     */
    public BaseResponse(String body) throws JSONException {
        if (body != null && !body.equals("")) {
            JSONObject response;
            response = new JSONObject(body);

            if (response.has(STATUS_KEY)) {
                status = response.getInt(STATUS_KEY);
            }

            if (response.has(MESSAGE_KEY)) {
                message = response.getString(MESSAGE_KEY);
            }

            if (response.has(DATA_KEY)) {
                // parseData runs inside this constructor, before subclass field initializers.
                // Subclasses must not give initial values to fields that parseData sets, or those
                // values would overwrite the parsed ones.
                parseData(response);
            }
        }
    }

    /**
     * This method is overriden by each child that parses the response data differently.
     *
     * @param response Json Object with the raw response data
     */
    public void parseData(JSONObject response) {

    }

    /**
     * Getter for the status field that the response message has.
     *
     * @return status The response status as an int.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Getter for the message field that the response message has.
     *
     * @return message The response message as a String.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Getter for the data field that the response message has.
     *
     * @return data The response message as an object.
     */
    public T getData() {
        return data;
    }
}
