package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * An image button tinted with a feature's button colours for its normal, pressed, selected and
 * disabled states.
 */
public class ColorableImageButton extends AppCompatImageButton {

    public ColorableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(FeatureColors colors) {
        setImageTintList(colors._buttonBackground);
    }
}
