/*
 * Harness shared by the Robolectric tests. app() launches the activity named by the manifest's
 * launcher intent, and wifi() sets what ConnectivityManager reports. The camera helpers play the
 * system permission dialog and an outside camera app. answerPermission and takePhoto each take the
 * next activity the app started for a result and check its action, so tests must call them in the
 * order the app starts those activities.
 */
package com.talranix.btpl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** Starts the app as the launcher does, and plays the network and the device's camera app for the tests. */
final class Launch {

    /**
     * The URL the app is expected to load first; tests compare loaded URLs against it.
     */
    static final String START_URL = "http://10.198.20.8:83";

    /**
     * Writes the captured picture's bytes; tests pass lambdas that write a real image, a PNG
     * bitmap or bytes that are no image.
     */
    interface Photo {
        void writeTo(OutputStream out) throws Exception;
    }

    static ActivityController<? extends MainActivity> app() throws Exception {
        // FileProvider keeps the roots it resolved in a static cache; each test has a new cache dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Reflection is needed because sCache is a private static field of FileProvider.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Context ctx = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent from the manifest means the tests start whatever class is
        // declared as the entry, as long as it is a MainActivity.
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends MainActivity> main =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class);
        // setup() runs the activity through create, start, resume and visible, so its first page
        // has been chosen before this returns.
        return Robolectric.buildActivity(main, launcher).setup();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * Connected marks the default network active and gives it WiFi transport; disconnected only
     * marks it inactive.
     */
    static void wifi(boolean connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        if (connected) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setDefaultNetworkActive(true);
            // getActiveNetwork is read after activating the default network, so the WiFi
            // capabilities attach to the network now reported as active.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        } else {
            shadowOf(cm).setDefaultNetworkActive(false);
        }
    }

    /** Answers the app's camera permission request as the system's permission dialog does. */
    static void answerPermission(Activity activity, int result) {
        // Activity.requestPermissions starts an activity for result with
        // ACTION_REQUEST_PERMISSIONS; replying with the names and results extras routes the answer
        // to the activity's permission callback.
        Intent request = nextStarted(activity, PackageManager.ACTION_REQUEST_PERMISSIONS);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    /**
     * The default category is needed for the app's implicit ACTION_IMAGE_CAPTURE intent to
     * resolve; addActivityIfNotPresent makes repeated calls harmless.
     */
    static void installCameraApp() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(camera);
        pm.addIntentFilterForActivity(camera, filter);
    }

    /** The camera app: writes the photo to EXTRA_OUTPUT and returns RESULT_OK, or returns RESULT_CANCELED when photo is null. */
    static void takePhoto(Activity activity, Photo photo) throws Exception {
        Intent capture = nextStarted(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        // The app must put an EXTRA_OUTPUT Uri in the capture intent; the photo is written there
        // through the content resolver, as a real camera app does.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        if (photo != null) {
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                photo.writeTo(out);
            }
        }
        // The result carries no data intent, so the app must read the photo from the Uri it
        // supplied.
        shadowOf(activity).receiveResult(capture,
                photo != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    private static Intent nextStarted(Activity activity, String action) {
        // Consumes the next started-for-result intent, so each call answers exactly one intent the
        // app started, in order.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!action.equals(started.getAction())) {
            throw new AssertionError("expected " + action + ", started: " + started);
        }
        return started;
    }
}
