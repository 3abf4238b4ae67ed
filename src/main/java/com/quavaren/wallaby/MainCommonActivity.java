/*
 * On first creation it shows the configured splash ad, or the home feature straight away when
 * there is none. It reads the configuration from the application, makes its own Volley queue and
 * image loader, and makes a registration client only when the configuration has registration
 * settings. It implements the feature support, Volley, event tracking and sharing interfaces, so
 * hosted fragments reach these services through the activity. Feature content replaces the main
 * container on the back stack.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.analytics.Analytics;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.util.ShareUtil;
import com.sagacom.themountain1059.R;

/**
 * The launcher activity: shows the splash ad, then the home feature, and hosts the features'
 * fragments.
 */
public class MainCommonActivity extends AppCompatActivity implements FeatureSupportInterface, VolleyProvider,
        EventTrackerInterface, ShareProvider {

    // Created before onCreate, as SplashAdManager requires.
    public final SplashAdManager _splashAdManager = new SplashAdManager(this);

    /**
     * Set in onCreate from WallabyCommonApplication, and null before that.
     */
    public AppConfig _appConfig;
    public RequestQueue _requestQueue;
    public CacheImageLoader _imageLoader;
    public ShareUtil _shareUtil;
    public RegistrationClient _registrationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _appConfig = ((WallabyCommonApplication)getApplication()).appConfig;
        _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this, null);
        _imageLoader = new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
        // Without registration settings the client stays null, and getRegistrationClient returns
        // null.
        if (_appConfig._registration != null) {
            _registrationClient = new RegistrationClient(getApplicationContext(), _appConfig._registration);
        }

        // savedInstanceState is non-null only when the activity is recreated. The fragment manager
        // then restores the main content, so neither the ad nor the home feature starts again.
        if (savedInstanceState == null) {
            AppConfig.SplashAd splashAd = _appConfig._splashAd;
            if (splashAd != null) {
                showSplashAd(splashAd);
            } else {
                onSplashAdComplete();
            }
        }
    }

    /**
     * An image ad shows in a dialog; a video ad plays in VideoPlayerActivity, whose result
     * RESULT_FIRST_USER means it was tapped.
     */
    public final void showSplashAd(AppConfig.SplashAd splashAd) {
        _splashAdManager.setActive(true);
        _splashAdManager.setWebLink(splashAd.webLink);
        // Only the exact type "video" plays. Any other value, null included, shows the image
        // dialog.
        if ("video".equals(splashAd.type)) {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.setData(Uri.parse(splashAd.url));
            _splashAdManager.getSplashAdLauncher().launch(intent);
        } else {
            PrerollDialogFragment dialog = PrerollDialogFragment.newInstance(splashAd.url);
            // The dialog's tap and close callbacks go to the splash ad manager.
            dialog._listener = _splashAdManager;
            dialog.show(getSupportFragmentManager(), "splash");
        }
    }

    /**
     * The start is complete: the home feature shows.
     */
    public void onSplashAdComplete() {
        Log.d("MainCommonActivity", "onSplashAdComplete");
        // Content already in the container is kept, so a repeated call doesn't stack a second home
        // fragment.
        if (getSupportFragmentManager().findFragmentById(R.id.mainContent) == null) {
            Fragment home = _appConfig._home.fragmentForContainer(this, false);
            // commitAllowingStateLoss does not throw when state is already saved, which can happen
            // when this runs while returning from the video activity.
            getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, home).commitAllowingStateLoss();
        }
    }

    // region FeatureSupportInterface

    @Override
    public void showFeatureContentFragment(Fragment source, Feature.DetailDisplayType type, Fragment content) {
        // source and type are not used: content always replaces the container and goes on the back
        // stack, so Back returns to the previous fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainContent, content)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public Object getApiOfType(ApiType type) {
        // Returns null for an API type the configuration doesn't define.
        return _appConfig._apis.get(type);
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        return _registrationClient;
    }

    // endregion FeatureSupportInterface

    // region VolleyProvider

    @Override
    public RequestQueue getRequestQueue() {
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        return _imageLoader;
    }

    // endregion VolleyProvider

    // region EventTrackerInterface

    @Override
    public void trackEvent(String category, String action, String label) {
        Analytics.logEvent(category, action, label);
    }

    @Override
    public void trackFeatureEvent(String category, Feature feature, String event, String label) {
        // Example: feature "News" with label "Top" logs "News Top", and a null label logs just
        // "News".
        Analytics.logEvent(category, event, feature._name + (label != null ? " " + label : ""));
    }

    @Override
    public void trackFeatureEvent(String category, Feature feature, String event) {
        trackFeatureEvent(category, feature, event, null);
    }

    @Override
    public void logEvent(EventType type, String name) {
        // The enum constant's name is the category, for example "BUTTON_CLICK".
        Analytics.logEvent(type.name(), name, null);
    }

    // endregion EventTrackerInterface

    // region ShareProvider

    @Override
    public String getStoreUrl() {
        return _appConfig._settings.storeUrl;
    }

    @Override
    public void shareItem(Shareable item) {
        // Made on first use and kept for later shares.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this);
        }
        _shareUtil.shareItem(item);
    }

    // endregion ShareProvider
}
