package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.quavaren.stubs.StationServer;
import com.quavaren.wallaby.util.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user does, with the stand-in servers up, and waits for its answers.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Launches MainCommonActivity and closes the splash ad, so that the home feature shows.
     */
    public static MainCommonActivity startApp() throws Exception {
        StationServer.start();
        bindService(PlaybackService.class);
        bindService(DownloadService.class);
        ActivityController<MainCommonActivity> controller = Robolectric.buildActivity(MainCommonActivity.class).setup();
        MainCommonActivity activity = controller.get();
        idle();
        PrerollDialogFragment splash = (PrerollDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("splash");
        if (splash != null) {
            splash.requireView().findViewById(com.sagacom.themountain1059.R.id.prerollClose).performClick();
            idle();
        }
        return activity;
    }

    /**
     * The host's part of binding: Robolectric hands the app's bindService calls for the class the
     * service created here.
     */
    public static <T extends Service> T bindService(Class<T> serviceClass) {
        T service = Robolectric.setupService(serviceClass);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), serviceClass), service.onBind(intent));
        return service;
    }

    public static Fragment content(MainCommonActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(com.sagacom.themountain1059.R.id.mainContent);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
