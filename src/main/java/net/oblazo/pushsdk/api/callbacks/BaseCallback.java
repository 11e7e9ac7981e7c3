package net.oblazo.pushsdk.api.callbacks;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Reduces OkHttp's Callback to two hooks: onFailure(IOException) for transport errors and
 * onResponse(code, body) with the body already read as text. Subclasses implement only those two.
 */
public abstract class BaseCallback implements Callback {
    final static String LOG_TAG = "oblazoAPIClient";

    private static final String configurationPath = "/configuration";
    private static final String deviceDataPath = "/devicedata";
    private static final String externalAppsPath = "/externalapps";
    private static final String checkDisabledPath = "/checkdisabled";
    private static final String disablePath = "/disable";
    private static final String statusPath = "/status";
    private static final String tagsPath = "/tags";
    private static final String tagsGetPath = "/tags/get";
    private static final String tagsSubscriptionsPath = "/tags/getsubscriptions";
    private static final String tagsSubscribePath = "/tags/subscribe";
    private static final String tagsUnsubscribePath = "/tags/unsubscribe";
    private static final String registerPermissionPath = "/registerPermission";

    /**
     * Called when no HTTP response arrived. The Call is dropped before subclasses see it.
     */
    public void onFailure(Call call, IOException e) {
        onFailure(e);
    }

    abstract public void onFailure(IOException e);

    /**
     * Called when the HTTP response was successfully returned by the remote server. The callback may
     * proceed to read the HTTP response body with {@link Response#body}. The response is still live
     * until its response body is closed with {@code response.body().close()}. The recipient of the
     * callback may consume the response body on another thread.
     *
     * <p>Note that transport-layer success (receiving a HTTP response code, headers and body) does
     * not necessarily indicate application-layer success: {@code response} may still indicate an
     * unhappy HTTP response code like 404 or 500.
     */
    public void onResponse(Call call, Response response) throws IOException {

        // The URL the request was actually sent to. It is used only for the log labels; the
        // endpoint is named from its path, without the query string.
        String url = response.request().url().toString();
        String type = getEndpointName(response.request().url().encodedPath());
        String httpMethod = getHttpMethod(url);
        int responseCode = 0;
        String bodyString = "";
        // If reading the body fails, the call counts as failed: onFailure runs instead of onResponse.
        try {
            responseCode = response.code();
            // string() consumes and closes the body, so the text is read once here and passed on.
            // Subclasses must not read response.body() again.
            bodyString = response.body().string();
            String bodyPrint = bodyString.replace("{", "").replace("}","").replace(",", ",\n\t ");
            Log.d(LOG_TAG, " ");
            Log.d(LOG_TAG, "=================== RESPONSE " + httpMethod + " " + type + " ===================\n\t{" + bodyPrint + "}");
            Log.d(LOG_TAG, "==================================================================");
            Log.d(LOG_TAG, " ");
        } catch (IOException e) {
            e.printStackTrace();
            onFailure(e);
            return;
        }
        // Runs for every status code, not only 200. Each subclass decides how to treat errors.
        onResponse(responseCode, bodyString);

    }

    abstract public void onResponse(int code, String body);

    /**
     * Inferred from the URL: a "?" means GET, because enqueueGet always adds one. A POST URL that
     * contained "?" would be labelled GET.
     */
    private String getHttpMethod(String url) {
        String method = "POST";
        if (url.contains("?")) {
            method = "GET";
        }
        return method;
    }

    /**
     * Same ordered matching as OblazoAPIClient.getRequestType. The labels only feed the log.
     */
    private String getEndpointName(String url) {
        String type = "NO TYPE";
        if (url.contains(configurationPath)) {
            type = "CONFIGURATION";
        } else if (url.contains(deviceDataPath)) {
            type = "DEVICE DATA";
        } else if (url.contains(externalAppsPath)) {
            type = "EXTERNAL APPS";
        } else if (url.contains(checkDisabledPath)) {
            type = "CHECK DISABLE";
        } else if (url.contains(disablePath)) {
            type = "DISABLE DEVICE";
        } else if (url.contains(statusPath)) {
            type = "PUSH STATUS";
        } else if (url.endsWith(tagsPath)) {
            type = "TAGS";
        } else if (url.endsWith(tagsGetPath)) {
            type = "TAG LIST";
        } else if (url.contains(tagsSubscriptionsPath)) {
            type = "TAGS SUBSCRIPTIONS";
        } else if (url.contains(tagsSubscribePath)) {
            type = "SUBSCRIBE TAGS";
        } else if (url.contains(tagsUnsubscribePath)) {
            type = "UNSUBSCRIBE TAGS";
        } else if (url.contains(registerPermissionPath)) {
            type = "REGISTER";
        }
        return type;
    }

}
