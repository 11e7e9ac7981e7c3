package net.oblazo.pushsdk.api.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objeto con los parámetros de la petición para enviar las aplicaciones externas
 */
@SuppressWarnings("unused")
public class ExternalAppsRequest extends BaseRequest {

    String appToken;
    String deviceId;
    ArrayList<String> applications;

    public ExternalAppsRequest() {

    }

    /**
     * Constructor inicial de un objeto para la posterior conversión a JSON
     *
     * @param appToken Identificador de la aplicación
     */
    public ExternalAppsRequest(String appToken) {
        // deviceId stays null here, so the deviceid key is absent from the JSON unless setDeviceID
        // is called.
        this.appToken = appToken;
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

            // The applications key is always written. A null or empty list gives an empty array,
            // and list order is kept.
            JSONArray applications = new JSONArray();

            //Se añaden en formato String
            if (this.applications != null)
                for (String application : this.applications) {
                    applications.put(application);
                }

            request.put(APPLICATIONS_KEY, applications);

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
        // Only the app token goes in the query string. Device id and applications are sent only in
        // the JSON body.
        queryString += APP_TOKEN_KEY+"="+appToken;
        return queryString;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public void setDeviceID(String deviceID) {
        this.deviceId = deviceID;
    }

    /**
     * Stores the caller's list itself, so later changes to that list appear in the next toJson.
     */
    public void setApplications(ArrayList<String> applications) {
        this.applications = applications;
    }

    public void addApplication(String application) {
        // Creates the list on first use, so this works after the empty constructor. Duplicates are
        // kept.
        if (this.applications == null)
            this.applications = new ArrayList<>();

        this.applications.add(application);
    }
}
