package net.oblazo.pushsdk.api.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objeto con los parámetros de la petición para obtener la lista de tags
 */
@SuppressWarnings("unused")
public class TagsListRequest extends BaseRequest {

    String appToken;
    String deviceId;

    /**
     * After this constructor both fields are null until setAppToken and setDeviceID are called.
     */
    public TagsListRequest() {

    }

    /**
     * Constructor inicial de un objeto para la posterior conversión a JSON
     *
     * @param appToken Identificador de la aplicación
     * @param deviceID Identificador del dispositivo
     */
    public TagsListRequest(String appToken, String deviceID) {
        this.appToken = appToken;
        this.deviceId = deviceID;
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
            // Plain key spelling. A null appToken or deviceId is left out, because org.json
            // removes keys put with null.
            request.put(APP_TOKEN_KEY, appToken);
            request.put(DEVICE_ID_KEY, deviceId);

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
        String queryString = "";
        // Example: apptoken=A&deviceid=D, with no trailing &.
        queryString += APP_TOKEN_KEY+"="+appToken+"&";
        queryString += DEVICE_ID_KEY+"="+deviceId;
        return queryString;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public void setDeviceID(String deviceID) {
        this.deviceId = deviceID;
    }
}
