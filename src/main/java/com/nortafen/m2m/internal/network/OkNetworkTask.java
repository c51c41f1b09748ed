/*
 * Runs one HTTP call per task on whatever thread calls run, using a single OkHttpClient shared by
 * all tasks. run resolves the host, lets the subclass configure the request, adds device headers,
 * passes the built request to every registered interceptor, executes it and hands the response to
 * handleResponse. A 2xx JSON body is checked for a status block. On success its actions are stored
 * and run, the "data" object goes to onResponseJson, and listeners and interceptors are told;
 * otherwise an M2MError is reported. Interceptors are a static list called synchronously, while
 * success and error listeners are posted to the main thread.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.data.DecisionData;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.util.M2MException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OkNetworkTask  implements Runnable {

    /**
     * PostNetworkTask uses these media types: JSON bodies by default, form bodies when
     * useFormEncoding is set.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType formMediaType = MediaType.parse("application/x-www-form-urlencoded");

    /**
     * Shared by every task and created once, by the first constructor call, through initClient.
     */
    private static OkHttpClient client = null;
    /**
     * parseStatus fills this from the response's "status" block and it stays on the task, so a
     * re-run task keeps the previous value until a new status is parsed.
     */
    public Status status = null;
    /**
     * responseBody and responseJson are set only for 2xx responses; responseJson stays null when
     * the body fails to parse.
     */
    public String responseBody;
    public JSONObject responseJson;
    /**
     * When true, a successful response also triggers checkEngagementState.
     */
    public boolean checkEngagement = false;
    /**
     * Starts true and becomes false once any HTTP 2xx response arrives or a network exception is
     * handled; only the -2002 re-run path sets it true again.
     */
    private boolean retryable = true;
    private boolean sniffAndTell = false;
    /**
     * Counts re-runs after a -2002 server error; processResponse allows at most 3.
     */
    private int retryCount = 0;

    /**
     * Shared across all tasks and threads; every loop here synchronizes on the list itself, so
     * code adding through getInterceptors should lock the same object.
     */
    private static List<RequestInterceptor> mInterceptors = new ArrayList<>();

    /**
     * Matches the exact simple class name, ignoring case, so subclasses of the listed tasks get
     * "", and processResponse then skips the public log line.
     */
    private String getSuccessMessage(String taskName) {
         String message = "";
         if (taskName.equalsIgnoreCase(AdvertiserDecisionNetTask.class.getSimpleName())) {
             message = "Successful Decision";
         } else if (taskName.equalsIgnoreCase(CheckInNetTask.class.getSimpleName())) {
             message = "Successful Checkin Request";
         } else if (taskName.equalsIgnoreCase(GetLocationsNetTask.class.getSimpleName())) {
             message = "Successful Locations Request";
         } else if (taskName.equalsIgnoreCase(GetCheckInLocationNetTask.class.getSimpleName())) {
            message = "Successful Checkin Locations Request";
         } else if (taskName.equalsIgnoreCase(IBeaconNotifyNetTask.class.getSimpleName())) {
            message = "Successful Beacon Notify";
         } else if (taskName.equalsIgnoreCase(IBeaconNotifyExitNetTask.class.getSimpleName())) {
             message = "Successful Beacon Exit";
         } else if (taskName.equalsIgnoreCase(LocationNotifyNetTask.class.getSimpleName())) {
             message = "Successful Location Notify";
         }
         return message;
    }

    public interface SuccessListener {
        /**
         * event for success
         */
        public void onSuccess();
    }
    private SuccessListener successListener;
    /**
     * Built from the response's "status" object; optInt reads a missing "result" as 0, which
     * parseStatus counts as success, e.g. {"result_message":"x"} gives code 0.
     */
    public static class Status {
        public int code;
        public String message;

        public Status(JSONObject json) {
            code = json.optInt("result");
            message = json.optString("result_message");
        }
    }

    public interface ErrorListener {
        void onError(M2MError error);
    }
    private ErrorListener errorListener;

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setSuccessListener(SuccessListener successListener) {
        this.successListener = successListener;
    }

    /**
     * Hook called with the response's "data" object only after a successful status; a
     * JSONException thrown here is reported by handleResponse as error -101.
     */
    public void onResponseJson(JSONObject v) throws JSONException {
    }

    public void setSniffAndTell(boolean sniffAndTell) {
        this.sniffAndTell = sniffAndTell;
    }

    /**
     * Interceptors run synchronously on the calling thread while holding the interceptor lock, and
     * an exception from one is logged so the rest still run; only the listener is moved to the
     * main thread.
     */
    public  void notifyError(M2MError error)  {
        //
        // run all Request interceptors's onError
        //
        synchronized (mInterceptors) {
            for (RequestInterceptor interceptor : mInterceptors) {
                try {
                    interceptor.onError(this, error);
                } catch (Exception e) {
                    Log.internalLog.errorWithThrowable("sdk.M2M-Network", "Exception", e);
                }
            }
        }
        if (errorListener != null) {
            //
            // Run the listener on the main thread
            //
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> errorListener.onError(error));
        }
    }

    public boolean getRetryable() {
        return retryable;
    }

    public boolean getSniffAndTell() {
        return sniffAndTell;
    }

    /**
     * The listener is posted, so it may run after checkEngagementState, which runs here on the
     * calling thread and reads the responseJson set by handleResponse.
     */
    public void notifySuccess() {
       if (successListener != null) {
            //
            // Run the listener on the main thread
            //
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> successListener.onSuccess());
        }
        if (checkEngagement) checkEngagementState();
    }

    /**
     * Handles transport failures and unexpected exceptions: records the retry flag, keeps the
     * given code and replaces the message for unknown hosts with user-facing text.
     */
    private void handleNetworkException(Exception e, int code, Boolean retry) {
        retryable = retry;
        Log.internalLog.error("sdk.M2M-Network", getClass().getSimpleName() + ":NetworkException(" + e.getClass().getSimpleName() + "):" + e.getMessage());

        String message = e.getMessage();
        if (e instanceof UnknownHostException) {
            message = "Having trouble connecting to the server. Please try again later";
        }
        notifyError(new M2MError(code, message));
    }

    /**
     * For a 2xx response this reads and closes the body, parses it, runs onResponseParsed on every
     * interceptor, then calls processResponse, and runs onResponse only when the status is a
     * success. A body that is not a JSON object gives error -101. A non-2xx response gives -100
     * with the HTTP code in the message, e.g. "Unknown Server Error status code 503". An
     * M2MException from processResponse is not caught here and reaches run.
     */
    private void handleResponse(Response response) throws IOException, M2MException {
        if(response.isSuccessful()) {
            // Any 2xx response marks the task not retryable, even if the status block later
            // reports a failure.
            retryable = false;
            Log.internalLog.info("sdk.M2M-Network", getClass().getSimpleName()+":Request successful");
            responseBody = response.body().string();
            response.body().close();
            Log.internalLog.info("sdk.M2M-Network", getClass().getSimpleName()+":Response body: "+responseBody);

            try {
                responseJson = new JSONObject(responseBody);
                Log.internalLog.info("sdk.M2M-Network", getClass().getSimpleName()+":Successfully parsed JSON");
                synchronized (mInterceptors) {
                    for (RequestInterceptor interceptor : mInterceptors) {
                        try {
                            interceptor.onResponseParsed(this, response, responseJson);
                        } catch (Exception e) {
                            Log.internalLog.errorWithThrowable("sdk.M2M-Network", "Exception", e);
                        }
                    }
                }
                // processResponse reports its own errors, so only the success path needs handling
                // here.
                if (processResponse(responseJson)) {
                    notifySuccess();
                    //
                    // run all Request interceptors's onResponse
                    //
                    synchronized (mInterceptors) {
                        for (RequestInterceptor interceptor : mInterceptors) {
                            try {
                                interceptor.onResponse(this, response, responseJson);
                            } catch (Exception e) {
                                Log.internalLog.errorWithThrowable("sdk.M2M-Network", "Exception", e);
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                Log.internalLog.error("sdk.M2M-Network", getClass().getSimpleName()+":JsonParseError:"+e.getMessage());
                Log.internalLog.error("sdk.M2M-Network", getClass().getSimpleName()+":NetworkError("+getClass().getSimpleName()+") Error Parsing Json\n" + e.getMessage());
                Log.internalLog.error("sdk.M2M-Network", getClass().getSimpleName()+":" + responseBody);
                e.printStackTrace();
                notifyError(new M2MError(-101, "M2M Server has responded with improper JSON"));
            }
        } else {
            Log.internalLog.info("sdk.M2M-Network", getClass().getSimpleName()+":Request failed with OkHttp Code :"+response.code());
            notifyError(new M2MError(-100, "Unknown Server Error status code "+response.code()));
            response.close();
        }
    }

    /**
     * Builds handlers for the actions array and runs them through ExecutorUtil with the app
     * context. execute can throw InterruptedException while it waits for them, and that is logged,
     * as are handler creation failures, so action problems never fail the request.
     */
    private void runActions(JSONArray actions) {
        if ( actions == null) {
            return;
        }
        try {
            List<ActionHandler> handlers = ActionHandler.Type.createHandlers((Object) actions);
            ActionHandlerContext context = new ActionHandlerContext();
            context.withContext(State.getInstance().getContext());
            try {
                ExecutorUtil.execute(context, handlers);
            } catch (InterruptedException e) {
                Log.errorWithThrowable("sdk.M2M-Network", "InterruptedException waiting for ActionHandler's from /advertiser/decision to finish (1)", e);
            }
        } catch (ActionHandlerFactoryException e) {
            Log.errorWithThrowable("sdk.M2M-Network", "Exception:", e);
        }
    }

    /**
     * Each header is added only when its State value is non-null; a missing value is logged and
     * the request still goes out without that header.
     */
    private void addAuthHeaders(Request.Builder request) {
        if (State.getInstance().getDeviceUuid() != null) {
            request.addHeader("M2M_UUID", State.getInstance().getDeviceUuid());
        } else {
            Log.warn("sdk.M2M-Network", getClass().getSimpleName()+":DeviceUUID is Null");
        }
        if (State.getInstance().getDeviceUuidSource() != null) {
            request.addHeader("M2M_UUID_SRC", State.getInstance().getDeviceUuidSource());
        } else {
            Log.internalLog.warn("sdk.M2M-Network", getClass().getSimpleName()+":DeviceUUIDSource is Null");
        }
    }

    /**
     * Returns whether the status code is zero or greater. On success it logs, stores and runs the
     * actions, then passes "data" to onResponseJson; getJSONObject throws if "data" is absent,
     * which handleResponse reports as -101. On failure it builds an error from the status and
     * refines it from any "error" object.
     */
    private boolean processResponse(JSONObject v) throws JSONException, M2MException {
        boolean success = parseStatus(v);
        if(success) {
            String message = getSuccessMessage(this.getClass().getSimpleName());
            if (message.length() > 1) Log.publicLog.info("sdk.M2M", message );
            JSONArray actions = extractActions(v);

            // print logs to indicate execute actions
            if (actions != null) {
                Log.debug("sdk.M2M", "handle actions array: " + actions.toString());
                runActions(actions);
            }

            JSONObject data = v.getJSONObject("data");
            onResponseJson(data);
        } else if (status != null) {
            String message = status.message;
            if (message == null) {
                message = "Unknown Server Error";
            }
            // create the error with M2M error code and message
            M2MError error = new M2MError(status.code, message);
            if (v.has("error")) {
                JSONObject serverError = v.getJSONObject("error");
                if (serverError != null) {
                    // get server error code
                    int code = serverError.optInt("code", -100);
                    // Server code -2002 on any task except PublisherInitNetTask triggers a re-init
                    // and re-run of this same task instead of an error. For example, if each
                    // re-init succeeds, three -2002 replies in a row cause three re-runs; on the
                    // fourth, retryCount is 3, so control falls through to notifyError below.
                    if (code == -2002 && !(this instanceof PublisherInitNetTask)) {
                        final M2MError m2MError = error;
                        if (retryCount < 3) {
                            M2MServiceUtil.doInit(State.getInstance().getContext(),
                                    () -> {
                                        retryCount++;
                                        this.retryable = true;
                                        // retryCount and retryable are updated before the task
                                        // re-executes itself.
                                        ExecutorUtil.execute(this);
                                    },
                                    error1 -> notifyError(m2MError));
                            // Returning here skips notifyError, because either the init error
                            // callback or the re-run reports the outcome.
                            return success;
                        }
                    } else if (code == -3002 || code == -3001) {
                        String errorMessage = serverError.optString("message", "Invalid App UUID");
                        // Codes -3001 and -3002 are thrown rather than reported; run rethrows them
                        // on the main thread.
                        throw new M2MException(errorMessage, code);
                    } else if (serverError.has("message")) {
                        String errorMessage = serverError.optString("message", message);
                        error = new M2MError(code, errorMessage);
                    }
                }
            }
            notifyError(error);
        } else {
            // Reached only when no status has ever been parsed on this task, so status is still
            // null.
            notifyError(new M2MError(-99, "No Status Block in the Response"));
            Log.error("sdk.M2M-Network", "Missing Staus Block");
        }
        return success;
    }

    /**
     * Returns data.actions, or null when data or actions is missing or not an array. While
     * scanning, it stores the whole response as the decision payload for each queue_interstitial
     * action, and for sniff-and-tell it turns on sniffAndTell and resets the session count.
     */
    private JSONArray extractActions(JSONObject v) {
        JSONObject data = v.optJSONObject("data");
        JSONArray actions = null;
        if (data != null) {
            if (data.has("actions")) {
                actions = data.optJSONArray("actions");
                if (actions != null) {
                    Log.internalLog.debug("sdk.M2M-Network", "Check for complete action payload");
                    //Lets walk the array looking for ones that we will process locally.
                    for (int i = 0; i < actions.length(); i++) {
                        if (actions.optJSONObject(i) != null) {
                            try {
                                if ("queue_interstitial".equalsIgnoreCase(actions.optJSONObject(i).optString("type"))) {
                                    Log.internalLog.debug("sdk.M2M-Network", "Seting complete action payload, " + v.toString());
                                    State.getInstance().getDecisionData().setPayload(v.toString());
                                }else if(actions.optJSONObject(i).optString("type").equalsIgnoreCase("sniff-and-tell")){
                                    setSniffAndTell(true);
                                    State.getInstance().resetSessionCount();
                                }
                            } catch (JSONException je) {
                                Log.warnWithThrowable("sdk.M2M-Network", "JSONException", je);
                            }
                        }
                        // This fields update sits inside the loop, so it repeats once per element
                        // with the same result; with an empty actions array the DecisionData
                        // fields are left unchanged.
                        try {
                            DecisionData data_class = State.getInstance().getDecisionData();
                            if (data.has("fields")) {
                                JSONObject localData_fields = data.optJSONObject("fields");
                                if (localData_fields != null) {
                                    data_class.setFields(localData_fields);
                                } else {
                                    data_class.setFields((JSONObject)null);
                                }
                            } else {
                                data_class.setFields((JSONObject)null);
                            }
                        } catch (JSONException ex) {
                            Log.warnWithThrowable("sdk.M2M-Network", "JSONException", ex);
                        }
                    }
                }
            }
        }
        return actions;
    }

    private String customUrl = null;

    private void setUrl(Request.Builder request)  {
        if (customUrl == null) {
            String endpoint = getEndpoint();
            String url = "https://" + resolvedHost + endpoint;
            request.url(url);
            Log.internalLog.debug("sdk.M2M-Network", getClass().getSimpleName() + ":Request: " + url);
        } else {

            Log.internalLog.debug("sdk.M2M-Network", getClass().getSimpleName() + ":Request: " + customUrl);
            request.url(customUrl);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            ConnectionSpec spec = customUrl.startsWith("https") ? new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build()
                    : new ConnectionSpec.Builder(ConnectionSpec.CLEARTEXT).build();
            builder.connectionSpecs(Collections.singletonList(spec));
            client = builder.build();
        }
    }

    /**
     * Returns the live shared list, not a copy, so an interceptor added to it applies to every
     * task from then on.
     */
    public static List<RequestInterceptor> getInterceptors() {
        return mInterceptors;
    }

    /**
     * The class lock means only one thread creates the shared client when tasks are built
     * concurrently.
     */
    public OkNetworkTask() {
        synchronized (OkNetworkTask.class) {
            if (client == null) {
                initClient();
            }
        }
    }

    /**
     * Static form of the actions handling for a response obtained elsewhere. It stores
     * queue_interstitial payloads and fields as extractActions does, skips sniff-and-tell
     * handling, then runs the action handlers.
     */
    public static void processActionsPayload(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        if (data != null) {
            if (data.has("actions")) {
                JSONArray actions = data.optJSONArray("actions");
                if (actions != null) {
                    try {
                        Log.internalLog.debug("sdk.M2M-Network", "Check for complete action payload");
                        //Lets walk the array looking for ones that we will process locally.
                        for (int i = 0; i < actions.length(); i++) {
                            if (actions.optJSONObject(i) != null
                                    && "queue_interstitial".equalsIgnoreCase(actions.optJSONObject(i).optString("type"))) {
                                Log.internalLog.debug("sdk.M2M-Network", "Seting complete action payload, " + response.toString());
                                try {
                                    State.getInstance().getDecisionData().setPayload(response.toString());
                                } catch (JSONException je) {
                                    Log.warnWithThrowable("sdk.M2M-Network", "JSONException", je);
                                }
                            }
                            try {
                                if (data.has("fields")) {
                                    JSONObject localData_fields = data.optJSONObject("fields");
                                    if (localData_fields != null) {
                                        State.getInstance().getDecisionData().setFields(localData_fields);
                                    } else {
                                        State.getInstance().getDecisionData().setFields((JSONObject)null);
                                    }
                                } else {
                                    State.getInstance().getDecisionData().setFields((JSONObject)null);
                                }
                            } catch (JSONException ex) {
                                Log.warnWithThrowable("sdk.M2M-Network", "JSONException", ex);
                            }
                        }

                        List<ActionHandler> handlers = ActionHandler.Type.createHandlers((Object) actions);
                        ActionHandlerContext context = new ActionHandlerContext();
                        context.withContext(State.getInstance().getContext());
                        try {
                            ExecutorUtil.execute(context, handlers);
                        } catch (InterruptedException e) {
                            Log.errorWithThrowable("sdk.M2M-Network", "InterruptedException waiting for ActionHandler's from /advertiser/decision to finish (1)", e);
                        }
                    } catch (ActionHandlerFactoryException e) {
                        Log.errorWithThrowable("sdk.M2M-Network", "Exception:", e);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a "status" object exists and its result is zero or greater, e.g.
     * result 1 succeeds and -1 fails. A missing status, or one that is not an object, returns
     * false and leaves status unchanged.
     */
    private boolean parseStatus(JSONObject v) {
        if (v.has("status")) {
            try {
                JSONObject statusJson = v.getJSONObject("status");
                status = new Status(statusJson);
                return status.code >= 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Finds the first queue_interstitial action that has an "ads" array and stops there.
     * engagementNotAvailable is called unless that array is non-empty: ads [] and no matching
     * action both notify, while a response without data or actions returns silently.
     */
    private void checkEngagementState() {
        JSONObject data = responseJson.optJSONObject("data");
        if (data == null) return;
        JSONArray actions = data.has("actions") ? data.optJSONArray("actions") : null;
        if ( actions == null)
            return;
        boolean founApps = false;
        for (int i = 0, j = actions.length(); i < j; i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null)
                continue;
            String type = action.optString("type");
            if (type == null)
                continue;
            if (type.equalsIgnoreCase("queue_interstitial")) {
                JSONArray ads = action.optJSONArray("ads");
                if (ads != null) {
                    if (ads.length() > 0)
                        founApps = true;
                    break;
                }
            }
        }
        if (!founApps) {
            State.getInstance().getListenerManager().engagementNotAvailable();
        }
    }

    /**
     * run calls this after the URL is set; subclasses add the method, body and headers. run sets
     * no URL for GetNetworkTask subclasses, so their implementation must set it.
     */
    abstract public Request.Builder configureRequest(Request.Builder request);

    public abstract String getEndpoint();

    /**
     * Default host, used when the "m2m-api-host" preference is absent or no context is available.
     */
    public abstract String getApiHost();


    private String resolvedHost = null;

    /**
     * Falls back from the preference to getApiHost and then to a fixed host, so resolvedHost is
     * never null afterwards.
     */
    private void resolveHost() {
        // The "m2m-api-host" preference (written by ApiHostItemClickListener) overrides the task's host.
        Context context = State.getInstance().getContext();
        resolvedHost = context == null ? null : M2MServiceUtil.getMiscPreferences(context).getString("m2m-api-host", getApiHost());
        if (resolvedHost == null) resolvedHost = getApiHost();
        if (resolvedHost == null) resolvedHost = "m2m-api.example";
    }

    /**
     * Limits connections to the MODERN_TLS spec, so the shared client refuses cleartext http URLs.
     */
    public static final void initClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectionSpecs(Collections.singletonList(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build()));
        client = builder.build();
    }

    @Override
    public void run() {
        Response response;
        try {
            Request.Builder request = new Request.Builder();
            // GetNetworkTask subclasses skip host resolution and setUrl; Request.build needs a
            // URL, so their configureRequest must supply one.
            if (!(this instanceof GetNetworkTask)) {
                resolveHost();
                setUrl(request);
            }
            configureRequest(request);
            // Runs after configureRequest; addHeader appends, so a same-named header set by the
            // subclass is kept alongside these.
            addAuthHeaders(request);

            //
            // run all Request interceptors onRequest method
            //
            Request actualRequest = request.build();

            Log.internalLog.debug("sdk.M2M-Network", getClass().getSimpleName() + ": Request headers: " + actualRequest.headers());
            if ( actualRequest.body() != null)
                Log.internalLog.debug("sdk.M2M-Network", getClass().getSimpleName()+ ": Request body.mediaType: " + actualRequest.body().contentType());
            else
                Log.internalLog.debug("sdk.M2M-Network", getClass().getSimpleName()+ ": Request body = null");

            synchronized (mInterceptors) {
                for (RequestInterceptor interceptor : mInterceptors) {
                    try {
                        interceptor.onRequest(this, actualRequest);
                    } catch (Exception e) {
                        Log.internalLog.errorWithThrowable("sdk.M2M-Network", "Exception", e);
                    }
                }
            }

            Log.internalLog.info("sdk.M2M-Network", getClass().getSimpleName()+":" + actualRequest.toString());

            // execute is synchronous and blocks the thread running this task until the response or
            // a failure.
            response = client.newCall(actualRequest).execute();
        } catch (SocketTimeoutException e) {
            handleNetworkException(e, -110, false);
            return;
        } catch (UnknownHostException e) {
            handleNetworkException(e, -10, false);
            return;
        } catch (IOException e) {
            handleNetworkException(e, -100, false);
            return;
        }

        try {
            handleResponse(response);
        } catch (final M2MException e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    throw new RuntimeException(e.getMessage());
                }
            });
        } catch (Exception e) {
            // Any other failure while handling the response is reported as -100.
            handleNetworkException(e, -100, false);
        }
    }

    /**
     * Callbacks are empty, so interceptors override only what they need: onRequest before each
     * call, onResponseParsed after a JSON body parses, onResponse only on a successful status, and
     * onError for every reported error.
     */
    public static class RequestInterceptor {
        public void onWebRequest(WebResourceRequest request) {
        }

        public void onRequest(OkNetworkTask task, Request request) {
        }

        public void onResponseParsed(OkNetworkTask task, Response response, JSONObject v) {
        }

        public void onResponse(OkNetworkTask task, Response response, JSONObject v) {
        }

        public void onError(OkNetworkTask task, M2MError error) {
        }
    }
}
