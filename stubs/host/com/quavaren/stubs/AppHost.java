/*
 * Runs the Start test once through JUnitCore, prints each failure's stack trace, and exits with
 * status 0 on success or 1 otherwise. The test starts both servers before it builds the activity.
 */
package com.quavaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavaren.wallaby.MainCommonActivity;
import com.quavaren.wallaby.PrerollDialogFragment;
import com.sagacom.themountain1059.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the Android host (Robolectric plays it): starts the stand-in servers, launches
 * MainCommonActivity as the launcher does, closes the splash ad as a user would, and prints what
 * the home screen shows.
 */
public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {

        @Test
        public void start() throws Exception {
            StationServer.start();
            AccountServer.start();
            MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            PrerollDialogFragment splash = (PrerollDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("splash");
            if (splash != null) {
                System.out.println("Splash ad: " + activity._appConfig._splashAd.url);
                splash.requireView().findViewById(R.id.prerollClose).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Home screen:");
            print(activity.findViewById(R.id.mainContent));
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
                System.out.println("  " + ((TextView)view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                    print(((ViewGroup)view).getChildAt(i));
                }
            }
        }
    }
}
