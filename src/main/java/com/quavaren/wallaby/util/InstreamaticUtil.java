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
    /**
     * The app's player, which an ad stops as it begins, as an SDK taking the audio does.
     */
    public final AudioManager _audioManager;
    public InstreamaticSettings _settings;

    /**
     * The ad service here does not need to know whether the ad is a preroll.
     */
    public InstreamaticUtil(Context context, boolean isPreroll, InstreamaticListener listener) {
        _listener = listener;
        _audioManager = new AudioManager(context, null);
    }

    public void setSettings(InstreamaticSettings settings) {
        _settings = settings;
    }

    public void playAd() {
        _audioManager.stop();
        _service.requestAd(_settings.url, _settings.zone, _listener::onInstreamaticComplete);
    }

    public void onDestroy() {
        _service.release();
        _audioManager.disconnect();
    }
}
