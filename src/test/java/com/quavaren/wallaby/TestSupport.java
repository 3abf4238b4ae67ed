package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.quavaren.stubs.StationServer;

import org.robolectric.Robolectric;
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
