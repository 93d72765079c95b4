package com.drariren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.time.Duration;

import webservice.WebServiceStandIn;

/**
 * Runs the app as its host does here: a fresh web service stand-in for each test, the ksoap2
 * client's setting pointing at it, and each activity that the app starts built and started in
 * turn. AsyncTasks run in place, their results delivered when the main looper idles.
 */
public abstract class AppHost {
    protected WebServiceStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new WebServiceStandIn(0, Paths.get("stubs/webservice/seed.txt"));
        System.setProperty("ksoap2.endpoint", "http://127.0.0.1:" + server.port());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The host's audio: every sound the app plays lasts 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // And its back camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("ksoap2.endpoint");
    }

    /** Stores what a device that logged in earlier holds for a user of that type. */
    protected static SharedPreferences loggedIn(int userId, int type) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("my_user_id", userId).putInt("my_user_type", type).putInt("my_manifestation_value", 1)
                .putString("my_manifestation_name", "Fiera Campionaria 2026").putInt("my_course_value", 0)
                .putString("my_course_name", "").putInt("my_entry_value", 0).commit();
        return prefs;
    }

    protected static <T extends Activity> T launch(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }

    /**
     * Builds and starts the next app activity that the app started, or returns null if none.
     * System screens, such as the permission request, are passed over.
     */
    protected static Activity next() {
        idle();
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets that many milliseconds pass, on the wall clock and on the main looper's. */
    protected static void later(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Hands a decoded code to the screen's camera callback, as the camera does. */
    protected static void scan(Activity activity, String code) {
        DecoratedBarcodeView view = activity.findViewById(R.id.barcode_scanner);
        BarcodeCallback callback = ReflectionHelpers.getField(view.getBarcodeView(), "callback");
        callback.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        idle();
    }

    /** Whether the screen's camera is open: resume() opens it, pause() closes it. */
    protected static boolean cameraOpen(Activity activity) {
        DecoratedBarcodeView view = activity.findViewById(R.id.barcode_scanner);
        return view.getBarcodeView().getCameraInstance() != null;
    }

    /** Picks an item of the screen's options menu, as a tap on it does. */
    protected static void clickMenu(Activity activity, int id) {
        idle();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Waits up to five seconds of real time for the app to start an activity. */
    protected static Activity waitForNext() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Activity activity = next();
            if (activity != null) {
                return activity;
            }
            Thread.sleep(100);
        }
        return null;
    }
}
