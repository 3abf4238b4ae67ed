package com.quavaren.wallaby.feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's settings. A changed setting is broadcast locally with its key as the action and its new
 * value as {@link #EXTRA_VALUE}.
 */
public class AppSettingsCommon {

    public enum SettingType {
        AUTOPLAY_AUDIO("com.quavaren.wallaby.AUDIO_AUTO_PLAY"),
        AUTOPLAY_VIDEO("com.quavaren.wallaby.VideoActivity.AUTO_PLAY");

        /** The preference key, also the broadcast's action. */
        public final String key;

        SettingType(String key) {
            this.key = key;
        }
    }

    public static final String EXTRA_VALUE = "com.quavaren.wallaby.SETTING_VALUE";

    /**
     * The value a setting broadcast carries, or null when the intent is not that setting's.
     */
    public static Boolean getBooleanBroadcastValueForSetting(SettingType type, Intent intent) {
        if (intent == null || !type.key.equals(intent.getAction()) || !intent.hasExtra(EXTRA_VALUE)) {
            return null;
        }
        return intent.getBooleanExtra(EXTRA_VALUE, false);
    }

    public static void registerSettingChangeReceiverForSetting(Context context, SettingType type, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(type.key));
    }
}
