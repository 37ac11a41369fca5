/*
 * Drives the page bridge's scanDocument call end to end under Robolectric. Each test grants or
 * denies the camera permission and installs the fake camera app through Launch. That app then
 * writes a photo or cancels, and the test reads back the one script the activity evaluates in the
 * WebView. pageResult cuts the JSON result out of that script, so the order is: bridge call, then
 * the permission answer or photo, then pageResult. The photo is the document.png resource, in some
 * tests painted over before capture.
 */
package com.talranix.btpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Job 8: Android.scanDocument(rule) from the page to the page; the photo is src/test/resources/document.png. */
@RunWith(RobolectricTestRunner.class)
public class DocumentScanTest {

    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() throws Exception {
        // WiFi is switched on before launch so the activity loads the app's own page (with it off
        // the WebView gets the local offline page, see StartTest); the scan result only reaches a
        // page of the app's host.
        Launch.wifi(true);
        activity = Launch.app().get();
        webView = Launch.webView(activity);
    }

    /**
     * Fetches the object the activity registered under the JavaScript name Android, the same one
     * page scripts call.
     */
    private MainActivity.WebAppInterface bridge() {
        return (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /**
     * Decodes a fresh image on every call, so a test that paints over its copy leaves other tests'
     * photos untouched.
     */
    private static BufferedImage document() throws Exception {
        try (InputStream in = DocumentScanTest.class.getResourceAsStream("/document.png")) {
            return ImageIO.read(in);
        }
    }

    /** Waits for the script handed to the page (the readers work off the main thread) and returns its result. */
    private JSONObject pageResult() throws Exception {
        // Polls at most 600 times with 50 ms sleeps, about 30 seconds, because the readers finish
        // on their own threads; idling the main looper runs the callbacks they post, which is
        // where the script gets evaluated.
        for (int i = 0; i < 600 && shadowOf(webView).getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("window.onDocumentScanResult(result)"));
        assertTrue(script.contains("new CustomEvent('android-document-scan-result',{detail:result})"));
        // The script carries the result as an assignment, so the JSON is cut between the first '='
        // and the first ';if('; this relies on no '=' appearing before the assignment.
        return new JSONObject(script.substring(script.indexOf('=') + 1, script.indexOf(";if(")));
    }

    private JSONObject scan(String rule, BufferedImage photo) throws Exception {
        // Granting up front means scanDocument goes straight to the camera intent, with no
        // permission request to answer; the camera app must be installed before the call or the
        // no-camera error comes back instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Launch.installCameraApp();
        bridge().scanDocument(rule);
        // takePhoto must follow scanDocument, since it consumes the capture intent that call
        // started.
        Launch.takePhoto(activity, out -> ImageIO.write(photo, "png", out));
        return pageResult();
    }

    @Test
    public void scanHandsFieldsAndBarcodesToThePage() throws Exception {
        JSONObject result = scan("goods-receipt", document());

        assertTrue(result.getBoolean("ok"));
        assertEquals("goods-receipt", result.getString("rule"));
        assertEquals("document_ocr", result.getString("type"));
        assertTrue(result.getString("rawText").startsWith("Vendor 100234"));
        assertEquals(2, result.getJSONArray("barcodes").length());
        // The fields are compared as one serialised string, so their key order counts as well as
        // their values.
        assertEquals("{\"vendor\":\"100234\",\"vendorName\":\"ACME PARTS LTD\",\"documentNo\":\"5001234\","
                + "\"documentDate\":\"12.03.2026\",\"orderNo\":\"450012\",\"line\":\"10\",\"orderType\":\"ZNB\","
                + "\"mrpController\":\"K12\",\"deliveryDate\":\"15.03.2026\",\"receivingPlant\":\"P100\","
                + "\"receivingLocation\":\"L200\",\"orderQty\":\"500\",\"receivedQty\":\"480\",\"countedQty\":\"480\","
                + "\"totalPartial\":\"P\",\"inspectionType\":\"01\",\"inspection\":\"8900123\",\"controlPlan\":\"CP-7\","
                + "\"cmpVersion\":\"V2\",\"materialDescription\":\"BRAKE PAD SET\",\"materialNo\":\"300012345\","
                + "\"documentBarcode\":\"5001234202603120\"}", result.getJSONObject("fields").toString());
    }

    @Test
    public void withoutBarcodesTheMaterialNumberComesFromTheText() throws Exception {
        BufferedImage photo = document();
        Graphics2D g = photo.createGraphics();
        g.setColor(Color.WHITE);
        // Whites out everything from y=880 to the bottom; with no barcode left to read, materialNo
        // has to come from the recognised text and documentBarcode is missing from the fields.
        g.fillRect(0, 880, photo.getWidth(), photo.getHeight() - 880);

        JSONObject fields = scan("", photo).getJSONObject("fields");
        assertEquals("76543210", fields.getString("materialNo"));
        assertFalse(fields.has("documentBarcode"));
    }

    /**
     * Checks the exact error object handed to the page and that the same message was shown as the
     * latest toast.
     */
    private void assertError(String rule, String error) throws Exception {
        JSONObject result = pageResult();
        assertEquals("{\"ok\":false,\"rule\":\"" + rule + "\",\"error\":\"" + error + "\"}", result.toString());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresReachThePageAsErrors() throws Exception {
        // Nothing has been granted yet, so the call starts a permission request, which
        // answerPermission then denies.
        bridge().scanDocument("denied");
        Launch.answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertError("denied", "Camera permission denied");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Permission is now granted but no camera app is installed, so the error arrives with no
        // intent to answer.
        bridge().scanDocument("no-camera");
        assertError("no-camera", "No camera app available");

        Launch.installCameraApp();
        bridge().scanDocument("cancelled");
        // A null photo makes the camera app return RESULT_CANCELED without writing anything.
        Launch.takePhoto(activity, null);
        assertError("cancelled", "Document scan cancelled");

        // The no-argument overload reports its rule as the empty string.
        bridge().scanDocument();
        // Bytes that are no image give the unreadable-image error rather than a scan.
        Launch.takePhoto(activity, out -> out.write("not a photo".getBytes()));
        assertError("", "Unable to read captured image");
    }

    @Test
    public void aPageOfAnotherHostIsGivenNothing() throws Exception {
        // The toast shows the flow still runs (permission granted, no camera app), yet nothing is
        // evaluated in a page of another host.
        webView.loadUrl("https://example.com/");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge().scanDocument("elsewhere");
        assertEquals("No camera app available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }
}
