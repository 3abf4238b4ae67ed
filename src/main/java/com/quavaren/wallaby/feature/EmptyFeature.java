package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

/**
 * A button with nothing behind it: selecting it does nothing.
 */
public class EmptyFeature extends Feature {

    public EmptyFeature(JSONObject json) {
        super(json);
    }

    @Override
    public Fragment fragmentForContainer(FeatureSupportInterface support, boolean inScroller) {
        return null;
    }
}
