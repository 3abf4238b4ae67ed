package com.quavaren.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

/**
 * A WebView that plays a YouTube video in YouTube's iframe player. Commands and queries are
 * JavaScript run on the page's {@code player}; the page passes the player's events to the
 * listener, on the main thread. The view stays invisible until a video is loaded.
 */
public class YTPlayerView extends WebView {

    public interface YTPlayerViewListener {
        void onReady();

        void onStateChanged(PlayerState state);

        void onQualityChanged(PlaybackQuality quality);

        void onError(PlayerError error);

        void onTouch();
    }

    /** The player's states, in the order of {@link #STATE_CODES}, then UNKNOWN. */
    public enum PlayerState { UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, CUED, UNKNOWN }

    public enum PlaybackQuality { SMALL, MEDIUM, LARGE, HD720, HD1080, HIGHRES, AUTO, DEFAULT, UNKNOWN }

    /** The player's errors, in the order of {@link #ERROR_CODES}, then UNKNOWN. */
    public enum PlayerError { INVALID_PARAM, HTML5_ERROR, VIDEO_NOT_FOUND, NOT_EMBEDDABLE, NOT_EMBEDDABLE_IN_DISGUISE, UNKNOWN }

    /** The codes of the player's onStateChange and onError events. */
    public static final int[] STATE_CODES = {-1, 0, 1, 2, 3, 5};
    public static final int[] ERROR_CODES = {2, 5, 100, 101, 150};

    /**
     * The player page: it creates the player with the parameters in {@code params} (a videoId, or a
     * videoUrl that it cues once the player is ready, and the player vars) and hands each event to
     * the bridge.
     */
    public static final String PAGE = """
            <!DOCTYPE html><html><head><meta name="viewport" content="width=device-width, initial-scale=1">
            <style>html, body { margin: 0; height: 100%; background: #000; }</style></head>
            <body><div id="player"></div>
            <script src="https://www.youtube.com/iframe_api"></script>
            <script>
            var params = PARAMS;
            var player;
            function onYouTubeIframeAPIReady() {
                player = new YT.Player('player', { width: '100%', height: '100%', videoId: params.videoId,
                    playerVars: params.playerVars, events: {
                    onReady: function() { if (params.videoUrl) player.cueVideoByUrl(params.videoUrl); YTPlayerBridge.onReady(); },
                    onStateChange: function(event) { YTPlayerBridge.onStateChange(event.data); },
                    onPlaybackQualityChange: function(event) { YTPlayerBridge.onPlaybackQualityChange(event.data); },
                    onError: function(event) { YTPlayerBridge.onError(event.data); } } });
            }
            </script></body></html>
            """;

    /**
     * Receives the page's events on the WebView's JavaScript thread and passes them to the listener
     * on the main thread.
     */
    public class Bridge {
        @JavascriptInterface
        public void onReady() {
            post(() -> _listener.onReady());
        }

        @JavascriptInterface
        public void onStateChange(int code) {
            PlayerState state = byCode(PlayerState.values(), STATE_CODES, code);
            post(() -> _listener.onStateChanged(state));
        }

        @JavascriptInterface
        public void onPlaybackQualityChange(String name) {
            PlaybackQuality quality = PlaybackQuality.UNKNOWN;
            for (PlaybackQuality value : PlaybackQuality.values()) {
                quality = value.name().equals(name.toUpperCase(Locale.US)) ? value : quality;
            }
            PlaybackQuality changed = quality;
            post(() -> _listener.onQualityChanged(changed));
        }

        @JavascriptInterface
        public void onError(int code) {
            PlayerError error = byCode(PlayerError.values(), ERROR_CODES, code);
            post(() -> _listener.onError(error));
        }
    }

    /**
     * The constant at the code's place in the codes, or the last constant (UNKNOWN).
     */
    public static <E extends Enum<E>> E byCode(E[] values, int[] codes, int code) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == code) {
                return values[i];
            }
        }
        return values[values.length - 1];
    }

    public YTPlayerViewListener _listener;

    @SuppressLint("SetJavaScriptEnabled")
    public YTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        addJavascriptInterface(new Bridge(), "YTPlayerBridge");
    }

    public void setListener(YTPlayerViewListener listener) {
        _listener = listener;
    }

    public void loadVideoWithId(String videoId, Map<String, String> playerVars) {
        loadPlayer("videoId", videoId, playerVars);
    }

    public void loadVideoWithUrl(String videoUrl, Map<String, String> playerVars) {
        loadPlayer("videoUrl", videoUrl, playerVars);
    }

    private void loadPlayer(String key, String value, Map<String, String> playerVars) {
        JSONObject params = new JSONObject();
        try {
            params.put(key, value);
            params.put("playerVars", new JSONObject(playerVars));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        setVisibility(VISIBLE);
        loadDataWithBaseURL("https://www.youtube.com", PAGE.replace("PARAMS", params.toString()), "text/html", "utf-8", null);
    }

    /**
     * Runs a script on the page; the callback, if any, gets its value as JSON.
     */
    public void evaluateJavaScript(String script, ValueCallback<String> callback) {
        evaluateJavascript(script, callback);
    }

    /**
     * The position in seconds.
     */
    public void getCurrentTime(ValueCallback<String> callback) {
        evaluateJavascript("player.getCurrentTime();", callback);
    }

    /**
     * The duration and the position in seconds, as "duration#position".
     */
    public void getDurationAndPosition(ValueCallback<String> callback) {
        evaluateJavascript("player.getDuration();", duration -> evaluateJavascript("player.getCurrentTime();",
                position -> callback.onReceiveValue(duration + "#" + position)));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && _listener != null) {
            _listener.onTouch();
        }
        return super.onTouchEvent(event);
    }
}
