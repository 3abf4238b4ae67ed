/*
 * Extends the RSS feed settings with podcast player options, read once in the constructor, and
 * exposes them together with inherited feed fields through getters. fragmentForContainer hands the
 * whole feature to AudioRssFeedFragment.newInstance.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.AudioRssFeedFragment;
import com.quavaren.wallaby.data.InstreamaticSettings;

import org.json.JSONObject;

/**
 * A podcast: an RSS feed of episodes, played in AudioFeedPlayerFragment. Its settings add to the
 * feed's the downloads, the prerolls (the voice-ad settings under "instreamatic"), the skip of the
 * rewind and forward buttons in seconds, the share link and how the player's image is scaled.
 */
public class AudioRssFeed extends RssFeed {

    public static final String TAG = "AudioRssFeed";

    public final boolean _hasDownload;
    public final boolean _isPreroll;
    public final InstreamaticSettings _instreamaticSettings;
    public final int _rewindSkip;
    public final int _forwardSkip;
    public final String _shareLink;
    public final boolean _isImageScaleFill;

    public AudioRssFeed(JSONObject json) {
        super(json);
        _hasDownload = json.optBoolean("download");
        _isPreroll = json.optBoolean("preroll");
        JSONObject instreamatic = json.optJSONObject("instreamatic");
        // The preroll flag and these settings are read independently, so either can be present
        // without the other; an absent object leaves the settings null.
        _instreamaticSettings = instreamatic != null ? new InstreamaticSettings(instreamatic) : null;
        // Missing skips default to 15 seconds each, while missing booleans default to false.
        _rewindSkip = json.optInt("rewindSkip", 15);
        _forwardSkip = json.optInt("forwardSkip", 15);
        // A missing share link stays null rather than becoming an empty string.
        _shareLink = json.optString("shareLink", null);
        _isImageScaleFill = json.optBoolean("imageScaleFill");
    }

    @Override
    public Fragment fragmentForContainer(FeatureSupportInterface support, boolean inScroller) {
        // inScroller is ignored, so the same fragment is built inside a scroller or on its own.
        return AudioRssFeedFragment.newInstance(this, 0);
    }

    /**
     * These getters return fields filled by Feature and the parent feed class, mirroring the
     * public fields for callers that use accessors.
     */
    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public FeatureColors getColors() {
        return _colors;
    }

    public XmlTagSettings getTitleTag() {
        return _titleTag;
    }

    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }

    public XmlTagSettings getDateTag() {
        return _dateTag;
    }

    public XmlTagSettings getAuthorTag() {
        return _authorTag;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean hasDownload() {
        return _hasDownload;
    }

    public boolean isPreroll() {
        return _isPreroll;
    }

    public InstreamaticSettings getInstreamaticSettings() {
        return _instreamaticSettings;
    }

    public int getRewindSkip() {
        return _rewindSkip;
    }

    public int getForwardSkip() {
        return _forwardSkip;
    }

    public String getShareLink() {
        return _shareLink;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }
}
