package com.jacobsmedia.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Text with styles laid over it.
 */
public class RichTextUtils {

    /**
     * The whole text in the given colour.
     */
    public static SpannableString stringWithColor(int color, String text) {
        SpannableString string = new SpannableString(text);
        string.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }
}
