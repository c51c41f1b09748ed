package com.talvato.android.quinoa.lib.notifications;

import com.google.gson.Gson;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the recorded notification events to the SDK's server and removes the ones it took.
 */
class NotificationEventUploaderTask {

    private static final Tracer TRACER = new Tracer(NotificationEventUploaderTask.class.getSimpleName());
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final QuinoaContext quinoaContext;
    private final UserDataManager userDataManager;
    private final QuinoaNotificationEventsManager eventsManager;
    private final HttpExceptionHandler httpExceptionHandler;
    private final OkHttpClient okHttpClient;

    NotificationEventUploaderTask(QuinoaContext quinoaContext, UserDataManager userDataManager,
                                  QuinoaNotificationEventsManager eventsManager, HttpExceptionHandler httpExceptionHandler,
                                  OkHttpClient okHttpClient) {
        this.quinoaContext = quinoaContext;
        this.userDataManager = userDataManager;
        this.eventsManager = eventsManager;
        this.httpExceptionHandler = httpExceptionHandler;
        this.okHttpClient = okHttpClient;
    }

    /**
     * The client for the SDK's server: every request carries the user id in the header "User-Id".
     */
    static OkHttpClient getOkHttpClient(QuinoaContext quinoaContext, final String userId) {
        return new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder().header("User-Id", userId).build());
            }
        }).build();
    }

    /**
     * POSTs {"app", "verification", "events": [...]} as JSON to the NOTIFICATION setting
     * "eventsUploadUrl" (unset: nothing is sent). The events sent are removed once the server
     * answers 2xx; on any failure they stay for the next run. A verification run
     * (Sense360Testing.verifyDataCollection) is sent even without events.
     */
    void uploadNotificationEvents(boolean isFromVerificationPath) {
        List<QuinoaNotificationEvent> events = eventsManager.getNotificationEvents();
        String url = ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, "eventsUploadUrl", "");
        if (url.isEmpty() || (events.isEmpty() && !isFromVerificationPath)) {
            TRACER.trace("No events to upload, or no upload address. Skipping execution...");
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("app", quinoaContext.getContext().getPackageName());
        body.put("verification", isFromVerificationPath);
        body.put("events", events);
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, new Gson().toJson(body))).build();
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Event upload answered HTTP " + response.code());
            }
            eventsManager.removeNotificationEvents(events);
            TRACER.trace("Uploaded " + events.size() + " events of user " + userDataManager.getUserId());
        } catch (IOException e) {
            httpExceptionHandler.handleException(e);
        }
    }
}
