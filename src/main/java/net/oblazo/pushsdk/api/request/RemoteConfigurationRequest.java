package net.oblazo.pushsdk.api.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objeto con los parámetros de la petición de configuración remota
 */
@SuppressWarnings("unused")
public class RemoteConfigurationRequest extends BaseRequest {

    String appToken;

    /**
     * After this constructor the token is null, and org.json then leaves the app_token key out of
     * toJson.
     */
    public RemoteConfigurationRequest() {

    }

    /**
     * Constructor inicial de un objeto para la posterior conversión a JSON
     *
     * @param appToken Identificador de la aplicación
     */
    public RemoteConfigurationRequest(String appToken) {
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
            // Only the app token is sent, under the snake_case key app_token.
            request.put(APP_TOKEN_SNAKE_KEY, appToken);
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
        // Example: appToken "A" gives app_token=A.
        queryString += APP_TOKEN_SNAKE_KEY+"="+appToken;
        return queryString;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }
}
