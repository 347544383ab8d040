/*
 * Starts the app through StartApp.start and checks the bridge came up with the EthernetManager
 * plugin registered, the WebView pointed at the local start URL and the page asset packaged.
 */
package com.dalnovio.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsBridgeWithPluginAndLoadsStartPage() throws Exception {
        Bridge bridge = StartApp.start().getBridge();
        assertNotNull(bridge.getPlugin("EthernetManager"));
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // open throws IOException when the asset is absent, which fails the test; close releases
        // the stream.
        bridge.getContext().getAssets().open("public/index.html").close();
    }
}
