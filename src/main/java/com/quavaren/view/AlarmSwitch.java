package com.quavaren.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * An on/off switch in a feature's colours: its button colour when on, its disabled button colour
 * when off.
 */
public class AlarmSwitch extends SwitchCompat {

    public AlarmSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(FeatureColors colors) {
        ColorStateList tint = new ColorStateList(
                new int[][] {{android.R.attr.state_checked}, {}},
                new int[] {colors._buttonNormal, colors._buttonDisabled});
        setThumbTintList(tint);
        setTrackTintList(tint);
    }
}
