package com.quavaren.wallaby.feature;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.AlarmFragment;
import com.quavaren.wallaby.WallabyCommonApplication;
import com.quavaren.wallaby.data.AlarmAudio;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The alarm clock: its screen sets the time, repeat days and sound. The sounds offered are the
 * station's streams, then the feature's own "additionalAudio".
 */
public class Alarm extends Feature {

    public final ArrayList<AlarmAudio> _additionalAudio;
    public final int _backgroundColor;
    public final int _foregroundColor;
    public final String _analyticsCategory;

    public Alarm(JSONObject json) {
        super(json);
        _additionalAudio = AlarmAudio.fromJson(json.optJSONArray("additionalAudio"));
        _backgroundColor = _colors._background != null ? _colors._background : Color.WHITE;
        _foregroundColor = _colors._foreground != null ? _colors._foreground : Color.BLACK;
        _analyticsCategory = json.optString("analyticsCategory", null);
    }

    @Override
    public Fragment fragmentForContainer(FeatureSupportInterface support, boolean inScroller) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.quavaren.wallaby.feature", this);
        // A copy: AlarmFragment adds the extra audio to the list it is given.
        arguments.putParcelableArrayList("com.quavaren.wallaby.Streams",
                new ArrayList<>(((WallabyCommonApplication)((Activity)support).getApplication()).appConfig._streams));
        AlarmFragment fragment = new AlarmFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
