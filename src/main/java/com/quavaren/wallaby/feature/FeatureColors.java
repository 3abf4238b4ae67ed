/*
 * Turns a feature's colour settings into resolved ARGB ints, button state lists and drawables, so
 * that callers never have to handle an unset colour except for foreground and background. The
 * constructor reads each setting once through color and colorOr and fills every unset colour from
 * an earlier one in a fixed chain. The getters only return those fields.
 * getButtonBackgroundDrawable and the static helpers build new objects from the colours they are
 * given. A colour string that Color.parseColor rejects throws out of the constructor.
 */
package com.quavaren.wallaby.feature;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

import org.json.JSONObject;

/**
 * A feature's colours, read from its "colors" settings as "#RRGGBB" or "#AARRGGBB" strings.
 * Foreground and background stay null when the feature defines none.
 */
public class FeatureColors {

    /**
     * Chooses which side createDividerDrawable insets. NONE, and also null, inset neither side.
     */
    public enum ImagePosition { NONE, LEFT, RIGHT }

    public final Integer _foreground;
    public final Integer _background;
    @ColorInt public final int _titleBackground;
    @ColorInt public final int _titleText;
    @ColorInt public final int _buttonNormal;
    @ColorInt public final int _buttonPressed;
    @ColorInt public final int _buttonSelected;
    @ColorInt public final int _buttonDisabled;
    @ColorInt public final int _header;
    @ColorInt public final int _highlight;
    /**
     * The raw buttonNormal setting, or null. It is kept apart from _buttonNormal, which falls back
     * to the foreground, so getButtonNormal reports only an explicit setting.
     */
    public final Integer _buttonNormalSetting;
    public final ColorStateList _buttonBackground;
    public final ColorStateList _buttonText;

    public FeatureColors(JSONObject json) {
        // A missing settings object is read as an empty one, so every colour takes its fallback.
        if (json == null) {
            json = new JSONObject();
        }
        _foreground = color(json, "foreground");
        _background = color(json, "background");
        // Black and white are used only to derive fallbacks; the _foreground and _background
        // fields stay null.
        int foreground = _foreground != null ? _foreground : Color.BLACK;
        int background = _background != null ? _background : Color.WHITE;
        // Each fallback comes from a colour resolved above it. For example, with only foreground
        // "#FF0000" set, normal, pressed, selected and highlight are all red, disabled is
        // 0x60FF0000, and the title, header and button text are white.
        _titleBackground = colorOr(json, "titleBackground", background);
        _titleText = colorOr(json, "titleText", foreground);
        _buttonNormalSetting = color(json, "buttonNormal");
        _buttonNormal = _buttonNormalSetting != null ? _buttonNormalSetting : foreground;
        _buttonPressed = colorOr(json, "buttonPressed", _buttonNormal);
        _buttonSelected = colorOr(json, "buttonSelected", _buttonPressed);
        // setAlphaComponent replaces the alpha with 0x60 (96 of 255), whatever the normal colour's
        // own alpha is.
        _buttonDisabled = colorOr(json, "buttonDisabled", ColorUtils.setAlphaComponent(_buttonNormal, 0x60));
        _header = colorOr(json, "header", _titleBackground);
        _highlight = colorOr(json, "highlight", _buttonSelected);
        // ColorStateList uses the first row whose states match, so disabled beats pressed and
        // pressed beats selected. The empty row matches anything, so it must stay last or it would
        // hide the rows after it.
        _buttonBackground = new ColorStateList(new int[][] {
                {-android.R.attr.state_enabled},
                {android.R.attr.state_pressed},
                {android.R.attr.state_selected},
                {}
        }, new int[] {_buttonDisabled, _buttonPressed, _buttonSelected, _buttonNormal});
        // Unset button text takes the background colour, so default buttons show
        // background-coloured text on a foreground-coloured fill.
        int buttonText = colorOr(json, "buttonText", background);
        // Disabled text is the same colour at alpha 0x60; every enabled state uses the plain
        // colour.
        _buttonText = new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, {}},
                new int[] {ColorUtils.setAlphaComponent(buttonText, 0x60), buttonText});
    }

    private static Integer color(JSONObject json, String name) {
        // optString returns the null fallback when the key is absent, and that null marks the
        // colour as unset.
        String value = json.optString(name, null);
        return value != null ? Color.parseColor(value) : null;
    }

    /**
     * Shared with the per-state settings of other features in this package, so a missing key there
     * also takes the given fallback.
     */
    static int colorOr(JSONObject json, String name, @ColorInt int fallback) {
        Integer value = color(json, name);
        return value != null ? value : fallback;
    }

    public Integer getForeground() {
        return _foreground;
    }

    public Integer getBackground() {
        return _background;
    }

    public Integer getButtonNormal() {
        return _buttonNormalSetting;
    }

    public ColorStateList getButtonBackground() {
        return _buttonBackground;
    }

    public ColorStateList getButtonText() {
        return _buttonText;
    }

    @ColorInt
    public int getButtonDisabled() {
        return _buttonDisabled;
    }

    @ColorInt
    public int getHighlight() {
        return _highlight;
    }

    @ColorInt
    public int getTitleBackgroundColor() {
        return _titleBackground;
    }

    @ColorInt
    public int getTitleTextColor() {
        return _titleText;
    }

    /**
     * A new drawable each call, filled with the button colour of each state.
     */
    public Drawable getButtonBackgroundDrawable() {
        // States are matched in the order they are added, the same order as _buttonBackground. A
        // fresh drawable per call means views don't share one.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {-android.R.attr.state_enabled}, new ColorDrawable(_buttonDisabled));
        drawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(_buttonPressed));
        drawable.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(_buttonSelected));
        drawable.addState(new int[] {}, new ColorDrawable(_buttonNormal));
        return drawable;
    }

    /**
     * The colour a border around a control of the given colour is drawn in: a darker shade.
     */
    @ColorInt
    public static int createBorderColor(@ColorInt int color) {
        // Moves each channel 30% of the way toward black. For example, 0xFF808080 becomes
        // 0xFF595959 (128 × 0.7 = 89.6, truncated to 89); the alpha stays 255.
        return ColorUtils.blendARGB(color, Color.BLACK, 0.3f);
    }

    /**
     * A list divider in the given colour, inset on the side of the rows' images.
     */
    public static InsetDrawable createDividerDrawable(Resources resources, @ColorInt int color, ImagePosition imagePosition) {
        // Converts 16 dp to pixels, with + 0.5 rounding to the nearest pixel. At density 2.0 this
        // gives 32.5 → 32; at density 1.5 it gives 24.5 → 24.
        int inset = (int)(16 * resources.getDisplayMetrics().density + 0.5f);
        int left = imagePosition == ImagePosition.LEFT ? inset : 0;
        int right = imagePosition == ImagePosition.RIGHT ? inset : 0;
        return new InsetDrawable(new ColorDrawable(color), left, 0, right, 0);
    }

    /**
     * Colours for the normal, disabled, pressed and selected states.
     */
    public static ColorStateList createColorStateList(@ColorInt int normal, @ColorInt int disabled, @ColorInt int pressed, @ColorInt int selected) {
        // The rows are in the same order as _buttonBackground, so the disabled, pressed and
        // selected precedence is the same.
        return new ColorStateList(new int[][] {
                {-android.R.attr.state_enabled},
                {android.R.attr.state_pressed},
                {android.R.attr.state_selected},
                {}
        }, new int[] {disabled, pressed, selected, normal});
    }
}
