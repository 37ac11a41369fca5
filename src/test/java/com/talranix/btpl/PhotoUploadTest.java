/*
 * Tests the WebChromeClient's file chooser, answered with a photo from the fake camera app. handed
 * collects every value the app passes to the chooser callback, one per chooser request, so
 * failures show up as null entries. NATIVE graphics mode lets Bitmap really encode and decode the
 * images.
 */
package com.talranix.btpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Job 6: a file input on the page gets a camera photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest {

    private final List<Uri[]> handed = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Launch.wifi(true);
        activity = Launch.app().get();
    }

    private void chooseFile() {
        WebView webView = Launch.webView(activity);
        // onShowFileChooser must return true to claim the request; handed::add stands in for the
        // page's ValueCallback.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, handed::add, null));
    }

    @Test
    public void photoIsHandedScaledAsFileProviderJpeg() throws Exception {
        // Granting beforehand means no permission request comes before takePhoto.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Launch.installCameraApp();
        chooseFile();
        // A 2000x1000 PNG: the handed file is 1280x640, so the scale is 1280/2000 = 0.64 on both
        // sides and the 2:1 ratio is kept.
        Launch.takePhoto(activity, out -> Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out));

        Uri photo = handed.get(0)[0];
        // The authority shows the photo is handed as a FileProvider content Uri.
        assertEquals("com.talranix.btpl.fileprovider", photo.getAuthority());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, giving type and size without decoding pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = activity.getContentResolver().openInputStream(photo)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(1280, bounds.outWidth);
        assertEquals(640, bounds.outHeight);
    }

    @Test
    public void deniedNoCameraAppAndCancelHandNull() throws Exception {
        // Without a granted permission the chooser first requests it; denying gives the toast and
        // a null value.
        chooseFile();
        Launch.answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast());

        // Granted but no camera app: the toast and null again.
        chooseFile();
        Launch.answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("No camera app available", ShadowToast.getTextOfLatestToast());

        Launch.installCameraApp();
        chooseFile();
        Launch.answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        Launch.takePhoto(activity, null);

        // Three chooser requests, each answered exactly once, all with null.
        assertEquals(3, handed.size());
        handed.forEach(value -> assertNull(value));
    }
}
