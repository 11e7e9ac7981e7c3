package net.oblazo.pushsdk.utils;

import android.util.Patterns;

/**
 * URL checks.
 */
public class URLUtils {

    /**
     * A null or empty text is not a valid URL.
     */
    public static boolean isValidURL(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }
}
