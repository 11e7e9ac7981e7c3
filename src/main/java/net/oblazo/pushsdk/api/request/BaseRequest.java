/*
 * Holds the request field names shared by the request classes and declares the two ways each
 * request is serialized: as a JSON body and as a query string.
 */
package net.oblazo.pushsdk.api.request;

import org.json.JSONObject;

/**
 * Clase base de los objetos request
 */
public abstract class BaseRequest {

    static final String APP_TOKEN_KEY = "apptoken";
    /**
     * The snake_case variants are used by PushStatusRequest, RegisterPermissionRequest and
     * RemoteConfigurationRequest; the other requests use the joined spellings above.
     */
    static final String APP_TOKEN_SNAKE_KEY = "app_token";
    static final String DEVICE_ID_KEY = "deviceid";
    static final String DEVICE_ID_SNAKE_KEY = "device_id";
    static final String PUSH_ID_KEY = "pushid";
    static final String TYPE_KEY = "tipo";
    static final String OPERATOR_KEY = "operator";
    static final String VERSION_KEY = "version";
    static final String OS_NAME_KEY = "os_name";
    static final String OS_VERSION_KEY = "os_version";
    static final String DEVICE_BRAND_KEY = "device_brand";
    static final String DEVICE_MODEL_KEY = "device_model";
    static final String POSTAL_CODE_KEY = "postalcode";
    static final String COUNTRY_KEY = "country";
    static final String STATE_KEY = "state";
    static final String CITY_KEY = "city";
    static final String LAST_OPEN_APP_KEY = "last_open_app";
    static final String LATITUDE_KEY = "latitude";
    static final String LONGITUDE_KEY = "longitude";
    static final String APPLICATIONS_KEY = "applications";
    static final String DISABLED_KEY = "disabled";
    static final String MESSAGE_ID_KEY = "message_id";
    static final String PUSH_STATUS_KEY = "push_status";
    static final String CLICKED_KEY = "clicked";
    static final String TAGS_KEY = "tags";
    static final String PERMISSION_KEY = "permission";
    static final String IS_ACCEPTED_KEY = "is_accepted";

    /**
     * Método estándar para convertir el objeto a JSON
     * @return Objeto representado en JSON
     */
    public abstract JSONObject toJson();

    /**
     * Returns key=value pairs joined by &. DisableDeviceRequest returns null from toJson, so this
     * is its only form. Only DeviceDataRequest URL-encodes values, and only its optional ones; its
     * result also ends with a trailing &.
     */
    public abstract String toQueryString();
}
