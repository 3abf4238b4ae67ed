package com.quavaren.wallaby.feature;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.RecordAudioFragment;

import org.json.JSONObject;

/**
 * The audio recorder: its texts, the example to listen to, the recording's length in seconds, and
 * the e-mail the recordings are sent with. Button colours may be set per state as
 * "button_normal", "button_pressed", "button_selected" and "button_disabled".
 */
public class RecordAudio extends Feature {

    private static final int[][] BUTTON_STATES = {
            {-android.R.attr.state_enabled},
            {android.R.attr.state_pressed},
            {android.R.attr.state_selected},
            {}
    };

    public RecordAudio(JSONObject json) {
        super(json);
    }

    @Override
    public Fragment fragmentForContainer(FeatureSupportInterface support, boolean inScroller) {
        Bundle args = new Bundle();
        args.putParcelable("com.quavaren.wallaby.feature", this);
        Fragment fragment = new RecordAudioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public FeatureColors getColors() {
        return _colors;
    }

    public String getTitle() {
        return _json.optString("title", _name);
    }

    public boolean getTitleAlignStart() {
        return _titleAlignStart;
    }

    public int getForegroundColor() {
        return _colors._foreground != null ? _colors._foreground : Color.BLACK;
    }

    public int getBackgroundColor() {
        return _colors._background != null ? _colors._background : Color.WHITE;
    }

    public String getDirections() {
        return _json.optString("directions");
    }

    public String getDisclaimer() {
        return _json.optString("disclaimer");
    }

    public String getExampleUrl() {
        return _json.optString("exampleUrl");
    }

    /**
     * The longest recording, in seconds.
     */
    public int getDuration() {
        return _json.optInt("duration");
    }

    /**
     * One address or several, separated by commas.
     */
    public String getEmailAddress() {
        return _json.optString("emailAddress");
    }

    public String getEmailSubject() {
        return _json.optString("emailSubject");
    }

    public String getEmailMessage() {
        return _json.optString("emailMessage");
    }

    public ColorStateList getButtonTextColor() {
        return _colors.getButtonText();
    }

    /**
     * The colours of the settings named by the prefix and "normal", "disabled", "pressed" and
     * "selected"; a state without a setting takes the feature's button colour.
     */
    public ColorStateList getSettingColorStateList(String prefix) {
        return FeatureColors.createColorStateList(
                FeatureColors.colorOr(_json, prefix + "normal", _colors._buttonNormal),
                FeatureColors.colorOr(_json, prefix + "disabled", _colors._buttonDisabled),
                FeatureColors.colorOr(_json, prefix + "pressed", _colors._buttonPressed),
                FeatureColors.colorOr(_json, prefix + "selected", _colors._buttonSelected));
    }

    /**
     * A new drawable each call, filled with the "button_" setting colour of each state.
     */
    public StateListDrawable getSettingStateListDrawable() {
        ColorStateList colors = getSettingColorStateList("button_");
        StateListDrawable drawable = new StateListDrawable();
        for (int[] state : BUTTON_STATES) {
            drawable.addState(state, new ColorDrawable(colors.getColorForState(state, 0)));
        }
        return drawable;
    }
}
