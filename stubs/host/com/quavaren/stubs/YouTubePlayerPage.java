package com.quavaren.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for YouTube's iframe player, as the player page that YTPlayerView loads would run it
 * (Robolectric's WebView runs no JavaScript): a shadow of WebView, named in a test's
 * {@code @Config(shadows = ...)}. It reads the player's parameters from the page, plays the video
 * on the main looper's clock, answers the page's {@code player.method(argument)} calls and hands
 * the player's events to the page's bridge, as the page's handlers do. The videos that YouTube
 * holds, with their lengths in seconds, are listed in stubs/youtube/videos.json.
 */
@Implements(WebView.class)
public class YouTubePlayerPage extends ShadowWebView {

    private static final Pattern PARAMS = Pattern.compile("var params = (\\{.*\\});");
    private static final Pattern CALL = Pattern.compile("player\\.(\\w+)\\(([^)]*)\\)");
    private static final int UNSTARTED = -1, ENDED = 0, PLAYING = 1, PAUSED = 2, BUFFERING = 3, CUED = 5;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Object _end = new Object();
    private boolean _loaded;
    private String _videoId;
    private double _duration;
    private int _state;
    /** The position in seconds at {@link #_since}. */
    private double _position;
    private long _since;

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // The page before is gone, and with it the events it had not delivered.
        _handler.removeCallbacksAndMessages(null);
        Matcher matcher = PARAMS.matcher(data);
        _loaded = matcher.find();
        if (!_loaded) {
            return;
        }
        try {
            JSONObject params = new JSONObject(matcher.group(1));
            JSONObject videos = new JSONObject(Files.readString(Paths.get("stubs", "youtube", "videos.json")));
            Uri url = Uri.parse(params.optString("videoUrl"));
            _videoId = params.has("videoId") ? params.getString("videoId") : url.getPathSegments().get(1);
            _duration = videos.optDouble(_videoId, -1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        _state = UNSTARTED;
        _position = 0;
        if (_duration < 0) {
            event("onError", 100);
            return;
        }
        event("onReady");
        event("onStateChange", UNSTARTED);
        event("onPlaybackQualityChange", "medium");
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String value = "null";
        Matcher call = CALL.matcher(script);
        while (_loaded && _duration >= 0 && call.find()) {
            value = call(call.group(1), call.group(2));
        }
        if (callback != null) {
            String result = value;
            _handler.post(() -> callback.onReceiveValue(result));
        }
    }

    public String getVideoId() {
        return _videoId;
    }

    public double getCurrentTime() {
        return _state == PLAYING ? Math.min(_position + (SystemClock.uptimeMillis() - _since) / 1000.0, _duration) : _position;
    }

    private String call(String method, String argument) {
        double position = getCurrentTime();
        switch (method) {
            case "playVideo":
                if (_state != PLAYING) {
                    setState(BUFFERING, position);
                    setState(PLAYING, position);
                }
                return "null";
            case "pauseVideo":
                setState(PAUSED, position);
                return "null";
            case "stopVideo":
                setState(CUED, 0);
                return "null";
            case "seekTo":
                setState(_state, Math.min(Double.parseDouble(argument), _duration));
                return "null";
            case "getCurrentTime":
                return number(position);
            case "getDuration":
                return number(_duration);
            default:
                return "null";
        }
    }

    /**
     * Moves to the state at the position, telling the page when the state changes, and while
     * playing schedules the end of the video.
     */
    private void setState(int state, double position) {
        _position = position;
        _since = SystemClock.uptimeMillis();
        _handler.removeCallbacksAndMessages(_end);
        if (state == PLAYING) {
            _handler.postAtTime(() -> setState(ENDED, _duration), _end, _since + (long)((_duration - position) * 1000));
        }
        if (state != _state) {
            _state = state;
            event("onStateChange", state);
        }
    }

    /** A JavaScript number as JSON: whole numbers have no fraction. */
    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long)value) : String.valueOf(value);
    }

    /**
     * Calls the bridge's method of that name, later on the main thread, as the page's handler would.
     */
    private void event(String name, Object... arguments) {
        Object bridge = getJavascriptInterface("YTPlayerBridge");
        _handler.post(() -> {
            for (Method method : bridge.getClass().getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                    try {
                        method.invoke(bridge, arguments);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
    }
}
