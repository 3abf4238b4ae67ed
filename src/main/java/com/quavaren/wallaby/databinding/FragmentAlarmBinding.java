/*
 * Gives the alarm screen typed access to its views: time, repeat and sound containers with label
 * and value views, an alarm label and an AlarmSwitch. inflate builds fragment_alarm and passes the
 * result to bind, which casts it to ScrollView and runs the lookups in the constructor.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quavaren.view.AlarmSwitch;
import com.sagacom.themountain1059.R;

/**
 * The views of fragment_alarm.xml, found by id (written by hand: no tool makes bindings here).
 */
public final class FragmentAlarmBinding {

    /**
     * Typed as ScrollView because bind casts to it; if the view passed to bind is not a
     * ScrollView, the cast throws ClassCastException.
     */
    @NonNull private final ScrollView rootView;
    @NonNull public final LinearLayout alarmTimeContainer;
    @NonNull public final TextView alarmTimeLabel;
    @NonNull public final TextView alarmTimeValue;
    @NonNull public final LinearLayout alarmRepeatContainer;
    @NonNull public final TextView alarmRepeatLabel;
    @NonNull public final TextView alarmRepeatValue;
    @NonNull public final LinearLayout alarmSoundContainer;
    @NonNull public final TextView alarmSoundLabel;
    @NonNull public final TextView alarmSoundValue;
    @NonNull public final TextView alarmAlarmLabel;
    @NonNull public final AlarmSwitch alarmToggleButton;

    private FragmentAlarmBinding(@NonNull ScrollView rootView) {
        this.rootView = rootView;
        alarmTimeContainer = rootView.findViewById(R.id.alarmTimeContainer);
        alarmTimeLabel = rootView.findViewById(R.id.alarmTimeLabel);
        alarmTimeValue = rootView.findViewById(R.id.alarmTimeValue);
        alarmRepeatContainer = rootView.findViewById(R.id.alarmRepeatContainer);
        alarmRepeatLabel = rootView.findViewById(R.id.alarmRepeatLabel);
        alarmRepeatValue = rootView.findViewById(R.id.alarmRepeatValue);
        alarmSoundContainer = rootView.findViewById(R.id.alarmSoundContainer);
        alarmSoundLabel = rootView.findViewById(R.id.alarmSoundLabel);
        alarmSoundValue = rootView.findViewById(R.id.alarmSoundValue);
        alarmAlarmLabel = rootView.findViewById(R.id.alarmAlarmLabel);
        alarmToggleButton = rootView.findViewById(R.id.alarmToggleButton);
    }

    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentAlarmBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, LayoutInflater.inflate returns the parent rather than the
        // new root, so the parent is what bind receives and casts.
        return bind(inflater.inflate(R.layout.fragment_alarm, parent, attachToParent));
    }

    @NonNull
    public static FragmentAlarmBinding bind(@NonNull View rootView) {
        // Each lookup searches the whole tree under rootView, so an id only needs to be unique
        // within that tree.
        return new FragmentAlarmBinding((ScrollView)rootView);
    }
}
