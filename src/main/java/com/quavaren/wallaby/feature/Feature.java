/*
 * Forms the base of every configured feature. The constructor reads the shared settings, fromJson
 * picks the subclass from the "type" string, and subclasses supply the fragment that shows them.
 * Parcelling writes only the source JSON, and CREATOR rebuilds the feature through fromJson, so a
 * subclass keeps its state across a parcel only through what it derives from that JSON.
 */
package com.quavaren.wallaby.feature;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the app's configuration. Features are built from their JSON settings, and parcel
 * as that JSON, so every subclass comes back through {@link #fromJson}.
 */
public abstract class Feature implements Parcelable {

    public enum DisplayType { NORMAL, BOTTOM_NAV, SCROLLER }

    public enum DetailDisplayType { PUSH, EXTERNAL }

    /**
     * Kept so the feature can be parcelled; later changes to this object would show up in the
     * parcel.
     */
    public final JSONObject _json;

    public final String _id;
    public final String _name;
    public final String _image;
    public final DisplayType _displayType;
    public final DetailDisplayType _detailDisplayType;
    public final DetailDisplayType _contentDisplayType;
    public final FeatureColors _colors;
    public final boolean _showTitle;
    public final boolean _titleAlignStart;

    public Feature(JSONObject json) {
        _json = json;
        // The id falls back to the name, so {"name":"News"} gets the id "News"; with neither
        // present, both are empty strings.
        _id = json.optString("id", json.optString("name"));
        _name = json.optString("name");
        _image = json.optString("image", null);
        // Display types are matched by exact enum name, and any other value throws
        // IllegalArgumentException out of the constructor.
        _displayType = DisplayType.valueOf(json.optString("displayType", DisplayType.NORMAL.name()));
        _detailDisplayType = DetailDisplayType.valueOf(json.optString("detailDisplayType", DetailDisplayType.PUSH.name()));
        _contentDisplayType = DetailDisplayType.valueOf(json.optString("contentDisplayType", DetailDisplayType.PUSH.name()));
        _colors = new FeatureColors(json.optJSONObject("colors"));
        _showTitle = json.optBoolean("showTitle", true);
        _titleAlignStart = json.optBoolean("titleAlignStart");
    }

    /**
     * Builds the feature named by the "type" setting.
     */
    public static Feature fromJson(JSONObject json) throws JSONException {
        String type = json.getString("type");
        // Type names are matched exactly. A new subclass needs a case here, or it cannot be built
        // from config or restored from a parcel.
        switch (type) {
            case "ButtonContainer":
                return new ButtonContainer(json);
            case "Empty":
                return new EmptyFeature(json);
            case "TimeFeed":
                return new TimeFeed(json);
            case "WebLink":
                return new WebLink(json);
            case "VideoRssFeed":
                return new VideoRssFeed(json);
            case "Alarm":
                return new Alarm(json);
            case "RecordAudio":
                return new RecordAudio(json);
            case "FacebookPosts":
                return new FacebookPosts(json);
            case "AudioRssFeed":
                return new AudioRssFeed(json);
            default:
                throw new JSONException("unknown feature type " + type);
        }
    }

    /**
     * The fragment that shows this feature, inside a scroller or on its own.
     */
    public abstract Fragment fragmentForContainer(FeatureSupportInterface support, boolean inScroller);

    /**
     * Called instead of {@link #fragmentForContainer} for external features and empty features.
     */
    public void onSelected(Activity activity, FeatureSupportInterface support) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The whole JSON, including any nested children, is written as one string.
        dest.writeString(_json.toString());
    }

    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel source) {
            try {
                // createFromParcel cannot throw checked exceptions, so a JSON error is rethrown as
                // IllegalStateException.
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };
}
