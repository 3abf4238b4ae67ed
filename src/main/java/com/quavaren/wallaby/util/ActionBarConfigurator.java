/*
 * Sets up an activity's toolbar with an up arrow that finishes the activity and, when a logo URL
 * is known, a logo loaded through Volley's ImageLoader. Both public overloads go through
 * configure, and the overload that takes preferences passes no URL, so it sets no logo.
 */
package com.quavaren.wallaby.util;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.wallaby.data.AppConfig;

/**
 * Sets up the toolbar of one of the app's own activities: an up arrow that closes the activity,
 * and the station's logo.
 */
public class ActionBarConfigurator {

    public static void configureToolbar(AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader, AppConfig.Settings settings) {
        configure(activity, toolbar, imageLoader, settings.toolbarLogo);
    }

    /**
     * The form for when the configuration is not loaded: no logo.
     */
    public static void configureToolbar(AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader, SharedPreferences preferences) {
        configure(activity, toolbar, imageLoader, null);
    }

    private static void configure(AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader, String logoUrl) {
        // getSupportActionBar is null when the activity has no support action bar, so the up arrow
        // is enabled only when one exists.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Finishing simply returns to the previous screen.
        toolbar.setNavigationOnClickListener(v -> activity.finish());
        if (logoUrl == null) {
            return;
        }
        imageLoader.get(logoUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // ImageLoader can call onResponse first with a null bitmap while the image is not
                // cached, then again once it loads. The check skips that first call.
                if (response.getBitmap() != null) {
                    toolbar.setLogo(new BitmapDrawable(activity.getResources(), response.getBitmap()));
                }
            }

            // A failed load leaves the toolbar without a logo.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
