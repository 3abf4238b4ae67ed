/*
 * Declares the analytics calls and the category, event and event-type constants passed to them;
 * MainCommonActivity implements them by forwarding to Analytics.
 */
package com.quavaren.wallaby;

import com.quavaren.wallaby.feature.Feature;

/**
 * Analytics events of the features, sent through the host activity.
 */
public interface EventTrackerInterface {

    enum EventType { BUTTON_CLICK }

    String CATEGORY_AUDIO_RSS_FEED = "Audio RSS Feed";
    String EVENT_FEATURE_FAVORITE = "Favorite";
    String EVENT_FEATURE_DOWNLOAD = "Download";
    String EVENT_FEATURE_DOWNLOAD_CANCEL = "Download Cancel";

    void trackEvent(String category, String action, String label);

    void trackFeatureEvent(String category, Feature feature, String event, String label);

    void trackFeatureEvent(String category, Feature feature, String event);

    void logEvent(EventType type, String name);
}
