package net.oblazo.pushsdk.api.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objeto con los parámetros de la petición para enviar el estado de una push
 */
@SuppressWarnings("unused")
public class PushStatusRequest extends BaseRequest {

    /**PUSHSTATUS: RECIBIDO EN EL DISPOSITIVO*/
    public static final String PUSH_RECEIVED = "11";
    /**PUSHSTATUS: CANCELADO*/
    public static final String PUSH_CANCELED = "12";
    /**PUSHSTATUS: CLICADO*/
    public static final String PUSH_CLICKED = "13";


    /**
     * These fields start as empty strings, not null, so every key is present in both formats even
     * if never set.
     */
    String appToken="";
    String deviceId="";
    String messageId="";
    /**
     * The default is PUSH_CLICKED ("13"). Pass one of the PUSH_* constants to setPushStatus.
     */
    String pushStatus=PUSH_CLICKED;//"11"-recibido,"12"-cancelado,"13"-clicado. Por defecto CLICADO.
    String clicked="";

    public PushStatusRequest() {

    }

    /**
     * Método que convierte el objeto a JSON
     *
     * @return JSONObject con la información necesaria para la petición
     */
    @Override
    public JSONObject toJson() {
        JSONObject request = new JSONObject();
        try {

            // Uses the snake_case keys app_token and device_id.
            request.put(APP_TOKEN_SNAKE_KEY, appToken);
            request.put(DEVICE_ID_SNAKE_KEY, deviceId);
            request.put(MESSAGE_ID_KEY, messageId);
            request.put(PUSH_STATUS_KEY, pushStatus);
            request.put(CLICKED_KEY, clicked);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;

    }

    /**
     * Metodo para obtener el objeto de la request en un string como queryString
     * @return Cadena de caracteres en formado de queryString
     */
    public String toQueryString(){
        // Example: app_token=A&device_id=D&message_id=7&push_status=13&clicked=1.
        String queryString = "";
        queryString += APP_TOKEN_SNAKE_KEY+"="+appToken+"&";
        queryString += DEVICE_ID_SNAKE_KEY+"="+deviceId+"&";
        queryString += MESSAGE_ID_KEY+"="+messageId+"&";
        queryString += PUSH_STATUS_KEY+"="+pushStatus+"&";
        queryString += CLICKED_KEY+"="+clicked;
        return queryString;
    }
    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public void setDeviceID(String deviceID) {
        this.deviceId = deviceID;
    }

    /**
     * The int is stored as its decimal text, e.g. 42 becomes "42".
     */
    public void setMessageID(int messageID) {
        this.messageId = String.valueOf(messageID);
    }

    public void setPushStatus(String pushStatus) {
        this.pushStatus = pushStatus;
    }

    /**
     * Stored as decimal text, so 1 is sent as "1" in both formats.
     */
    public void setClicked(int clicked) {
        this.clicked = String.valueOf(clicked);
    }


}
