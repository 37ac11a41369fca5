/*
 * Checks what the launcher-started activity shows first. With WiFi it loads START_URL in a
 * JavaScript-enabled WebView with the Android bridge, colours the status bar and pads the root
 * view by the system bar insets. Without WiFi it shows the local WiFi Required page and a toast,
 * and loads no URL.
 */
package com.talranix.btpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2; the README's start command runs startWithWifiOpensWebApp and prints what the WebView shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithWifiOpensWebApp() throws Exception {
        Launch.wifi(true);
        MainActivity activity = Launch.app().get();
        WebView webView = Launch.webView(activity);
        System.out.println("WebView shows: " + shadowOf(webView).getLastLoadedUrl());

        assertEquals(Launch.START_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        assertEquals(Color.parseColor("#143a61"), activity.getWindow().getStatusBarColor());

        View main = activity.findViewById(R.id.main);
        // Insets are left 1, top 2, right 3, bottom 4, so the top and bottom paddings must take
        // the bar sizes 2 and 4.
        ViewCompat.dispatchApplyWindowInsets(main, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(2, main.getPaddingTop());
        assertEquals(4, main.getPaddingBottom());
    }

    @Test
    public void startWithoutWifiShowsWifiRequired() throws Exception {
        Launch.wifi(false);
        WebView webView = Launch.webView(Launch.app().get());

        // The offline page goes in through loadDataWithBaseURL, which is why getLastLoadedUrl
        // stays null.
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("WiFi Required"));
        assertTrue(page.contains("TRY NOW"));
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertEquals("Please turn ON WiFi and connect to any network", ShadowToast.getTextOfLatestToast());
    }
}
