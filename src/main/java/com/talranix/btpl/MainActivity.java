/*
 * Wraps one web app in a WebView that loads only while on Wi‑Fi. When Wi‑Fi is off or the server
 * fails, it shows locally built HTML pages, and it retries every five seconds until a main-frame
 * load finishes without error. Page JavaScript reaches native code through the "Android" bridge:
 * tryReload restarts loading, and scanDocument takes a camera photo, runs ML Kit barcode and then
 * text recognition, pulls labelled fields out with regular expressions and posts the JSON back to
 * the page. File inputs are also served by the camera, and the photo is recompressed before the
 * page gets it. Both camera flows share one permission request code and are told apart by the
 * pending flags, while the retry loop shares pageLoadedOnce and mainFrameFailed with the
 * WebViewClient callbacks.
 */
package com.talranix.btpl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private WebView webView;

    /**
     * Only the host of this URL is used by isAppUrl, so it decides which links stay inside the
     * WebView; the home load and every retry load it whole.
     */
    private static final String START_URL = "http://10.198.20.8:83";

    /**
     * Pending answer for the page's file input; it is answered with a Uri array or with null
     * (cancel) by the camera result, a permission refusal or a camera failure, and then cleared.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to route the
     * file-chooser photo and the document-scan photo to different handling.
     */
    private static final int FILE_CHOOSER_REQ = 2010;
    private static final int DOCUMENT_SCAN_REQ = 2011;

    /**
     * Content URIs passed to the camera app as EXTRA_OUTPUT; the camera writes the full image
     * there, so onActivityResult reads these instead of relying on the returned intent.
     */
    private Uri cameraImageUri;
    private Uri documentScanImageUri;

    /**
     * One permission request code serves both camera flows, so the two pending flags below record
     * which flow should resume once the user answers.
     */
    private static final int CAMERA_PERMISSION_REQ = 101;
    private boolean pendingCameraForFileChooser = false;
    private boolean pendingDocumentScan = false;
    /**
     * Trimmed rule name from the page's scanDocument call, echoed back in every success and error
     * JSON so the page can match results to requests.
     */
    private String documentScanRule = "";

    /**
     * The no-argument Handler binds to the creating thread's looper, which is the main thread
     * here, so the retry's loadUrl runs on the UI thread.
     */
    private final Handler retryHandler = new Handler();
    /**
     * pageLoadedOnce keeps the retry loop alive while false; mainFrameFailed stops onPageFinished
     * of a failed load, or of the error page shown for it, from counting as success.
     */
    private boolean pageLoadedOnce = false;
    private boolean mainFrameFailed = false;

    // AUTO RETRY every 5 sec (only when WiFi connected but server not loading)
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable only keeps going while no page has loaded and Wi‑Fi is up; if either
            // check fails the chain ends, and only onReceivedError, tryReload or a long press
            // starts loading again. Each failing retry load triggers onReceivedError, which
            // removes and reposts the runnable, so only one retry stays queued.
            if (!pageLoadedOnce && isWifiConnected()) {
                webView.loadUrl(START_URL);
                retryHandler.postDelayed(this, 5000);
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing puts content behind the system bars; the inset listener below pads
        // the root view by the bar sizes so the WebView is not covered.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        getWindow().setStatusBarColor(Color.parseColor("#143a61"));
        // Clearing every system UI flag, including the light-status-bar one, leaves the status bar
        // icons in their default light style over the dark colour.
        getWindow().getDecorView().setSystemUiVisibility(0);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        webView = findViewById(R.id.webview);

        // WebAppInterface for "TRY NOW" button (Android.tryReload())
        webView.addJavascriptInterface(new WebAppInterface(), "Android");

        // Cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies must be enabled per WebView; the same cookie store is later read for
        // DownloadManager requests so downloads carry the page's session.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setSupportMultipleWindows(false);
        // Compatibility mode lets an https page still load some http subresources instead of
        // blocking all mixed content.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!isWifiConnected()) {
                    showNoWifiPage();   // WiFi OFF -> message
                    return true;
                }
                if (!isAppUrl(url)) {
                    openExternally(url);
                    return true;
                }
                // Returning true after loading the URL ourselves sends every in-app navigation
                // through the Wi‑Fi check first, not only the initial load.
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!isWifiConnected()) {
                    showNoWifiPage();   // WiFi OFF -> message
                    return true;
                }
                String target = request.getUrl().toString();
                if (!isAppUrl(target)) {
                    openExternally(target);
                    return true;
                }
                view.loadUrl(target);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only app URLs clear the failure flag; the generated HTML pages are not app URLs,
                // so a failure survives into their onPageFinished and the retry keeps running.
                if (isAppUrl(url)) mainFrameFailed = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A failed load and the error page shown for it finish too; they don't stop the retry.
                if (mainFrameFailed) return;
                // A clean main-frame finish is the only point where the retry loop is stopped for
                // good.
                pageLoadedOnce = true;
                retryHandler.removeCallbacks(retryRunnable);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                // Only handle main frame errors
                if (!request.isForMainFrame()) return;

                pageLoadedOnce = false;
                mainFrameFailed = true;

                // WiFi OFF -> message
                if (!isWifiConnected()) {
                    showNoWifiPage();
                    // With Wi‑Fi off no retry is scheduled; recovery then waits for TRY NOW or a
                    // long press, because retries could not succeed anyway.
                    retryHandler.removeCallbacks(retryRunnable);
                    return;
                }

                showServerErrorWithTryNow();
                Toast.makeText(MainActivity.this, "Page not loading. Retrying...", Toast.LENGTH_SHORT).show();

                // Removing before posting keeps a single pending retry even when errors arrive
                // back to back.
                retryHandler.removeCallbacks(retryRunnable);
                retryHandler.postDelayed(retryRunnable, 5000);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;

                // File inputs always capture a fresh photo with the camera.
                boolean hasCamPerm = ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED;

                // Without permission, the request result in onRequestPermissionsResult resumes
                // this flow through pendingCameraForFileChooser; returning true tells the WebView
                // the callback will be answered later.
                if (!hasCamPerm) {
                    pendingCameraForFileChooser = true;
                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            CAMERA_PERMISSION_REQ
                    );
                    return true;
                }

                openCamera();
                return true;
            }
        });

        // PDFs are handed by URL to an external viewer; everything else goes through
        // DownloadManager with the WebView's cookies and user agent, so the server sees the same
        // session as the page.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (url == null) return;

            // Any one signal marks a PDF, for example a mime type of "application/pdf", a
            // disposition of attachment; filename="a.pdf", or a URL ending in ".pdf"; each is
            // lower-cased with Locale.US first.
            boolean isPdf =
                    (mimeType != null && mimeType.toLowerCase(Locale.US).contains("pdf")) ||
                            (contentDisposition != null && contentDisposition.toLowerCase(Locale.US).contains(".pdf")) ||
                            url.toLowerCase(Locale.US).endsWith(".pdf");

            if (isPdf) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(url), "application/pdf");
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No PDF viewer app installed", Toast.LENGTH_LONG).show();
                }
                return;
            }

            Toast.makeText(this, "Downloading file\u2026", Toast.LENGTH_SHORT).show();

            try {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                // The title "download_<millis>" and the file name "file_<millis>" come from
                // separate clock reads, so their numbers can differ; the file goes to the
                // app-specific external Downloads directory.
                String guessedName = "download_" + System.currentTimeMillis();

                req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                req.addRequestHeader("User-Agent", userAgent);
                req.setTitle(guessedName);
                req.setDescription("Downloading file");
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS,
                        "file_" + System.currentTimeMillis());

                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(req);
            } catch (Exception e) {
                Toast.makeText(this, "Download failed", Toast.LENGTH_SHORT).show();
            }
        });

        // A saved state restores the back/forward history without a fresh Wi‑Fi check; a first
        // launch goes through loadHomeOrShowReason.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            loadHomeOrShowReason();
        }

        // Long press is the manual refresh promised by the hint on the generated pages; it clears
        // the loaded flag and any queued retry so a failure of this load restarts the five-second
        // loop.
        webView.setOnLongClickListener(v -> {
            pageLoadedOnce = false;
            retryHandler.removeCallbacks(retryRunnable);
            loadHomeOrShowReason();
            return true;
        });
    }

    /**
     * If WiFi connected => load START_URL
     * If WiFi NOT connected => show message page
     */
    private void loadHomeOrShowReason() {
        // Shared entry point for the first launch, long press and the bridge's tryReload; only
        // this Wi‑Fi check decides between the server and the message page.
        if (!isWifiConnected()) {
            showNoWifiPage();
            Toast.makeText(this, "Please turn ON WiFi and connect to any network", Toast.LENGTH_SHORT).show();
        } else {
            webView.loadUrl(START_URL);
        }
    }

    /**
     * Generic attractive HTML page
     */
    private String baseHtml(String title, String msg, String chip, boolean showTryNow) {
        // Title, message and chip are inserted into the markup without escaping, so callers pass
        // fixed text. The chip div is left out when the chip is null or empty, and the button
        // calls the Android bridge registered in onCreate.
        String btn = showTryNow
                ? "<button class='btn' onclick=\"Android.tryReload()\">TRY NOW</button>"
                : "";

        return
                "<html><head>" +
                        "<meta name='viewport' content='width=device-width, initial-scale=1'/>" +
                        "<style>" +
                        "body{margin:0;font-family:Arial,Helvetica,sans-serif;background:#0b1220;color:#e8eefc;}" +
                        ".wrap{min-height:100vh;display:flex;align-items:center;justify-content:center;padding:24px;}" +
                        ".card{width:100%;max-width:560px;background:#111a2e;border:1px solid #233055;border-radius:18px;" +
                        "box-shadow:0 12px 28px rgba(0,0,0,.35);padding:22px;text-align:center;}" +
                        ".logo{width:64px;height:64px;margin:0 auto 12px;border-radius:16px;background:linear-gradient(135deg,#1e90ff,#6a5acd);" +
                        "display:flex;align-items:center;justify-content:center;font-size:28px;}" +
                        "h2{margin:10px 0 6px;font-size:22px;}" +
                        "p{margin:0 0 14px;color:#b9c6e6;line-height:1.5;font-size:15px;}" +
                        ".chip{display:inline-block;margin:10px 0 16px;padding:8px 12px;border-radius:999px;" +
                        "background:#0e2a4a;color:#a7d6ff;font-size:13px;border:1px solid #1a4b7a;}" +
                        ".btn{width:100%;max-width:240px;border:0;border-radius:12px;padding:12px 16px;font-size:16px;font-weight:700;" +
                        "color:#061021;cursor:pointer;background:linear-gradient(135deg,#45caff,#6a5acd);box-shadow:0 10px 20px rgba(69,202,255,.15);}" +
                        ".hint{margin-top:14px;font-size:12px;color:#8ea2cc;}" +
                        "</style></head>" +
                        "<body><div class='wrap'><div class='card'>" +
                        "<div class='logo'>\uD83C\uDF10</div>" +
                        "<h2>" + title + "</h2>" +
                        "<p>" + msg + "</p>" +
                        (chip != null && !chip.isEmpty() ? "<div class='chip'>" + chip + "</div>" : "") +
                        btn +
                        "<div class='hint'>Tip: Long press anywhere to refresh</div>" +
                        "</div></div></body></html>";
    }

    private void showNoWifiPage() {
        // WiFi OFF hote hi yehi dikhega
        String html = baseHtml(
                "WiFi Required",
                "Turn ON WiFi and connect to any WiFi network. Then tap TRY NOW.",
                "WiFi: Disconnected",
                true
        );
        // A null base URL loads the page without an app origin, which keeps isAppUrl false for it
        // and so blocks sendScanResult while it is shown.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private void showServerErrorWithTryNow() {
        String html = baseHtml(
                "Page Not Loading",
                "WiFi is connected but the page/server is not reachable. Tap TRY NOW or wait for auto retry.",
                "Server: 10.0.100.11",
                true
        );
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Matches on host and scheme only, ignoring port and path. For example, an https or http link
     * to START_URL's host on any port returns true, while a mailto: link or another host returns
     * false and is opened externally.
     */
    private boolean isAppUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String host = Uri.parse(START_URL).getHost();
        String scheme = uri.getScheme();
        return host != null && host.equalsIgnoreCase(uri.getHost())
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    private void openExternally(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app available to open this link", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the transport type of the active network is checked, so Wi‑Fi with no route to the
     * server still counts as connected; that case reaches the server-error page through
     * onReceivedError.
     */
    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history is saved with the activity state so onCreate can restore it after
        // recreation.
        webView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // Queued retries are removed before the WebView is destroyed, so the runnable cannot call
        // loadUrl on a destroyed view.
        retryHandler.removeCallbacks(retryRunnable);
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public class WebAppInterface {

        @JavascriptInterface
        public void tryReload() {
            runOnUiThread(() -> {
                pageLoadedOnce = false;
                retryHandler.removeCallbacks(retryRunnable);
                loadHomeOrShowReason();
            });
        }

        @JavascriptInterface
        public void scanDocument() {
            // The no-argument overload lets page script call scanDocument() without a rule; the
            // result then carries an empty rule string.
            scanDocument("");
        }

        @JavascriptInterface
        public void scanDocument(String ruleName) {
            runOnUiThread(() -> startDocumentScan(ruleName));
        }
    }

    private void startDocumentScan(String ruleName) {
        // A null rule becomes an empty string, and the rule is stored before the permission check
        // so errors sent during a denied request still carry it.
        documentScanRule = ruleName == null ? "" : ruleName.trim();
        boolean hasCamPerm = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;

        // The scan resumes from onRequestPermissionsResult via pendingDocumentScan once the user
        // grants the camera.
        if (!hasCamPerm) {
            pendingDocumentScan = true;
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQ
            );
            return;
        }

        openDocumentScanCamera();
    }

    /**
     * Mirrors openCamera, but failures are reported to the page through sendScanError instead of
     * cancelling a file chooser.
     */
    private void openDocumentScanCamera() {
        try {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (i.resolveActivity(getPackageManager()) != null) {
                File photoFile = createTempImageFile(this);
                String authority = getPackageName() + ".fileprovider";
                // getUriForFile throws when no FileProvider is configured for this authority; the
                // catch below turns that into a "Camera start failed" result for the page.
                documentScanImageUri = FileProvider.getUriForFile(this, authority, photoFile);

                i.putExtra(MediaStore.EXTRA_OUTPUT, documentScanImageUri);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                startActivityForResult(i, DOCUMENT_SCAN_REQ);
            } else {
                sendScanError("No camera app available");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendScanError("Camera start failed");
        }
    }

    /**
     * Every failure path cancels the pending file chooser with null, so the page's file input is
     * always answered.
     */
    private void openCamera() {
        try {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (i.resolveActivity(getPackageManager()) != null) {
                File photoFile = createTempImageFile(this);
                String authority = getPackageName() + ".fileprovider";
                cameraImageUri = FileProvider.getUriForFile(this, authority, photoFile);

                i.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                startActivityForResult(i, FILE_CHOOSER_REQ);
            } else {
                Toast.makeText(this, "No camera app available", Toast.LENGTH_SHORT).show();
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Camera start failed", Toast.LENGTH_SHORT).show();
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Document scan is checked before the file chooser when both flags are set. On refusal,
        // the scan error is sent while its flag is still set, the file callback is cancelled, and
        // then both flags are cleared.
        if (requestCode == CAMERA_PERMISSION_REQ) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (granted && pendingDocumentScan) {
                pendingDocumentScan = false;
                openDocumentScanCamera();
            } else if (granted && pendingCameraForFileChooser) {
                pendingCameraForFileChooser = false;
                openCamera();
            } else {
                Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show();
                if (pendingDocumentScan) {
                    sendScanError("Camera permission denied");
                }
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                pendingCameraForFileChooser = false;
                pendingDocumentScan = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as the user backing out of the camera, is reported
        // to the page as a cancelled scan.
        if (requestCode == DOCUMENT_SCAN_REQ) {
            if (resultCode == RESULT_OK && documentScanImageUri != null) {
                Toast.makeText(this, "Reading document...", Toast.LENGTH_SHORT).show();
                runDocumentOcr(documentScanImageUri);
            } else {
                sendScanError("Document scan cancelled");
            }
            return;
        }

        if (requestCode == FILE_CHOOSER_REQ) {
            Uri[] results = null;

            if (resultCode == RESULT_OK) {
                Uri picked = null;

                // Camera apps given EXTRA_OUTPUT usually return no data URI, so the stored
                // cameraImageUri is the normal source; a returned URI wins when present.
                if (data != null && data.getData() != null) {
                    picked = data.getData();
                } else if (cameraImageUri != null) {
                    picked = cameraImageUri;
                }

                if (picked != null) {
                    // Limits the photo to 1280 px on its longer side at JPEG quality 80, stepping
                    // quality down while the file is over 1,000,000 bytes. If compression returns
                    // null, the original URI is passed on unchanged.
                    Uri compressed = compressImageUri(this, picked, 1280, 80, 1_000_000);
                    results = new Uri[]{ (compressed != null ? compressed : picked) };
                }
            }

            // A null results array tells the WebView the selection was cancelled.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Barcode detection runs first and a failure there counts as no barcodes, so text recognition
     * still runs. Task listeners added without an executor run on the main thread, which keeps the
     * later evaluateJavascript call on the UI thread.
     */
    private void runDocumentOcr(Uri imageUri) {
        final InputImage image;
        try {
            // fromFilePath reads the image through the content resolver and can throw if the
            // camera wrote nothing to the URI.
            image = InputImage.fromFilePath(this, imageUri);
        } catch (Exception e) {
            e.printStackTrace();
            sendScanError("Unable to read captured image");
            return;
        }

        BarcodeScanner barcodeScanner = BarcodeScanning.getClient();
        TextRecognizer textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        barcodeScanner.process(image)
                .addOnSuccessListener(barcodes -> runTextRecognition(image, textRecognizer, barcodeScanner, barcodes))
                .addOnFailureListener(e -> runTextRecognition(image, textRecognizer, barcodeScanner, new ArrayList<>()));
    }

    /**
     * Both ML Kit clients are closed once text recognition ends, on success and on failure, so
     * each scan releases the clients it created.
     */
    private void runTextRecognition(InputImage image, TextRecognizer textRecognizer, BarcodeScanner barcodeScanner, List<Barcode> barcodes) {
        textRecognizer.process(image)
                .addOnSuccessListener(text -> {
                    try {
                        sendScanResult(buildDocumentScanResult(text, barcodes));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendScanError("Unable to prepare OCR result");
                    } finally {
                        textRecognizer.close();
                        barcodeScanner.close();
                    }
                })
                .addOnFailureListener(e -> {
                    textRecognizer.close();
                    barcodeScanner.close();
                    e.printStackTrace();
                    sendScanError("OCR failed. Please retake a clearer photo");
                });
    }

    /**
     * Builds the payload {ok, rule, type, fields, barcodes, rawText, capturedAt}; barcode raw
     * values are trimmed and blank ones dropped before field extraction sees them.
     */
    private JSONObject buildDocumentScanResult(Text text, List<Barcode> barcodes) throws JSONException {
        String rawText = text == null ? "" : text.getText();
        JSONArray barcodeValues = new JSONArray();
        List<String> cleanBarcodes = new ArrayList<>();

        for (Barcode barcode : barcodes) {
            String value = barcode.getRawValue();
            if (value != null && !value.trim().isEmpty()) {
                String clean = value.trim();
                cleanBarcodes.add(clean);
                barcodeValues.put(clean);
            }
        }

        JSONObject fields = parseBtplDocument(rawText, cleanBarcodes);
        JSONObject result = new JSONObject();
        result.put("ok", true);
        result.put("rule", documentScanRule);
        result.put("type", "document_ocr");
        result.put("fields", fields);
        result.put("barcodes", barcodeValues);
        result.put("rawText", rawText);
        // capturedAt is local time with a numeric zone offset such as +0000, formatted fresh for
        // each result.
        result.put("capturedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
        return result;
    }

    /**
     * Each field comes from the first match of its pattern in the OCR text, with group 1
     * normalized, and is left out when empty. Carriage returns become newlines first so all line
     * breaks look alike.
     */
    private JSONObject parseBtplDocument(String rawText, List<String> barcodes) throws JSONException {
        String t = rawText == null ? "" : rawText.replace('\r', '\n');
        JSONObject f = new JSONObject();

        // Every pattern is case-insensitive, so [A-Z] classes also match lowercase letters;
        // without the s flag these classes stop at a line break.
        putIfNotEmpty(f, "vendor", firstMatch(t, "(?i)\\bVendor\\s+([A-Z0-9-]+)"));
        putIfNotEmpty(f, "vendorName", firstMatch(t, "(?i)Vendor\\s+Name\\s+([A-Z0-9 &./-]+)"));
        // [o0] accepts OCR reading the letter O as zero. For example, "Docum. No. 4500/12" yields
        // "4500/12", because group 1 takes only digits, dots, slashes and hyphens.
        putIfNotEmpty(f, "documentNo", firstMatch(t, "(?i)Docu?m\\.?\\s*N[o0]?\\.?\\s*([0-9./-]+)"));
        putIfNotEmpty(f, "documentDate", firstMatch(t, "(?i)\\bof\\s+([0-9]{2}[./-][0-9]{2}[./-][0-9]{4})"));
        putIfNotEmpty(f, "orderNo", firstMatch(t, "(?i)Ord(?:er)?\\s*N[o0]?\\.?\\s*([0-9]+)"));
        putIfNotEmpty(f, "line", firstMatch(t, "(?i)\\bLine\\s*([0-9]+)"));
        putIfNotEmpty(f, "orderType", firstMatch(t, "(?i)Ord\\.?\\s*type\\s*([A-Z0-9]+)"));
        putIfNotEmpty(f, "mrpController", firstMatch(t, "(?i)MRP\\s*controller\\s*([A-Za-z0-9-]+)"));
        putIfNotEmpty(f, "deliveryDate", firstMatch(t, "(?i)Delivery\\s+Date\\s*([0-9./-]*)"));
        putIfNotEmpty(f, "receivingPlant", firstMatch(t, "(?i)Receiving\\s+plant\\s*([A-Z0-9]+)"));
        putIfNotEmpty(f, "receivingLocation", firstMatch(t, "(?i)Receiving\\s+location\\s*([A-Z0-9]+)"));
        putIfNotEmpty(f, "orderQty", firstMatch(t, "(?i)Ord\\.?\\s*Qty\\s*([0-9,.]+)"));
        putIfNotEmpty(f, "receivedQty", firstMatch(t, "(?i)Rec\\.?\\s*Qty\\s*([0-9,.]+)"));
        putIfNotEmpty(f, "countedQty", firstMatch(t, "(?i)Counted\\s+Qty\\s*([0-9,.]+)"));
        putIfNotEmpty(f, "totalPartial", firstMatch(t, "(?i)Total/Partial\\s*([A-Z])"));
        putIfNotEmpty(f, "inspectionType", firstMatch(t, "(?i)Inspection\\s+Type\\s*([A-Z0-9 ]+)"));
        putIfNotEmpty(f, "inspection", firstMatch(t, "(?i)\\bInspection\\s+([0-9]+)"));
        putIfNotEmpty(f, "controlPlan", firstMatch(t, "(?i)Control\\s+plan\\s*([A-Z0-9-]+)"));
        putIfNotEmpty(f, "cmpVersion", firstMatch(t, "(?i)CMP\\s+Version\\s*-?\\s*([A-Z0-9-]+)"));
        // With the s flag the lazy group spans line breaks and stops at the first of the four
        // listed labels; normalizeField then folds the captured lines into one.
        putIfNotEmpty(f, "materialDescription", normalizeField(firstMatch(t, "(?is)Material\\s+Desc\\.?\\s*(.+?)(?:Receiving\\s+plant|Receiving\\s+location|Counted\\s+Qty|CMP\\s+Version)")));

        // The material number prefers a barcode of 8–12 digits and falls back to the first
        // standalone 8–12 digit run in the text. For example, barcodes ["1234567890123",
        // "12345678"] give materialNo "12345678" and documentBarcode "1234567890123".
        String materialNo = firstMatchingBarcode(barcodes, "^[0-9]{8,12}$");
        if (materialNo.isEmpty()) {
            materialNo = firstMatch(t, "\\b([0-9]{8,12})\\b");
        }
        putIfNotEmpty(f, "materialNo", materialNo);

        // The document barcode needs 13 or more digits and is taken only from barcodes, never from
        // the text.
        String documentBarcode = firstMatchingBarcode(barcodes, "^[0-9]{13,}$");
        putIfNotEmpty(f, "documentBarcode", documentBarcode);

        return f;
    }

    /**
     * Stores the trimmed value; null, empty or whitespace-only values leave the key absent rather
     * than empty.
     */
    private void putIfNotEmpty(JSONObject o, String key, String value) throws JSONException {
        if (value != null && !value.trim().isEmpty()) {
            o.put(key, value.trim());
        }
    }

    /**
     * matches() requires the whole trimmed value to fit the pattern, so anchors in the regex are
     * redundant but harmless; the first fitting barcode in list order wins.
     */
    private String firstMatchingBarcode(List<String> barcodes, String regex) {
        Pattern p = Pattern.compile(regex);
        for (String barcode : barcodes) {
            if (barcode != null && p.matcher(barcode.trim()).matches()) {
                return barcode.trim();
            }
        }
        return "";
    }

    /**
     * Any regex passed here must have a capturing group 1. A null text or no match gives an empty
     * string, which putIfNotEmpty then drops.
     */
    private String firstMatch(String text, String regex) {
        if (text == null) return "";
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? normalizeField(m.group(1)) : "";
    }

    /**
     * Collapses line breaks and whitespace runs to single spaces, then strips colons or pipes at
     * the very end. For example, "  ABC \n  DEF ::" becomes "ABC DEF".
     */
    private String normalizeField(String value) {
        if (value == null) return "";
        return value.replace('\n', ' ')
                .replaceAll("\\s+", " ")
                .replaceAll("[:|]+$", "")
                .trim();
    }

    /**
     * The page receives {ok:false, rule, error} when it is showing an app URL; the toast is shown
     * in every case.
     */
    private void sendScanError(String message) {
        try {
            JSONObject result = new JSONObject();
            result.put("ok", false);
            result.put("rule", documentScanRule);
            result.put("error", message);
            sendScanResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void sendScanResult(JSONObject result) {
        // Results are dropped while the WebView shows anything other than an app URL, such as the
        // generated error pages.
        if (webView == null || !isAppUrl(webView.getUrl())) return;
        String json = result.toString();
        // The JSON text is a valid JavaScript object literal, so it is embedded directly; the page
        // receives it through window.onDocumentScanResult when defined, and also through the
        // android-document-scan-result event.
        String script =
                "(function(){" +
                        "var result=" + json + ";" +
                        "if(window.onDocumentScanResult){window.onDocumentScanResult(result);}" +
                        "document.dispatchEvent(new CustomEvent('android-document-scan-result',{detail:result}));" +
                        "})();";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Names have second resolution, so two calls in the same second return the same file;
     * compressImageUri decodes its input fully before creating its output.
     */
    private File createTempImageFile(Context ctx) {
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File dir = new File(ctx.getCacheDir(), "images");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "JPEG_" + ts + ".jpg");
    }

    /**
     * Returns null on any failure so the caller can fall back to the original URI; the source
     * bitmap is decoded at full size before scaling.
     */
    private Uri compressImageUri(Context ctx, Uri input, int maxDim, int quality, int maxBytes) {
        try {
            ContentResolver cr = ctx.getContentResolver();
            InputStream is = cr.openInputStream(input);
            if (is == null) return null;
            Bitmap src = BitmapFactory.decodeStream(is);
            is.close();
            if (src == null) return null;

            int w = src.getWidth();
            int h = src.getHeight();
            // Only downscales. For example, 3000×4000 gives ratio 1280/4000 = 0.32, which scales
            // to 960×1280, while 800×600 gives ratio 1 and stays unchanged.
            float ratio = Math.min(1f, (float) maxDim / Math.max(w, h));
            Bitmap scaled = src;
            if (ratio < 1f) {
                int nw = Math.round(w * ratio);
                int nh = Math.round(h * ratio);
                scaled = Bitmap.createScaledBitmap(src, nw, nh, true);
            }

            File out = createTempImageFile(ctx);
            int q = quality;
            FileOutputStream os; long sz;
            // The file is rewritten at 80, 75, … down to 50 while it exceeds maxBytes, so there
            // are at most seven passes; at quality 50 it is kept even if still too large.
            do {
                os = new FileOutputStream(out);
                scaled.compress(Bitmap.CompressFormat.JPEG, q, os);
                os.flush();
                os.close();
                sz = out.length();
                if (sz > maxBytes && q > 50) q -= 5; else break;
            } while (true);
            String authority = getPackageName() + ".fileprovider";
            return FileProvider.getUriForFile(ctx, authority, out);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
