package net.oblazo.pushsdk.api.request;

import net.oblazo.pushsdk.model.PermissionEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that records whether a permission was accepted. It uses the snake_case keys.
 */
@SuppressWarnings("unused")
public class RegisterPermissionRequest extends BaseRequest {

    String appToken=null;//Identificador de la aplicación
    String deviceId=null;//Identificador del dispositivo
    PermissionEnum permission;
    /**
     * Defaults to false, so is_accepted=false is sent unless setAccepted(true) is called.
     */
    boolean accepted = false;

    public RegisterPermissionRequest() {  }

    /**
     * Método para añadir AppToken
     * Identificador de la aplicación
     * @param appToken AppToken
     */
    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    /**
     * Método para añadir DeviceID
     * Identificador único del dispositivo
     * @param deviceID Id del dispositivo
     */
    public void setDeviceID(String deviceID) {
        this.deviceId = deviceID;
    }

    /**
     * Método para guardar el permiso
     * @param permission Permiso
     */
    public void setPermission(PermissionEnum permission) {
        this.permission = permission;
    }

    /**
     * Método para guardar si el permiso ha sido aceptado o no
     * @param accepted Si el permiso ha sido aceptado
     */
    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    @Override
    public JSONObject toJson() {
        JSONObject request = new JSONObject();
        try {
            request.put(APP_TOKEN_SNAKE_KEY, appToken);
            request.put(DEVICE_ID_SNAKE_KEY, deviceId);
            // setPermission must be called first. toString on a null permission throws
            // NullPointerException, which the JSONException handler does not catch.
            request.put(PERMISSION_KEY, permission.toString());
            // Put as a JSON boolean, unlike DisableDeviceRequest, which sends its flag as 1 or 0.
            request.put(IS_ACCEPTED_KEY, accepted);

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
        queryString += APP_TOKEN_SNAKE_KEY+"="+appToken+"&";
        queryString += DEVICE_ID_SNAKE_KEY+"="+deviceId+"&";
        // Same precondition as toJson: permission must not be null here.
        queryString += PERMISSION_KEY+"="+permission.toString()+"&";
        // The boolean is concatenated as text, giving is_accepted=true or is_accepted=false.
        queryString += IS_ACCEPTED_KEY+"="+accepted;
        return queryString;
    }

}
