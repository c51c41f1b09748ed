package com.nortafen.m2m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;

import com.nortafen.m2m.internal.webview.M2mURI;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The m2m:// URIs the ad page sends (M2MWebViewClient reads type, path and parameters). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class M2mUriTest {

    @Test
    public void readsTypePathAndDecodedParameters() {
        M2mURI click = M2mURI.parse("m2m://interstitial/click?target=browser_close&url=https%3A%2F%2Fshop.example%2Fa%3Fb%3D1#top");
        assertEquals(M2mURI.Type.INTERSTITIAL, click.getType());
        assertEquals(Collections.singletonList("click"), click.getPath());
        assertEquals("browser_close", click.getParam("target"));
        assertEquals("https://shop.example/a?b=1", click.getParam("url"));

        M2mURI nested = M2mURI.parse("m2m://Interstitial/didFinishHide/now/?dismissWebApp");
        assertEquals(Arrays.asList("didFinishHide", "now"), nested.getPath());
        assertEquals("dismissWebApp", nested.getParam("dismissWebApp"));
        assertEquals("m2m://interstitial/didFinishHide/now?dismissWebApp", nested.toString());

        M2mURI beacons = M2mURI.parse("m2m://beacons");
        assertEquals(M2mURI.Type.BEACONS, beacons.getType());
        assertEquals(Collections.emptyList(), beacons.getPath());
        assertFalse(beacons.hasParams());
        assertEquals(M2mURI.Type.OPEN_APP, M2mURI.parse("m2m://").getType());
    }

    @Test
    public void rejectsOtherSchemesAndUnknownTypes() {
        for (String uri : new String[] {"https://shop.example/", "m2m://banner/show", null}) {
            try {
                M2mURI.parse(uri);
                fail(uri);
            } catch (IllegalArgumentException expected) {
                // not an m2m URI the client handles
            }
        }
    }
}
