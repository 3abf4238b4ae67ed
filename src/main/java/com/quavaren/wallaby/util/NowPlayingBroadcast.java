/*
 * Builds one intent carrying the feature, the fragment class name with its arguments, and the
 * title, subtitle and image link, then sends it within the app only, so that a receiver can
 * rebuild the now-playing screen from these extras.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.feature.Feature;

/**
 * Tells the app, by a local broadcast, what now plays and which fragment, made with which
 * arguments, shows it again.
 */
public class NowPlayingBroadcast {

    /**
     * Receivers filter on this action and read the keys below, so a change to any of these strings
     * must reach every receiver that reads it.
     */
    public static final String ACTION_NOW_PLAYING = "com.quavaren.wallaby.NOW_PLAYING";
    public static final String EXTRA_FEATURE = "com.quavaren.wallaby.NOW_PLAYING_FEATURE";
    public static final String EXTRA_FRAGMENT_CLASS = "com.quavaren.wallaby.NOW_PLAYING_FRAGMENT_CLASS";
    public static final String EXTRA_ARGUMENTS = "com.quavaren.wallaby.NOW_PLAYING_ARGUMENTS";
    public static final String EXTRA_TITLE = "com.quavaren.wallaby.NOW_PLAYING_TITLE";
    public static final String EXTRA_SUBTITLE = "com.quavaren.wallaby.NOW_PLAYING_SUBTITLE";
    public static final String EXTRA_IMAGE_URL = "com.quavaren.wallaby.NOW_PLAYING_IMAGE_URL";

    /**
     * Nothing is sent without a context (a fragment no longer attached).
     */
    public static void sendNowPlayingBroadcast(Context context, Feature feature, String fragmentClassName, Bundle args, String title, String subtitle, String imageUrl) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_NOW_PLAYING)
                .putExtra(EXTRA_FEATURE, feature)
                .putExtra(EXTRA_FRAGMENT_CLASS, fragmentClassName)
                .putExtra(EXTRA_ARGUMENTS, args)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_SUBTITLE, subtitle)
                .putExtra(EXTRA_IMAGE_URL, imageUrl);
        // Only receivers registered with the local broadcast manager of this process get it;
        // receivers registered with a context do not.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
