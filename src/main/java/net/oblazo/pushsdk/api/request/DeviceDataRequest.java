package net.oblazo.pushsdk.api.request;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objeto con los parámetros de la petición para registrar el dispositivo
 */
@SuppressWarnings("unused")
public class DeviceDataRequest extends BaseRequest {

    /**
     * type is always sent under the key tipo. No setter changes it, so it stays 0.
     */
    private int type=0;
    private String appToken=null;//Identificador de la aplicación
    private String deviceId=null;//Identificador del dispositivo
    private String pushId=null;//Identificador del servicio de push del dispositivo
    private String operator=null;
    private String version=null;
    private String osName=null;
    private String osVersion=null;
    private String deviceBrand=null;
    private String deviceModel=null;
    private String postalCode=null;
    private String country=null;
    private String state=null;
    private String city=null;
    /**
     * Coordinates are held as the text from String.valueOf(double): 40.4 becomes "40.4" and 0.0
     * becomes "0.0".
     */
    private String latitude=null;
    private String longitude=null;
    /**
     * 0 means unset, and the value is then left out of both the JSON and the query string.
     */
    private long lastOpenApp=0;

    public DeviceDataRequest() {

    }

    /**
     * Método que convierte el objeto a JSON
     *
     * @return JSONObject con la información necesaria para la petición de registro
     */
    @Override
    public JSONObject toJson() {
        JSONObject request = new JSONObject();
        try {

            // These four are put unconditionally; every other field is put only when set. With
            // org.json, putting a null value removes the key, so a null id is absent rather than
            // stored.
            request.put(APP_TOKEN_KEY, appToken);
            request.put(DEVICE_ID_KEY, deviceId);
            request.put(PUSH_ID_KEY, pushId);
            request.put(TYPE_KEY, type);

            if (operator != null)
                request.put(OPERATOR_KEY, operator);

            if (version != null)
                request.put(VERSION_KEY, version);

            if (osName != null)
                request.put(OS_NAME_KEY, osName);

            if (osVersion != null)
                request.put(OS_VERSION_KEY, osVersion);

            if (deviceBrand != null)
                request.put(DEVICE_BRAND_KEY, deviceBrand);

            if (deviceModel != null)
                request.put(DEVICE_MODEL_KEY, deviceModel);

            if (postalCode != null)
                request.put(POSTAL_CODE_KEY, postalCode);

            if (country != null)
                request.put(COUNTRY_KEY, country);

            if (state != null)
                request.put(STATE_KEY, state);

            if (city != null)
                request.put(CITY_KEY, city);

            // Una coordenada 0.0 se envía como null
            if (latitude != null || longitude != null) {
                // Only the exact text "0.0" matches, so "-0.0" or "1.0E-5" is sent as is. A zero
                // coordinate is put as null, which removes the key.
                request.put(LATITUDE_KEY, latitude.equals(String.valueOf(0.0)) ? null : latitude);
                request.put(LONGITUDE_KEY, longitude.equals(String.valueOf(0.0)) ? null : longitude);
            }

            if (lastOpenApp != 0)
                request.put(LAST_OPEN_APP_KEY, lastOpenApp);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Metodo para obtener el objeto de la request en un string como queryString
     *
     * @return Cadena de caracteres en formado de queryString
     */
    public String toQueryString(){
        // The order is fixed: the four required keys first, then the optional ones. Every pair
        // ends with &, e.g. apptoken=A&deviceid=D&pushid=P&tipo=0&. The optional text values are
        // URL-encoded, so "Pixel 7 & Co" goes as Pixel%207%20%26%20Co.
        String queryString = "";
        queryString += APP_TOKEN_KEY+"="+appToken+"&";
        queryString += DEVICE_ID_KEY+"="+deviceId+"&";
        queryString += PUSH_ID_KEY+"="+pushId+"&";
        queryString += TYPE_KEY+"="+type+"&";
        if (operator != null)
            queryString += OPERATOR_KEY+"="+ Uri.encode(operator)+"&";

        if (version != null)
            queryString += VERSION_KEY+"="+ Uri.encode(version)+"&";

        if (osName != null)
            queryString += OS_NAME_KEY+"="+ Uri.encode(osName)+"&";

        if (osVersion != null)
            queryString += OS_VERSION_KEY+"="+ Uri.encode(osVersion)+"&";

        if (deviceBrand != null)
            queryString += DEVICE_BRAND_KEY+"="+ Uri.encode(deviceBrand)+"&";

        if (deviceModel != null)
            queryString += DEVICE_MODEL_KEY+"="+ Uri.encode(deviceModel)+"&";

        if (postalCode != null)
            queryString += POSTAL_CODE_KEY+"="+ Uri.encode(postalCode)+"&";

        if (country != null)
            queryString += COUNTRY_KEY+"="+ Uri.encode(country)+"&";

        if (state != null)
            queryString += STATE_KEY+"="+ Uri.encode(state)+"&";

        if (city != null)
            queryString += CITY_KEY+"="+ Uri.encode(city)+"&";

        if (latitude != null || longitude != null) {
            // Here the replacing null is concatenated, so a zero coordinate appears as
            // latitude=null instead of being dropped as in toJson.
            queryString += LATITUDE_KEY+"="+ (latitude.equals(String.valueOf(0.0)) ? null : latitude)+"&";
            queryString += LONGITUDE_KEY+"="+ (longitude.equals(String.valueOf(0.0)) ? null : longitude)+"&";
        }

        if (lastOpenApp != 0)
            queryString += LAST_OPEN_APP_KEY+"="+ lastOpenApp+"&";

        return queryString;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public void setDeviceID(String deviceID) {
        this.deviceId = deviceID;
    }

    public void setPushID(String pushID) {
        this.pushId = pushID;
    }


    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setOSName(String OSName) {
        this.osName = OSName;
    }

    public void setOSVersion(String OSVersion) {
        this.osVersion = OSVersion;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Passing 0 makes the value count as unset again.
     */
    public void setLastOpenApp(long lastOpenApp) {
        this.lastOpenApp = lastOpenApp;
    }

    /**
     * Método que añade la latitud en el objeto request
     */
    private void setLatitude(double latitude) {
        this.latitude = String.valueOf(latitude);
    }

    /**
     * Método que añade la longitud en el objeto request
     */
    private void setLongitude(double longitude) {
        this.longitude = String.valueOf(longitude);
    }

    /**
     * Método que añade la información de la localización en el objeto request
     *
     * @param latitude  Latitud
     * @param longitude Longitud
     */
    public void addLocationToRequest(double latitude, double longitude) {
        // Sets both coordinates together, so after this call neither of them is null.
        setLatitude(latitude);
        setLongitude(longitude);
    }

}
