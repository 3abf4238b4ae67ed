package com.quavaren.wallaby.data;

import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.feature.Feature;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * The app's configuration: station settings, the outside services, the home feature and the
 * splash ad.
 */
public class AppConfig {

    public static class Settings {
        public final String storeUrl;
        /** The station's logo, shown in the toolbars of the app's own activities. */
        public final String toolbarLogo;

        public Settings(JSONObject json) {
            storeUrl = json.optString("storeUrl", null);
            toolbarLogo = json.optString("toolbarLogo", null);
        }
    }

    public static class SplashAd {
        /** "image" shows in a dialog, "video" plays in an activity. */
        public final String type;
        public final String url;
        public final String webLink;

        public SplashAd(JSONObject json) {
            type = json.optString("type", "image");
            url = json.optString("url");
            webLink = json.optString("webLink", null);
        }
    }

    public final Settings _settings;
    public final Feature _home;
    public final SplashAd _splashAd;
    public final EnumMap<ApiType, Object> _apis = new EnumMap<>(ApiType.class);
    /** The account service: its "url", "apiKey" and the "playLimit" before sign-in; null without one. */
    public final JSONObject _registration;
    /** The station's streams, the first sounds the alarm offers. */
    public final ArrayList<AlarmAudio> _streams;

    public AppConfig(JSONObject json) throws JSONException {
        _settings = new Settings(json.getJSONObject("settings"));
        _home = Feature.fromJson(json.getJSONObject("home"));
        JSONObject splashAd = json.optJSONObject("splashAd");
        _splashAd = splashAd != null ? new SplashAd(splashAd) : null;
        _registration = json.optJSONObject("registration");
        JSONArray apis = json.optJSONArray("apis");
        for (int i = 0; apis != null && i < apis.length(); i++) {
            JSONObject api = apis.getJSONObject(i);
            ApiType type = ApiType.valueOf(api.getString("type"));
            _apis.put(type, type == ApiType.FACEBOOK ? new Facebook(api) : api);
        }
        _streams = AlarmAudio.fromJson(json.optJSONArray("streams"));
    }
}
