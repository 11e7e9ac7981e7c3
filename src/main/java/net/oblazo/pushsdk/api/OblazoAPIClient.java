/*
 * Sends the SDK's requests to the push backend over OkHttp. Each public method turns its request
 * object into a query string for GET or a JSON body for POST, and appends an endpoint path to
 * baseUrl. It then passes both to a private helper that logs the request and runs the call. Every
 * public method except the one-argument getRemoteConfiguration queues the call and reports through
 * the given Callback; that one blocks and returns a parsed response. All instances share one
 * static OkHttpClient, while baseUrl is fixed per instance when it is constructed.
 */
package net.oblazo.pushsdk.api;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;

import net.oblazo.pushsdk.api.request.CheckDisabledRequest;
import net.oblazo.pushsdk.api.request.DeviceDataRequest;
import net.oblazo.pushsdk.api.request.DisableDeviceRequest;
import net.oblazo.pushsdk.api.request.ExternalAppsRequest;
import net.oblazo.pushsdk.api.request.PushStatusRequest;
import net.oblazo.pushsdk.api.request.RegisterPermissionRequest;
import net.oblazo.pushsdk.api.request.RemoteConfigurationRequest;
import net.oblazo.pushsdk.api.request.TagsListRequest;
import net.oblazo.pushsdk.api.request.TagsSubscribeRequest;
import net.oblazo.pushsdk.api.request.TagsSubscriptionsRequest;
import net.oblazo.pushsdk.api.request.TagsUnsubscribeRequest;
import net.oblazo.pushsdk.api.response.RemoteConfigurationResponse;
import net.oblazo.pushsdk.utils.PreferenceUtils;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class OblazoAPIClient {

    public static final String TAG = "oblazoAPIClient";
    /**
     * Default endpoint root. The Context constructor replaces it when preferences hold a URL.
     */
    private String baseUrl = "https://push-api.example";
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
     * Content type given to every POST body built in this class.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Static, so every instance and every call share one OkHttp client, with its connection pool
     * and dispatcher.
     */
    static OkHttpClient client = new OkHttpClient();

    /**
     * Keeps the built-in baseUrl; preferences are not read.
     */
    public OblazoAPIClient() {
    }

    public OblazoAPIClient(Context context) {
        // A null result leaves the default in place, and any other returned string replaces it.
        String tmpUrl = PreferenceUtils.getURL(context);
        if (tmpUrl != null)
            baseUrl = tmpUrl;
    }

    /**
     * Maps a URL to a label that only appears in the debug log lines. The first path found in the
     * URL wins, so the order of the checks decides the label. The bare tags path and the tag list
     * path must end the URL, as each is the start of the longer tags paths.
     */
    private String getRequestType(String url) {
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

    /**
     * Blocking GET, called only by the synchronous configuration fetch.
     */
    private Response executeGet(String url, String queryString) throws IOException {

        // The URL here has no query string yet, so the endsWith checks in getRequestType see the
        // bare path and can match the tags paths.
        String type = getRequestType(url);

        Log.d(TAG, " ");
        // For a query of a=1&b=2 the log shows a=1 and b=2 on separate lines, one parameter per
        // line.
        Log.d(TAG, "=================== REQUEST GET "+ type + " -> URL: " + url +" ===================\n\t{" + queryString.replace("&", ",\n\t ") + "}");
        Log.d(TAG, "======================================================================================================================");
        Log.d(TAG, " ");
        // The query string is appended unchanged after a question mark, so whatever toQueryString
        // returns goes into the URL as it is.
        String urlTemp = url + "?" + queryString;
        Request request = new Request.Builder()
                .url(urlTemp)
                .get()
                .build();

        // Allows the blocking network call on the calling thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // execute() waits on this thread for the full response. Network errors reach the caller as
        // IOException.
        Response response = client.newCall(request).execute();

        // string() reads the whole body into memory, and a response body can be read this way only
        // once.
        String responseBody = response.body().string();
        Log.d(TAG, " ");
        Log.d(TAG, "=================== RESPONSE " + type + "===================\n\t{ " + responseBody.replace(",", "\n\t ") + "}");
        Log.d(TAG, "======================================================================================================================");
        Log.d(TAG, " ");
        // The body was consumed for logging, so hand back a readable copy
        return response.newBuilder()
                .body(ResponseBody.create(response.body().contentType(), responseBody))
                .build();

    }

    /**
     * Asynchronous counterpart: enqueue returns at once, and OkHttp later calls onResponse or
     * onFailure on the callback from its own worker thread. No StrictMode change is needed because
     * this thread does no network I/O.
     */
    private void enqueueGet(String url, String queryString, Callback callback) throws IOException {
        // As in executeGet, the label is taken before the query is appended, so the tags paths can
        // match by endsWith.
        String type = getRequestType(url);

        Log.d(TAG, " ");
        Log.d(TAG, "=================== REQUEST GET "+ type + " -> URL: " + url +" ===================\n\t{" + queryString.replace("&", "\n\t ") + "}");
        Log.d(TAG, "======================================================================================================================");
        Log.d(TAG, " ");
        String urlTemp = url + "?" + queryString;
        Request request = new Request.Builder()
                .url(urlTemp)
                .get()
                .build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Blocking POST that sends the JSON text as the request body with the UTF-8 JSON media type.
     */
    private Response executePost(String url, String jsonRequest) throws IOException {

        String type = getRequestType(url);

        Log.d(TAG, " ");
        // Each comma in the JSON becomes a line break in the log, so {"a":1,"b":2} prints one
        // field per line.
        Log.d(TAG, "=================== REQUEST POST " + type + "-> URL: " + url + " ===================\n\t" + jsonRequest.replace(",", "\n\t "));
        Log.d(TAG, "======================================================================================================================");
        Log.d(TAG, " ");
        RequestBody body = RequestBody.create(jsonMediaType, jsonRequest);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // Allows the blocking network call on the calling thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Response response = client.newCall(request).execute();

        Log.d(TAG, " ");
        Log.d(TAG, "=================== RESPONSE " + type + "===================\n\t{ " + response.body().string().replace(",", "\n\t ") + "}");
        Log.d(TAG, "======================================================================================================================");
        Log.d(TAG, " ");
        return response;

    }

    /**
     * Queues the POST and returns without waiting; the callback receives the result on OkHttp's
     * thread.
     */
    private void enqueuePost(String url, String jsonRequest, Callback callback) throws IOException {

        String type = getRequestType(url);

        Log.d(TAG, " ");
        Log.d(TAG, "=================== REQUEST POST " + type + "-> URL: " + url + " ===================\n\t" + jsonRequest.replace(",", "\n\t "));
        Log.d(TAG, "======================================================================================================================");
        Log.d(TAG, " ");
        RequestBody body = RequestBody.create(jsonMediaType, jsonRequest);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(callback);

    }

    /*********************
     * APP CONFIGURATION *
     *********************/


    public RemoteConfigurationResponse getRemoteConfiguration(RemoteConfigurationRequest request) {
        // Blocks the calling thread through executeGet and returns null when either the call or
        // the JSON parsing of the body fails.
        try {
            String queryString = request.toQueryString();
            String url = baseUrl + configurationPath;
            Response response = executeGet(url, queryString);
            // Reads the copy of the body that executeGet rebuilt after logging, so the body is not
            // empty here.
            return new RemoteConfigurationResponse(response.body().string());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An IOException thrown while setting up the call is only printed, and the callback is then
     * never called for this request.
     */
    public void getRemoteConfiguration(RemoteConfigurationRequest request, Callback callback) {
        try {
            String queryString = request.toQueryString();
            String url = baseUrl + configurationPath;
            enqueueGet(url, queryString, callback);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /***************
     * DEVICE DATA *
     ***************/

    public void sendDeviceData(DeviceDataRequest request, Callback callback) {

        // Posts the device data as JSON; the outcome reaches the callback on OkHttp's thread.
        try {
            JSONObject jobj = request.toJson();
            String url = baseUrl + deviceDataPath;
            enqueuePost(url, jobj.toString(), callback);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /******************
     * EXTERNAL APPS *
     ******************/

    public void getExternalApps(ExternalAppsRequest request, Callback callback) {
        // Shares its path with sendExternalApps; only the HTTP method, GET here and POST there,
        // separates the two calls to the server.
        try {
            String queryString = request.toQueryString();
            String url = baseUrl + externalAppsPath;
            enqueueGet(url, queryString, callback);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendExternalApps(ExternalAppsRequest request, Callback callback) {
        try {
            JSONObject jobj = request.toJson();
            String url = baseUrl + externalAppsPath;
            enqueuePost(url, jobj.toString(), callback);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*********************
     * CHECK DISABLED *
     *********************/


    public void checkDisabled(CheckDisabledRequest request, Callback callback) {
        try {
            String queryString = request.toQueryString();
            String url = baseUrl + checkDisabledPath;
            enqueueGet(url, queryString, callback);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /*********************
     * DISABLE *
     *********************/


    public void disableDevice(DisableDeviceRequest request, Callback callback) {
        // Uses GET with a query string, like checkDisabled, rather than a JSON POST; the two
        // differ only in path.
        try {
            String queryString = request.toQueryString();
            String url = baseUrl + disablePath;
            enqueueGet(url, queryString, callback);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /*********************
     * PUSH STATUS *
     *********************/


    public void pushStatus(PushStatusRequest request, Callback callback) {
        try {
            String queryString = request.toQueryString();
            String url = baseUrl + statusPath;
            enqueueGet(url, queryString, callback);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**************
     * TAGS LIST *
     **************/


    public void listTags(TagsListRequest request, Callback callback) {
        // Targets the tag list path, which getRequestType labels TAG LIST because the path ends
        // the URL.
        try {
            String queryString = request.toQueryString();
            String url = baseUrl + tagsGetPath;
            enqueueGet(url, queryString, callback);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**********************
     * TAGS SUBSCRIPTIONS *
     **********************/

    public void getSubscriptions(TagsSubscriptionsRequest request, Callback callback) {
        try {
            String queryString = request.toQueryString();
            String url = baseUrl + tagsSubscriptionsPath;
            enqueueGet(url, queryString, callback);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /****************************
     * TAGS SUBSCRIBE           *
     ****************************/

    public void subscribeToTags(TagsSubscribeRequest request, Callback callback) {
        // Subscribe and unsubscribe both post JSON and differ only in path.
        try {
            JSONObject jobj = request.toJson();
            String url = baseUrl + tagsSubscribePath;
            enqueuePost(url, jobj.toString(), callback);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /****************************
     * TAGS UNSUBSCRIBE         *
     ****************************/

    public void unsubscribeToTags(TagsUnsubscribeRequest request, Callback callback) {
        try {
            JSONObject jobj = request.toJson();
            String url = baseUrl + tagsUnsubscribePath;
            enqueuePost(url, jobj.toString(), callback);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /****************************
     * REGISTER PERMISSION      *
     ****************************/

    public void registerPermission(RegisterPermissionRequest request, Callback callback){
        // As with the other POSTs, an error during setup is only printed and the callback is
        // skipped.
        try {
            JSONObject jobj = request.toJson();
            String url = baseUrl + registerPermissionPath;
            enqueuePost(url, jobj.toString(), callback);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
