/*
 * A screen for setting one alarm's time, repeat days and sound, and for switching it on or off.
 * onAttach takes an event tracker from the host, and onCreate reads the feature and a stream list
 * from the arguments, adds the feature's extra audio and picks a starting sound. The rows in
 * onCreateView open child dialogs. Their callbacks write the choice into the shared AlarmManager's
 * fields and, for time and days, into its shared preferences, then call updateAlarmDisplay.
 * updateAlarmDisplay redraws every value from that AlarmManager state.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.databinding.FragmentAlarmBinding;
import com.quavaren.wallaby.feature.Alarm;
import com.quavaren.wallaby.feature.FeatureColors;
import com.jacobsmedia.view.ListDialogFragment;
import com.jacobsmedia.view.TimePickerFragment;
import com.sagacom.themountain1059.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the three dialog listener interfaces so that each dialog it shows can call back into
 * it through the listener field it is given.
 */
public class AlarmFragment extends Fragment implements TimePickerFragment.TimePickerFragmentListener,
        ListDialogFragment.ListDialogFragmentMultiChoiceListener, ListDialogFragment.ListDialogFragmentListener {

    public Alarm _feature;
    public EventTrackerInterface _eventTracker;
    public AlarmManager _alarmManager;
    /**
     * The streams from the arguments followed by the feature's extra audio. _soundNames matches
     * this list index for index.
     */
    public ArrayList<AlarmAudio> _sounds;
    public AlarmAudio _sound;
    public String[] _dayNames;
    public String[] _soundNames;

    /**
     * Set only between onCreateView and onDestroyView. updateAlarmDisplay dereferences it, so
     * callbacks must arrive while the view exists.
     */
    public FragmentAlarmBinding binding;

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface is rejected here with a message naming
            // the context, rather than failing later at trackEvent.
            _eventTracker = (EventTrackerInterface) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context + " must implement EventTrackerInterface");
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = requireContext();
        // Built anew on each onCreate. Every later read and write of alarm hour, minutes, days,
        // sound and on state goes through this instance.
        _alarmManager = new AlarmManager(context);
        _dayNames = getResources().getStringArray(R.array.feature_alarm_days_of_week);

        final Bundle arguments = getArguments();
        // Arguments are required; _feature is used without a null check right after, so it must be
        // present as well.
        if (arguments == null) {
            throw new IllegalArgumentException("missing args");
        }
        _feature = arguments.getParcelable("com.quavaren.wallaby.feature");
        _sounds = arguments.getParcelableArrayList("com.quavaren.wallaby.Streams");
        if (_sounds == null) {
            _sounds = new ArrayList<>();
        } else {
            // A copy, so that a recreated fragment does not add the extra audio to the arguments
            // again.
            _sounds = new ArrayList<>(_sounds);
        }
        // The extra audio goes after the argument streams, so the first indexes always belong to
        // the streams.
        _sounds.addAll(_feature._additionalAudio);
        // The sound dialog shows these names, so the index it returns maps straight back into
        // _sounds.
        _soundNames = new String[_sounds.size()];
        for (int i = 0; i < _soundNames.length; i++) {
            _soundNames[i] = _sounds.get(i).name;
        }
        // The first sound becomes the default only when the manager has none stored and the list
        // is not empty. Otherwise the stored sound is kept, which can leave _sound null.
        if (_alarmManager._sound == null && _sounds.size() > 0) {
            _sound = _sounds.get(0);
            _alarmManager.setSound(_sound);
        } else {
            _sound = _alarmManager._sound;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final ScrollView view = (ScrollView) inflater.inflate(R.layout.fragment_alarm, container, false);
        binding = FragmentAlarmBinding.bind(view);

        // The touch listener consumes every touch on the root, so none fall through to views
        // beneath this fragment.
        view.setOnTouchListener((v, event) -> true);
        // Set view colors.
        final int backgroundColor = _feature._backgroundColor;
        final int foregroundColor = _feature._foregroundColor;
        view.setBackgroundColor(backgroundColor);
        binding.alarmTimeValue.setTextColor(foregroundColor);
        binding.alarmRepeatValue.setTextColor(foregroundColor);
        binding.alarmSoundValue.setTextColor(foregroundColor);
        binding.alarmToggleButton.setColors(_feature._colors);
        binding.alarmTimeLabel.setTextColor(foregroundColor);
        binding.alarmRepeatLabel.setTextColor(foregroundColor);
        binding.alarmSoundLabel.setTextColor(foregroundColor);
        binding.alarmAlarmLabel.setTextColor(foregroundColor);

        // The picker starts at the current hour and minute, and its result returns through
        // onTimeSet.
        binding.alarmTimeContainer.setOnClickListener(_view -> {
            final TimePickerFragment newFragment = new TimePickerFragment();
            final Bundle bundle = new Bundle(3);
            bundle.putInt("titleResource", R.string.feature_alarm_set_time);
            bundle.putInt("hour", _alarmManager._alarmHour);
            bundle.putInt("minute", _alarmManager._alarmMinutes);
            newFragment.setArguments(bundle);
            newFragment._listener = this;
            newFragment.show(getChildFragmentManager(), "dialog");
        });

        binding.alarmRepeatContainer.setOnClickListener(_view -> {
            // Current days checked.
            final boolean[] activeDays = new boolean[7];
            // Days are indexes 0 to 6 of _alarmActiveDays, and the same indexes are used for the
            // repeat options and the "d0" to "d6" preference keys.
            for (int i = 0; i < 7; i++) {
                activeDays[i] = _alarmManager._alarmActiveDays.get(i);
            }
            final String[] repeatOptions = getResources().getStringArray(R.array.feature_alarm_repeat_options);
            final ListDialogFragment newFragment = ListDialogFragment.newMultiChoiceInstance(R.string.feature_alarm_repeat, repeatOptions, activeDays);
            newFragment._multiChoiceListener = this;
            newFragment.show(getChildFragmentManager(), "dialog");
        });

        binding.alarmSoundContainer.setOnClickListener(_view -> {
            final ListDialogFragment newFragment = ListDialogFragment.newInstance(R.string.feature_alarm_sound, _soundNames);
            newFragment._listener = this;
            newFragment.show(getChildFragmentManager(), "dialog");
        });
        binding.alarmToggleButton.setOnCheckedChangeListener(this::onAlarmSwitchToggled);
        // Dividers take a colour derived from the foreground colour, not the foreground colour
        // itself.
        final int dividerColor = FeatureColors.createBorderColor(foregroundColor);
        view.findViewById(R.id.alarmDivider1).setBackgroundColor(dividerColor);
        view.findViewById(R.id.alarmDivider2).setBackgroundColor(dividerColor);
        view.findViewById(R.id.alarmDivider3).setBackgroundColor(dividerColor);
        view.findViewById(R.id.alarmDivider4).setBackgroundColor(dividerColor);

        // Fills in the values once all listeners are attached.
        updateAlarmDisplay();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the binding with the view so the destroyed views are not kept alive.
        binding = null;
    }

    @Override
    public void onTimeSet(final int hour, final int minutes) {
        // The new time is stored in memory and persisted. setAlarmEnabled(true) is called again
        // only when the alarm is already on, so a change to an off alarm leaves it off.
        _alarmManager._alarmHour = hour;
        _alarmManager._alarmMinutes = minutes;
        _alarmManager._sharedPreferences.edit().putInt("hours", hour).putInt("minutes", minutes).apply();
        if (_alarmManager._isAlarmOn) {
            _alarmManager.setAlarmEnabled(true);
        }
        updateAlarmDisplay();
    }

    @Override
    public void onListItemsSelected(final ArrayList<Integer> selected) {
        final SharedPreferences.Editor editor = _alarmManager._sharedPreferences.edit();
        for (int i = 0; i < 7; i++) {
            final boolean active = selected.contains(i);
            _alarmManager._alarmActiveDays.put(i, active);
            editor.putBoolean("d" + i, active);
        }
        editor.apply();
        if (_alarmManager._isAlarmOn) {
            _alarmManager.setAlarmEnabled(true);
        }
        updateAlarmDisplay();
    }

    @Override
    public void onListItemSelected(final ListDialogFragment dialog, final int which) {
        // The index is used directly because the dialog listed _soundNames in the same order as
        // _sounds.
        _sound = _sounds.get(which);
        _alarmManager.setSound(_sound);
        updateAlarmDisplay();
    }

    /**
     * Both branches set the enabled state first. An analytics event is sent only when the feature
     * has a category, labelled with the feature's simple class name.
     */
    private void onAlarmSwitchToggled(final @NonNull CompoundButton buttonView, final boolean isChecked) {

        if (isChecked) {
            _alarmManager.setAlarmEnabled(true);
            if (_feature._analyticsCategory != null) {
                final String action = getString(R.string.analytics_feature_alarm_enabled_label);
                _eventTracker.trackEvent(_feature._analyticsCategory, action, _feature.getClass().getSimpleName());
            }
        }
        else {
            _alarmManager.setAlarmEnabled(false);
            if (_feature._analyticsCategory != null) {
                final String action = getString(R.string.analytics_feature_alarm_disabled_label);
                _eventTracker.trackEvent(_feature._analyticsCategory, action, _feature.getClass().getSimpleName());
            }
        }
    }
    public void updateAlarmDisplay() {
        binding.alarmToggleButton.setChecked(_alarmManager._isAlarmOn);
        // Converts the 24-hour value to 12-hour text: hour 0 becomes 12 am, 12 becomes 12 pm, 13
        // to 23 subtract 12 and use pm, and the rest are am. For example, 0:05 shows "12:05 am"
        // and 17:30 shows "5:30 pm". Minutes are always two digits.
        binding.alarmTimeValue.setText(_alarmManager._alarmHour == 0 ? String.format(Locale.US, "%1$d:%2$02d %3$s", 12, _alarmManager._alarmMinutes, "am") :
                _alarmManager._alarmHour == 12 ? String.format(Locale.US, "%1$d:%2$02d %3$s", 12, _alarmManager._alarmMinutes, "pm") :
                        _alarmManager._alarmHour > 12 ? String.format(Locale.US, "%1$d:%2$02d %3$s", _alarmManager._alarmHour - 12, _alarmManager._alarmMinutes, "pm") :
                                String.format(Locale.US, "%1$d:%2$02d %3$s", _alarmManager._alarmHour, _alarmManager._alarmMinutes, "am"));

        // everyDay is cleared by any inactive day. weekdays survives only when 1 to 5 are on and 0
        // and 6 are off, and weekend only when the reverse holds. If days 1 to 5 are active,
        // everyDay falls because day 0 is off, and weekdays stays true.
        final ArrayList<String> activeDays = new ArrayList<>(6);
        boolean everyDay = true;
        boolean weekdays = true;
        boolean weekend = true;
        for (int i = 0; i < 7; i++) {
            if (_alarmManager._alarmActiveDays.get(i)) {
                activeDays.add(_dayNames[i]);
                if (i != 0 && i != 6) {
                    weekend = false;
                } else {
                    weekdays = false;
                }
            } else {
                if (i == 0 || i == 6) {
                    everyDay = false;
                    weekend = false;
                } else {
                    everyDay = false;
                    weekdays = false;
                }
            }
        }
        // The checks run in order, so all seven days active shows "every day" and never a list.
        if (everyDay) {
            binding.alarmRepeatValue.setText(R.string.feature_alarm_every_day);
        } else if (weekdays) {
            binding.alarmRepeatValue.setText(R.string.feature_alarm_weekdays);
        } else if (weekend) {
            binding.alarmRepeatValue.setText(R.string.feature_alarm_weekends);
        } else {
            // No pattern matched. Zero days show "never", one or two days fill a format string,
            // and three or more join the first three characters of each name with ", ". For
            // example, names such as Monday, Wednesday and Friday give "Mon, Wed, Fri".
            switch (activeDays.size()) {
                case 0:
                    binding.alarmRepeatValue.setText(R.string.feature_alarm_repeat_never);
                    break;
                case 1:
                    binding.alarmRepeatValue.setText(getString(R.string.feature_alarm_one_day_format, activeDays.get(0)));
                    break;
                case 2:
                    binding.alarmRepeatValue.setText(getString(R.string.feature_alarm_two_days_format, activeDays.get(0), activeDays.get(1)));
                    break;
                default:
                    final StringBuilder stringBuilder = new StringBuilder(activeDays.get(0).substring(0, 3));
                    for (int i = 1; i < activeDays.size(); i++) {
                        stringBuilder.append(", ").append(activeDays.get(i).substring(0, 3));
                    }
                    binding.alarmRepeatValue.setText(stringBuilder.toString());
            }
        }
        // With no sound chosen, the sound label keeps whatever text it already had.
        if (_sound != null) {
            binding.alarmSoundValue.setText(_sound.name);
        }
    }

}
