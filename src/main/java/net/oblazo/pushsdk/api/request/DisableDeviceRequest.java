package net.oblazo.pushsdk.api.request;

import org.json.JSONObject;

/**
 * Objeto con los parámetros de la petición para dar de baja el dispositivo
 */
@SuppressWarnings("unused")
public class DisableDeviceRequest extends BaseRequest {

    String appToken;
    String deviceId;
    boolean disabled;

    /**
     * After this constructor disabled is false until setDisabled is called.
     */
    public DisableDeviceRequest() {

    }

    /**
     * Constructor inicial de un objeto para la posterior conversión a queryString
     *
     * @param appToken Identificador de la aplicación
     * @param deviceID Identificador del dispositivo
     * @param disabled Si el dispositivo es baja o no
     */
    public DisableDeviceRequest(String appToken, String deviceID, boolean disabled) {
        this.appToken = appToken;
        this.deviceId = deviceID;
        this.disabled = disabled;
    }

    /**
     * Esta petición no tiene representación JSON
     *
     * @return null
     */
    @Override
    public JSONObject toJson() {
        // Callers of toJson must handle null here. Only toQueryString carries this request's
        // parameters.
        return null;

    }

    /**
     * Metodo para obtener el objeto de la request en un string como queryString
     * @return Cadena de caracteres en formado de queryString
     */
    public String toQueryString(){
        // Example: apptoken=A&deviceid=D&disabled=1.
        String queryString = "";
        queryString += APP_TOKEN_KEY+"="+appToken+"&";
        queryString += DEVICE_ID_KEY+"="+deviceId+"&";
        // Disabled Value
        int disabledValue = disabled ? 1 : 0;
        queryString += DISABLED_KEY+"="+disabledValue;
        return queryString;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public void setDeviceID(String deviceID) {
        this.deviceId = deviceID;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
