package net.oblazo.pushsdk.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

import net.oblazo.pushsdk.Oblazo;
import net.oblazo.pushsdk.utils.PreferenceUtils;
import net.oblazo.pushsdk.utils.Utils;

/**
 * Modelo de datos que contiene información relacionada con el dispositivo.
 * <p/>
 * En esta clase contiene datos propios de la versión de Android, así como de la versión del SDK
 * el modelo y marca del móvil o su compañía de telefonía.
 *
 */

public class DataModel {

    /** Identificador del dispositivo. */
    private String deviceID;
    /** Token del dispositivo. */
    private String pushID;

    /** Versión de la librería. */
    private String libraryVersion;
    /** Versión del SDK. */
    private String androidSdk;
    /** Versión de Android. */
    private String androidRelease;
    /** Nombre del sistema operativo. */
    private String androidName;

    /** Marca del dispositivo. */
    private String brandName;
    /** Nombre del modelo del dispositivo. */
    private String modelName;
    /** Nombre del código del dispositivo. */
    private String deviceCode;

    /** Nombre del operador de telecomunicaciones. */
    private String carrierName;

    /**
     * Constructor de la clase.
     *
     * @param context Contexto.
     */
    public DataModel(Context context) {

        //Se recuperan los values de las preferencias
        deviceID = PreferenceUtils.getDeviceID(context);
        // Both identifiers are read once here; later changes in preferences are not seen by this
        // instance.
        pushID = PreferenceUtils.getPushID(context);

        //Se obtienen los datos específicos del dispositivo
        libraryVersion = Oblazo.OBLAZO_SDK_VERSION;
        // Numeric API level as a string, e.g. 23 becomes "23".
        androidSdk = String.valueOf(Build.VERSION.SDK_INT);
        androidRelease = String.valueOf(Build.VERSION.RELEASE);
        Field[] fields = Build.VERSION_CODES.class.getFields();
        // The OS name is the name of the last public constant that reflection returns for
        // Build.VERSION_CODES.
        androidName = fields[fields.length - 1].getName();
        // Brand, model and device code are uppercased so they are always reported in one case.
        brandName = Build.BRAND.toUpperCase();
        modelName = Build.MODEL.toUpperCase();
        deviceCode = Build.DEVICE.toUpperCase();

        //Se recoge el nombre de la compañía de telefonía solo si tiene permisos.
        if ( ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED ){
            TelephonyManager telephonyManager = ( TelephonyManager ) context.getSystemService( Context.TELEPHONY_SERVICE );
            carrierName = telephonyManager.getNetworkOperatorName();
        }
    }

    /**
     * Indica si el modelo contiene todos sus datos necesarios.
     *
     * @return true si está completo o false si por el contrario está vacío.
     */
    public boolean isCompleted(){
        // Only the two stored identifiers decide completeness; the Build fields are always filled.
        if( !Utils.isset( deviceID ) ) {
            return false;
        }
        if( !Utils.isset( pushID ) ) {
            return false;
        }
        return true;
    }

    public String getDeviceID() {
        return deviceID;
    }

    /**
     * Returns the push token stored as pushID.
     */
    public String getpToken() {
        return pushID;
    }

    public String getvLibrary() {
        return libraryVersion;
    }

    public String getvAndroidSDK() {
        return androidSdk;
    }

    /**
     * Returns the release string such as "6.0", not the numeric SDK level.
     */
    public String getvAndroidCode() {
        return androidRelease;
    }

    public String getvAndroidName() {
        return androidName;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getCarrierName() {
        return carrierName;
    }
}
