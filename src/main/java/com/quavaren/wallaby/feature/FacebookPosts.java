/*
 * Reads the page handles, post limit, posting flag and logo colour for a Facebook feed feature. It
 * opens FacebookPostListFragment with the feature and the in-scroller flag as arguments.
 */
package com.quavaren.wallaby.feature;

import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.FacebookPostListFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The posts of one or more Facebook pages (handles), newest first, with posting to them when
 * allowed.
 */
public class FacebookPosts extends Feature {

    public final List<String> _handles = new ArrayList<>();
    /** The most posts shown; 0 shows all. */
    public final int _limit;
    public final boolean _hasPosting;
    public final int _logoColor;

    public FacebookPosts(JSONObject json) {
        super(json);
        JSONArray handles = json.optJSONArray("handles");
        for (int i = 0; handles != null && i < handles.length(); i++) {
            _handles.add(handles.optString(i));
        }
        _limit = json.optInt("limit");
        _hasPosting = json.optBoolean("posting");
        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException on
        // anything else, which fails the feature's construction.
        _logoColor = Color.parseColor(json.optString("logoColor", "#FFFFFF"));
    }

    @Override
    public Fragment fragmentForContainer(FeatureSupportInterface support, boolean inScroller) {
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        // The flag goes under IS_IN_SCROLLER, which differs from the key ButtonContainer writes.
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", inScroller);
        Fragment fragment = new FacebookPostListFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
