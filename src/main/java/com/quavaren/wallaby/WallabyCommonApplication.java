/*
 * Parses assets/config.json into appConfig while the application is created, before any activity
 * can read it, and sets the Facebook SDK up when the configuration names a Facebook API. A read or
 * parse failure throws, so the app cannot start without a configuration.
 */
package com.quavaren.wallaby;

import android.app.Application;

import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.data.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads the app's configuration from assets/config.json at start.
 */
public class WallabyCommonApplication extends Application {

    public AppConfig appConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        try (InputStream in = getAssets().open("config.json")) {
            appConfig = new AppConfig(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read config.json", e);
        }
        // The Facebook entry must hold a Facebook object for this cast to succeed.
        Facebook facebook = (Facebook)appConfig._apis.get(ApiType.FACEBOOK);
        if (facebook != null) {
            facebook.setUpSdk(this);
        }
    }
}
