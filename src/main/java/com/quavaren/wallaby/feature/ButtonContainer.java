/*
 * Parses a container feature whose "features" array is built recursively through Feature.fromJson,
 * along with layout options for a list view and a tile view. fragmentForContainer puts the
 * container and its child list into the arguments. It picks ScrollerFragment for the SCROLLER
 * display type and ButtonContainerFragment otherwise.
 */
package com.quavaren.wallaby.feature;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.ButtonContainerFragment;
import com.quavaren.wallaby.ScrollerFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A feature that holds other features and shows them as a list, as tiles, or both.
 */
public class ButtonContainer extends Feature {

    public enum Position { LEFT, CENTER, RIGHT }

    public static class ListViewSettings {
        public final boolean hasImage;
        public final boolean hasText;
        public final Position imagePosition;
        public final Position textPosition;
        public final boolean isScaleFill;

        /**
         * Text defaults to shown, the image to hidden, and both positions to LEFT.
         * Position.valueOf is case-sensitive and throws IllegalArgumentException on any other
         * name, which fails the container's construction.
         */
        public ListViewSettings(JSONObject json) {
            hasImage = json.optBoolean("hasImage");
            hasText = json.optBoolean("hasText", true);
            imagePosition = Position.valueOf(json.optString("imagePosition", Position.LEFT.name()));
            textPosition = Position.valueOf(json.optString("textPosition", Position.LEFT.name()));
            isScaleFill = json.optBoolean("scaleFill");
        }
    }

    public static class TileViewSettings {
        public final boolean hasImage;
        public final boolean hasText;
        public final Position textPosition;
        public final boolean isScaleFill;

        public TileViewSettings(JSONObject json) {
            hasImage = json.optBoolean("hasImage");
            hasText = json.optBoolean("hasText", true);
            // Tiles differ from the list only in centring text by default and in having no image
            // position.
            textPosition = Position.valueOf(json.optString("textPosition", Position.CENTER.name()));
            isScaleFill = json.optBoolean("scaleFill");
        }
    }

    public final ArrayList<Feature> _features = new ArrayList<>();
    public final int _rowHeight;
    public final boolean _imagePadded;
    public final int _tileViewNumberAcross;
    public final boolean _tileViewSingleLine;
    public final boolean _tileViewSquare;
    public final boolean _isListViewDefault;
    public final boolean _softenOverlay;
    public final ListViewSettings _listViewSettings;
    public final TileViewSettings _tileViewSettings;

    public ButtonContainer(JSONObject json) throws JSONException {
        super(json);
        JSONArray features = json.optJSONArray("features");
        // Each child may itself be a container, so a nested tree is parsed depth first. An unknown
        // child type throws JSONException out of this constructor.
        for (int i = 0; features != null && i < features.length(); i++) {
            _features.add(Feature.fromJson(features.getJSONObject(i)));
        }
        _rowHeight = json.optInt("rowHeight");
        _imagePadded = json.optBoolean("imagePadded");
        // Missing numbers read as 0, so a config without rowHeight or tileViewNumberAcross gets 0
        // here.
        _tileViewNumberAcross = json.optInt("tileViewNumberAcross");
        _tileViewSingleLine = json.optBoolean("tileViewSingleLine");
        _tileViewSquare = json.optBoolean("tileViewSquare");
        _isListViewDefault = json.optBoolean("listViewDefault");
        _softenOverlay = json.optBoolean("softenOverlay");
        JSONObject list = json.optJSONObject("listView");
        // A missing "listView" or "tileView" object leaves its settings null.
        _listViewSettings = list != null ? new ListViewSettings(list) : null;
        JSONObject tile = json.optJSONObject("tileView");
        _tileViewSettings = tile != null ? new TileViewSettings(tile) : null;
    }

    @Override
    public Fragment fragmentForContainer(FeatureSupportInterface support, boolean inScroller) {
        Bundle args = new Bundle();
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        // Each child parcels as its own JSON and is rebuilt through Feature.CREATOR. The children
        // also sit inside this container's JSON, so they are written twice.
        args.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", _features);
        args.putBoolean("com.quavaren.wallaby.IN_SCROLLER", inScroller);
        Fragment fragment = _displayType == DisplayType.SCROLLER ? new ScrollerFragment() : new ButtonContainerFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
