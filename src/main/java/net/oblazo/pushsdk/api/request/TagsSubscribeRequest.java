package net.oblazo.pushsdk.api.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objeto con los parámetros de la petición para suscribirse a tags
 */
@SuppressWarnings("unused")
public class TagsSubscribeRequest extends BaseRequest {

    String appToken;
    String deviceId;
    ArrayList<String> tags;

    public TagsSubscribeRequest() {

    }

    /**
     * Constructor inicial de un objeto para la posterior conversión a JSON
     *
     * @param appToken Identificador de la aplicación
     * @param deviceID Identificador del dispositivo
     * @param tags     Lista de tags
     */
    public TagsSubscribeRequest(String appToken, String deviceID, ArrayList<String> tags) {
        // The list is stored by reference, so later changes by the caller affect what toJson
        // sends.
        this.appToken = appToken;
        this.deviceId = deviceID;
        this.tags = tags;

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
            request.put(APP_TOKEN_KEY, appToken);
            request.put(DEVICE_ID_KEY, deviceId);

            // The tags key is always written. A null or empty list gives an empty array, and list
            // order is kept.
            JSONArray tags = new JSONArray();

            //Se añaden en formato String
            if (this.tags != null)
                for (String tag : this.tags) {
                    tags.put(tag);
                }

            request.put(TAGS_KEY, tags);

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
        // Only the token and device id go in the query string. Tags are carried only in the JSON
        // body.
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

    /**
     * Keeps the caller's list itself, so later changes to it show in the next toJson.
     */
    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public void addTag(String tag) {
        // Creates the list on first use. Duplicate tags are not removed.
        if (tags == null)
            tags = new ArrayList<>();

        tags.add(tag);
    }
}
