package com.nortafen.m2m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.DeviceInitNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.Looping;

/** How the SDK takes the server's answers: errors, an expired instance, actions it does not know. */
public class M2mServerAnswersTest extends M2mRun {

    @Test
    public void aNegativeResultIsReportedAsTheServersError() {
        start();
        List<String> outcome = new ArrayList<>();
        DeviceInitNetTask task = new DeviceInitNetTask(); // no push token
        task.setSuccessListener(() -> outcome.add("success"));
        task.setErrorListener((M2MError error) -> outcome.add(error.toString()));
        ExecutorUtil.execute(task);
        Looping.until(() -> !outcome.isEmpty());
        assertEquals("[{\"code\":-1,\"message\":\"push_token is required\"}]", outcome.toString());
    }

    @Test
    public void anExpiredInstanceIsInitializedAgainAndTheRequestRetried() {
        start();
        server.expireInstances();
        M2MBeaconMonitor.b(Robolectric.buildActivity(Activity.class).get(), "push-token-2");
        request("/device/init", 2);
        assertEquals(2, server.received("/publisher/init").size());
        assertEquals(server.received("/device/init").get(1).optString("inst_id"),
                M2MSvcConfig.load(app).getInstanceId());
    }

    @Test
    public void anUnknownActionIsSkippedAndTheOthersRun() {
        start();
        String impression = "{\"impression\":{\"data\":{\"actions\":["
                + "{\"type\":\"pub_banner\"},{\"type\":\"detection-notify\",\"info\":{\"beacon\":7}}]}}}";
        assertTrue(M2MBeaconMonitor.a(new Intent().putExtra("message", impression)));
        Looping.until(() -> heard.contains("onDetection {\"beacon\":7}"));
    }
}
