package com.quavaren.wallaby.util;

import android.content.Context;

import com.quavaren.stubs.VoiceAdService;
import com.quavaren.wallaby.data.InstreamaticSettings;

/**
 * Plays a voice ad of the feature's ad zone before its content, and then tells the listener
 * whether one played.
 */
public class InstreamaticUtil {

    public interface InstreamaticListener {
        void onInstreamaticComplete(boolean success);
    }

    public final InstreamaticListener _listener;
    public final VoiceAdService _service = new VoiceAdService();
    public InstreamaticSettings _settings;

    /**
     * The ad service here needs neither the context nor whether the ad is a preroll.
     */
    public InstreamaticUtil(Context context, boolean isPreroll, InstreamaticListener listener) {
        _listener = listener;
    }

    public void setSettings(InstreamaticSettings settings) {
        _settings = settings;
    }

    public void playAd() {
        _service.requestAd(_settings.url, _settings.zone, _listener::onInstreamaticComplete);
    }

    public void onDestroy() {
        _service.release();
    }
}
