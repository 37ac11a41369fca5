/*
 * Checks how the WebView behaves around the loaded page. Covered are load errors and lost WiFi
 * leading to offline pages and retries, which links stay in the WebView, downloads, the back key,
 * and restoring the page after recreation. The activity's WebViewClient, DownloadListener,
 * long-click listener and Android bridge are fetched through Robolectric shadows and called
 * directly, in place of a real page firing them. page() reads the HTML last given to
 * loadDataWithBaseURL, where the offline pages go, while getLastLoadedUrl shows real URL loads
 * only.
 */
package com.talranix.btpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Jobs 3, 4, 5, 7, 9 and 10. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    /**
     * Only the URL and the main-frame flag vary, which is all the client's error and override
     * callbacks are fed here.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static String page(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void serverNotReachableShowsPageAndRetriesUntilAPageFinishes() throws Exception {
        // Starting offline makes the first page the WiFi page; WiFi is then restored so the rest
        // runs connected.
        Launch.wifi(false);
        WebView webView = Launch.webView(Launch.app().get());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        Launch.wifi(true);

        // A sub-resource error leaves the WiFi page from startup in place instead of showing the
        // not-loading page.
        client.onReceivedError(webView, request(Launch.START_URL + "/logo.png", false), null);
        assertTrue(page(webView).contains("WiFi Required"));

        // Replays what a failed main-frame load fires: start, error and finish of START_URL, then
        // an about:blank load; after this the Page Not Loading page is shown.
        client.onPageStarted(webView, Launch.START_URL, null);
        client.onReceivedError(webView, request(Launch.START_URL, true), null);
        client.onPageFinished(webView, Launch.START_URL);
        client.onPageStarted(webView, "about:blank", null);
        client.onPageFinished(webView, "about:blank");
        assertTrue(page(webView).contains("Page Not Loading"));
        assertTrue(page(webView).contains("<div class='logo'>\uD83C\uDF10</div>"));
        assertEquals("Page not loading. Retrying...", ShadowToast.getTextOfLatestToast());
        // No URL has been loaded yet: the retry is delayed, and idling the main looper 5 seconds
        // fires it, loading START_URL.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Launch.START_URL, shadowOf(webView).getLastLoadedUrl());

        // A page that finishes without an error stops the retries, so after 10 more idle seconds
        // /orders is still the last URL loaded.
        client.onPageStarted(webView, Launch.START_URL, null);
        client.onPageFinished(webView, Launch.START_URL);
        webView.loadUrl(Launch.START_URL + "/orders");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Launch.START_URL + "/orders", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void tryNowAndLongPressReloadOrShowWhyNot() throws Exception {
        Launch.wifi(false);
        WebView webView = Launch.webView(Launch.app().get());
        View.OnLongClickListener longPress = shadowOf((View) webView).getOnLongClickListener();

        // The long press is consumed even offline, where it only shows the WiFi toast and loads
        // nothing.
        assertTrue(longPress.onLongClick(webView));
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertEquals("Please turn ON WiFi and connect to any network", ShadowToast.getTextOfLatestToast());

        Launch.wifi(true);
        longPress.onLongClick(webView);
        assertEquals(Launch.START_URL, shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl(Launch.START_URL + "/orders");
        ((MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android")).tryReload();
        assertEquals(Launch.START_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksOfTheAppHostStayOthersOpenElsewhere() throws Exception {
        Launch.wifi(true);
        MainActivity activity = Launch.app().get();
        WebView webView = Launch.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // An app-host link is consumed and loaded into the WebView by the app, with no outside
        // activity started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(Launch.START_URL + "/orders", true)));
        assertEquals(Launch.START_URL + "/orders", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Another host goes out as an ACTION_VIEW intent, and the WebView stays on /orders.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/help", true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
        assertEquals(Launch.START_URL + "/orders", shadowOf(webView).getLastLoadedUrl());

        Launch.wifi(false);
        // The String overload is checked too: offline it shows the WiFi page instead of loading
        // /stock.
        assertTrue(client.shouldOverrideUrlLoading(webView, Launch.START_URL + "/stock"));
        assertTrue(page(webView).contains("WiFi Required"));
        assertEquals(Launch.START_URL + "/orders", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pdfOpensInViewerOtherFilesAreQueued() throws Exception {
        Launch.wifi(true);
        MainActivity activity = Launch.app().get();
        DownloadListener downloads = shadowOf(Launch.webView(activity)).getDownloadListener();

        // The PDF is recognised from the filename in Content-Disposition although the MIME type is
        // octet-stream; the viewer intent carries application/pdf.
        downloads.onDownloadStart(Launch.START_URL + "/report", "ua", "attachment; filename=\"r.pdf\"", "application/octet-stream", 10);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // which is how the missing-viewer toast is reached.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Here the .pdf ending of the URL alone, with no disposition or type, takes the viewer
        // path.
        downloads.onDownloadStart(Launch.START_URL + "/r.pdf", "ua", null, null, 10);
        assertEquals("No PDF viewer app installed", ShadowToast.getTextOfLatestToast());

        // The cookie for the app's URL must be copied onto the download request, followed by the
        // user agent the listener was given, in that header order.
        CookieManager.getInstance().setCookie(Launch.START_URL, "session=42");
        downloads.onDownloadStart(Launch.START_URL + "/stock.xlsx", "ua", null, "application/vnd.ms-excel", 10);
        assertEquals("Downloading file\u2026", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(Uri.parse(Launch.START_URL + "/stock.xlsx"), shadowOf(shadowOf(dm).getRequest(0)).getUri());
        assertEquals(List.of(Pair.create("Cookie", "session=42"), Pair.create("User-Agent", "ua")),
                shadowOf(shadowOf(dm).getRequest(0)).getRequestHeaders());
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() throws Exception {
        Launch.wifi(true);
        MainActivity activity = Launch.app().get();
        WebView webView = Launch.webView(activity);
        // With two entries the first back press goes back once; with nothing left to go back to,
        // the second finishes the activity without another goBack.
        shadowOf(webView).pushEntryToHistory(Launch.START_URL);
        shadowOf(webView).pushEntryToHistory(Launch.START_URL + "/orders");

        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(MainActivity activity) {
        // Sends both halves of the press, down and up, through dispatchKeyEvent as the system
        // does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void recreatedActivityRestoresThePage() throws Exception {
        Launch.wifi(true);
        ActivityController<? extends MainActivity> controller = Launch.app();
        WebView before = Launch.webView(controller.get());
        shadowOf(before).pushEntryToHistory(Launch.START_URL + "/orders");

        // recreate() destroys the old activity and its WebView and builds a new one from saved
        // state, which must reopen /orders rather than START_URL.
        WebView after = Launch.webView(controller.recreate().get());
        assertTrue(shadowOf(before).wasDestroyCalled());
        assertEquals(Launch.START_URL + "/orders", after.getUrl());
        assertEquals(Launch.START_URL + "/orders", shadowOf(after).getLastLoadedUrl());
    }
}
