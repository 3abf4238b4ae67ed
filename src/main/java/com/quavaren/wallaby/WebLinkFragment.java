/*
 * Shows a web page in a WebView under a back, forward and share bar, configured entirely from the
 * arguments bundle that the static factories build. onCreateView reads that bundle to size the
 * root, apply web settings and tint the bar. It also installs a WebViewClient that sends capture,
 * mailto, tel, intent, video and audio links out to activities, and that reacts to native_command
 * fragments in finished URLs by stopping or resuming audio through the AudioManager created in
 * onAttach. The flags _pauseOnBind and _wasPlaying are shared between that client and the
 * AudioManager's onConnected callback, so a pause requested before the manager is connected takes
 * effect once it connects. A WebChromeClient lays page-requested fullscreen views over the
 * activity's decor view.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.databinding.FragmentWebLinkBinding;
import com.quavaren.wallaby.util.AudioManager;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.sagacom.themountain1059.R;

import java.net.URISyntaxException;

public class WebLinkFragment extends Fragment {

    /**
     * Keys of the arguments bundle; KEY_WEB_SETTINGS holds a nested Bundle of optional WebSettings
     * values that onCreateView reads.
     */
    private static final String KEY_URL = "com.quavaren.wallaby.webLinkUrl";
    private static final String KEY_HIDE_NAV_BUTTONS = "com.quavaren.wallaby.webLinkHideNavButtons";
    private static final String KEY_ROW_HEIGHT = "com.quavaren.wallaby.webLinkRowHeight";
    private static final String KEY_BACKGROUND = "com.quavaren.wallaby.webLinkBackground";
    private static final String KEY_FOREGROUND = "com.quavaren.wallaby.webLinkForeground";
    private static final String KEY_CAPTURE_URL = "com.quavaren.wallaby.webLinkCaptureUrl";
    private static final String KEY_RETURN_VALUE_KEY = "com.quavaren.wallaby.webLinkReturnValueKey";
    private static final String KEY_WEB_SETTINGS = "com.quavaren.wallaby.webSettings";

    /**
     * Non-null only between onCreateView and onDestroyView, which is why the WebView callbacks
     * check it before touching views.
     */
    public FragmentWebLinkBinding binding;
    /**
     * Set in onAttach by casting the host context; the share button passes it the URL of the
     * current page.
     */
    public ShareProvider _shareProvider;

    /**
     * Prefix of URLs that end the host activity instead of loading; the matched URL is returned
     * under _returnValueKey.
     */
    public String _captureUrl;
    public String _returnValueKey;

    /**
     * True while a pause is pending because the audio manager was not yet connected; onConnected
     * consumes it.
     */
    public boolean _pauseOnBind;
    /**
     * Set only when this fragment itself stopped playback, so resume_stream restarts only what was
     * stopped here.
     */
    public boolean _wasPlaying;

    /**
     * No row height is stored, so getInt returns 0 and the root keeps its inflated size; the nav
     * bar stays visible. Colors are ARGB ints.
     */
    public static Bundle createArguments(int backgroundColor, int foregroundColor, String url) {
        Bundle bundle = new Bundle(3);
        bundle.putString(KEY_URL, url);
        bundle.putInt(KEY_BACKGROUND, backgroundColor);
        bundle.putInt(KEY_FOREGROUND, foregroundColor);
        return bundle;
    }

    /**
     * Adds the capture prefix and result key, which make the page finish the activity with a
     * result once it reaches the prefix.
     */
    public static Bundle createArguments(int backgroundColor,
                                         int foregroundColor,
                                         String url,
                                         String captureUrl,
                                         String returnValueKey) {
        Bundle bundle = new Bundle(5);
        bundle.putString(KEY_URL, url);
        bundle.putInt(KEY_BACKGROUND, backgroundColor);
        bundle.putInt(KEY_FOREGROUND, foregroundColor);
        bundle.putString(KEY_CAPTURE_URL, captureUrl);
        bundle.putString(KEY_RETURN_VALUE_KEY, returnValueKey);
        return bundle;
    }

    public static WebLinkFragment newInstance(int backgroundColor, int foregroundColor, String url) {
        WebLinkFragment fragment = new WebLinkFragment();
        fragment.setArguments(createArguments(backgroundColor, foregroundColor, url));
        return fragment;
    }

    /**
     * Colors come as hex without '#', e.g. "FF0000" parses to opaque red 0xFFFF0000. An unparsable
     * color leaves its key out, so onCreateView falls back to white foreground or black
     * background. The row height is in dp.
     */
    public static WebLinkFragment newInstance(int rowHeight,
                                              String url,
                                              String backgroundColor,
                                              String foregroundColor,
                                              boolean hideNavButtons) {
        WebLinkFragment fragment = new WebLinkFragment();
        Bundle args = new Bundle(5);
        args.putString(KEY_URL, url);
        args.putBoolean(KEY_HIDE_NAV_BUTTONS, hideNavButtons);
        args.putInt(KEY_ROW_HEIGHT, rowHeight);
        try {
            args.putInt(KEY_BACKGROUND, Color.parseColor("#" + backgroundColor));
        } catch (IllegalArgumentException e) {
            Log.e("WebLinkFragment", "Invalid background color: " + backgroundColor);
        }
        try {
            args.putInt(KEY_FOREGROUND, Color.parseColor("#" + foregroundColor));
        } catch (IllegalArgumentException e) {
            Log.e("WebLinkFragment", "Invalid foreground color: " + foregroundColor);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public AudioManager audioManager;

    /**
     * The host context must implement ShareProvider, otherwise the cast throws ClassCastException.
     * A new AudioManager is built on each attach.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _shareProvider = (ShareProvider) context;
        audioManager = new AudioManager(context, this) {
            @Override
            public void onConnected() {
                // Acts only when a pause is pending. The flag is cleared first and set again if
                // the manager still reports no connection, so a later onConnected retries.
                if (!_pauseOnBind) return;
                _pauseOnBind = false;
                if (audioManager.connected) {
                    if (audioManager.isPlaying()) {
                        _wasPlaying = true;
                        audioManager.stop();
                    }
                } else {
                    _pauseOnBind = true;
                }
            }
        };
    }

    /**
     * Builds the views from the arguments; missing arguments are rejected with an exception.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentWebLinkBinding.inflate(inflater, container, false);
        Bundle args = getArguments();
        if (args == null) throw new IllegalArgumentException("missing data");
        int rowHeight = args.getInt(KEY_ROW_HEIGHT);
        if (rowHeight > 0) {
            // Converts dp to pixels, rounding to nearest: 50 dp at density 2.75 gives 137.5 + 0.5
            // = 138 px.
            int height = (int)(rowHeight * getResources().getDisplayMetrics().density + 0.5);
            ViewGroup.LayoutParams params = binding.getRoot().getLayoutParams();
            // Inflating without attaching gives the root layout params only when a container is
            // passed, so a null container lands here.
            if (params == null) {
                Log.d("WebLinkFragment", "row height set with null layout params, using height " + rowHeight + " -> " + height);
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            } else {
                Log.d("WebLinkFragment", "row height set with existing layout params, using height " + rowHeight + " -> " + height);
                params.height = height;
            }
            binding.getRoot().setLayoutParams(params);
        }
        _captureUrl = args.getString(KEY_CAPTURE_URL);
        _returnValueKey = args.getString(KEY_RETURN_VALUE_KEY);
        WebSettings webSettings = binding.webLinkWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Each setting is applied only if its key is present, so absent keys keep WebView
        // defaults; with no bundle at all, wide viewport and overview mode are switched on so
        // pages fit the screen width.
        Bundle webSettingBundle = args.getBundle(KEY_WEB_SETTINGS);
        if (webSettingBundle != null) {
            if (webSettingBundle.containsKey("builtInZoomControls")) {
                webSettings.setBuiltInZoomControls(webSettingBundle.getBoolean("builtInZoomControls"));
            }
            if (webSettingBundle.containsKey("displayZoomControls")) {
                webSettings.setDisplayZoomControls(webSettingBundle.getBoolean("displayZoomControls"));
            }
            if (webSettingBundle.containsKey("loadWithOverviewMode")) {
                webSettings.setLoadWithOverviewMode(webSettingBundle.getBoolean("loadWithOverviewMode"));
            }
            if (webSettingBundle.containsKey("useWideViewPort")) {
                webSettings.setUseWideViewPort(webSettingBundle.getBoolean("useWideViewPort"));
            }
            if (webSettingBundle.containsKey("layoutAlgorithm")) {
                WebSettings.LayoutAlgorithm algorithm = null;
                try {
                    // valueOf needs the exact enum constant name, such as "NORMAL"; an unknown
                    // name is logged and the layout algorithm is left as it was.
                    algorithm = WebSettings.LayoutAlgorithm.valueOf(webSettingBundle.getString("layoutAlgorithm"));
                } catch (IllegalArgumentException e) {
                    Log.e("WebLinkFragment", "Unknown layout algorithm specified in web settings bundle: " + webSettingBundle.getString("layoutAlgorithm"));
                }
                if (algorithm != null) {
                    webSettings.setLayoutAlgorithm(algorithm);
                }
            }
        } else {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }
        // The default user agent is passed into the format resource, so the resulting agent can
        // embed it.
        webSettings.setUserAgentString(getString(R.string.settings_user_agent_format, webSettings.getUserAgentString()));
        binding.webLinkWebView.setWebChromeClient(new MyWebChromeClient());
        binding.webLinkWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Callbacks can arrive after the fragment has left its activity or lost its view, so
                // UI updates are skipped then.
                if (getActivity() == null || binding == null) return;
                binding.webLinkProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (getActivity() == null || binding == null) return;
                binding.webLinkProgress.clearAnimation();
                binding.webLinkProgress.setVisibility(View.GONE);
                // Back and forward buttons reflect the history after every finished load.
                binding.webLinkBackButton.setEnabled(view.canGoBack());
                binding.webLinkForwardButton.setEnabled(view.canGoForward());

                // Commands ride in the URL fragment: for "page.html#native_command=pause_stream"
                // the substring after '#' becomes "?native_command=pause_stream", whose query
                // parameter is "pause_stream".
                if (url.contains("#native_command=")) {
                    String fragment = url.substring(url.indexOf("#native_command=") + 1);
                    Uri uri = Uri.parse("?" + fragment);
                    String command = uri.getQueryParameter("native_command");
                    // Same logic as onConnected: stop now if connected, otherwise defer through
                    // _pauseOnBind.
                    if ("pause_stream".equals(command)) {
                        if (audioManager.connected) {
                            if (audioManager.isPlaying()) {
                                _wasPlaying = true;
                                audioManager.stop();
                            }
                        } else {
                            _pauseOnBind = true;
                        }
                    } else if ("resume_stream".equals(command)) {
                        // Cancels any deferred pause before deciding whether to resume.
                        _pauseOnBind = false;
                        if (_wasPlaying) {
                            _wasPlaying = false;
                            audioManager.play();
                        }
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checked before every other rule so a capture URL never loads, even when the
                // fragment is detached and no result can be set.
                if (_captureUrl != null && url.startsWith(_captureUrl)) {
                    if (getActivity() != null) {
                        Intent result = new Intent();
                        result.putExtra(_returnValueKey, url);
                        getActivity().setResult(Activity.RESULT_OK, result);
                        getActivity().finish();
                    }
                    return true;
                }

                // Turns a mailto link into ACTION_SEND with type message/rfc822 so mail apps are
                // offered; To and Cc go in as one-element arrays because those extras take
                // String[]. A missing handler is ignored and the link is still consumed.
                if (MailTo.isMailTo(url)) {
                    final MailTo mailTo = MailTo.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    if (mailTo.getTo() != null) {
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailTo.getTo()});
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                    intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                    if (mailTo.getCc() != null) {
                        intent.putExtra(Intent.EXTRA_CC, new String[] {mailTo.getCc()});
                    }
                    intent.setType("message/rfc822");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }

                // ACTION_DIAL only fills in the dialer, so no call permission is needed.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }

                if (url.startsWith("intent:")) {
                    try {
                        final Intent intent = Intent.parseUri (url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // The browsable category is added and the component and selector are
                            // cleared, so the intent resolves only to activities accepting
                            // browsable links rather than to a component the page names.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.stopLoading();
                            try {
                                startActivity (intent);
                            } catch (ActivityNotFoundException unused) {
                                // When no app handles the intent, the page's browser_fallback_url,
                                // if given as a web address, is loaded in this WebView.
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (fallbackUrl != null && URLUtil.isNetworkUrl(fallbackUrl)) {
                                    view.loadUrl(fallbackUrl);
                                }
                            }
                        }
                    } catch (URISyntaxException e) {
                        // Malformed intent URIs are logged and the link is still consumed.
                        Log.w("WebLinkFragment", "Failed to resolve " + url, e);
                    }
                    return true;
                }

                // Routing is by file extension: "clip.mp4" maps to video/mp4 and opens the in-app
                // video player, while "song.mp3" maps to audio/mpeg and goes to ACTION_VIEW. An
                // unknown or absent extension gives null and the URL falls through.
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimeType = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                if (mimeType != null) {
                    if (mimeType.startsWith("video/")) {
                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (mimeType.startsWith("audio/")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // normalizeMimeType lowercases the type and strips parameters, which
                        // intent matching expects.
                        intent.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(mimeType));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {
                        }
                        return true;
                    }
                }
                // The default returns false, letting the WebView load the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // White is the fallback when no foreground color was stored, e.g. after a failed parse.
        int foreground = args.getInt(KEY_FOREGROUND, Color.WHITE);
        // MULTIPLY tints the icon pixels by the foreground color while keeping their alpha.
        // A bitmap keeps its filter in the state it shares with every other use of the image,
        // so each is mutated first.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        binding.webLinkBackButton.getDrawable().mutate().setColorFilter(colorFilter);
        binding.webLinkForwardButton.getDrawable().mutate().setColorFilter(colorFilter);
        binding.webLinkShareButton.getDrawable().mutate().setColorFilter(colorFilter);
        binding.webLinkNavigationBackground.setBackgroundColor(args.getInt(KEY_BACKGROUND, Color.BLACK));
        // SRC_IN replaces the spinner's color with the foreground while keeping its shape's alpha.
        binding.webLinkProgress.getIndeterminateDrawable().setColorFilter(foreground, PorterDuff.Mode.SRC_IN);
        if (args.getBoolean(KEY_HIDE_NAV_BUTTONS)) {
            binding.webLinkNavigationContainer.setVisibility(View.GONE);
        }
        binding.webLinkBackButton.setOnClickListener(v -> binding.webLinkWebView.goBack());
        binding.webLinkForwardButton.setOnClickListener(v -> binding.webLinkWebView.goForward());
        // The share button does nothing until the WebView has a URL.
        binding.webLinkShareButton.setOnClickListener(v -> {
            String url = binding.webLinkWebView.getUrl();
            if (url != null) {
                _shareProvider.share(url);
            }
        });
        String url = args.getString(KEY_URL);
        // A null URL leaves the WebView blank; only the log line runs.
        if (url != null) binding.webLinkWebView.loadUrl(url);
        Log.d("WebLinkFragment", "Loading URL " + args.getString(KEY_URL));
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view tree; WebView callbacks arriving later see null and skip UI work.
        binding = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarding the lifecycle lets the WebView suspend and resume its page processing along
        // with the fragment.
        binding.webLinkWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.webLinkWebView.onResume();
    }

    /**
     * Handles page requests to go fullscreen, such as HTML5 video, allowing one custom view at a
     * time.
     */
    public class MyWebChromeClient extends WebChromeClient {

        public int _originalOrientation;
        public FullscreenLayout _fullscreenContainer;
        public CustomViewCallback _customViewCallback;
        public View _customView;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second request while one view is shown is refused by reporting it hidden at once.
            if (_customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            if (getActivity() == null) return;
            // Saved so onHideCustomView can restore the activity's orientation.
            _originalOrientation = getActivity().getRequestedOrientation();
            final FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();
            _fullscreenContainer = new FullscreenLayout(getActivity());
            _fullscreenContainer.setBackgroundColor(Color.BLACK);
            _fullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Adding to the decor view lays the fullscreen view over the whole window, not just
            // the fragment.
            decor.addView(_fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            _customView = view;
            _customViewCallback = callback;
            getActivity().setRequestedOrientation(_originalOrientation);
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when no custom view is shown; otherwise removes the container and tells
            // the WebView through the saved callback that the view is gone.
            if (_customView == null) return;
            if (getActivity() == null) return;
            final FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();
            decor.removeView(_fullscreenContainer);
            _customView = null;
            _customViewCallback.onCustomViewHidden();
            getActivity().setRequestedOrientation(_originalOrientation);
        }
    }

    /**
     * Black full-window container that holds the page's custom view while it is shown.
     */
    public static class FullscreenLayout extends FrameLayout {
        public FullscreenLayout(@NonNull Context context) {
            super(context);
        }

        // Swallows all touches so nothing behind the fullscreen view receives them
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return true;
        }
    }
}
