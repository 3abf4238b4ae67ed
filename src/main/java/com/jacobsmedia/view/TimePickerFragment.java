/*
 * Wraps a TimePickerDialog whose start time and title come from fragment arguments, and forwards
 * the chosen time to a listener field.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A time picker dialog titled by the "titleResource" argument, starting at the "hour" and
 * "minute" arguments.
 */
public class TimePickerFragment extends DialogFragment {

    public interface TimePickerFragmentListener {
        void onTimeSet(int hour, int minutes);
    }

    public TimePickerFragmentListener _listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The dialog reports the hour as 0 to 23 whatever the display; is24HourFormat only picks
        // between a 24-hour and an AM/PM picker. Absent "hour" and "minute" arguments start it at
        // 0:00.
        TimePickerDialog dialog = new TimePickerDialog(requireContext(), (view, hour, minute) -> {
            if (_listener != null) {
                _listener.onTimeSet(hour, minute);
            }
        }, args.getInt("hour"), args.getInt("minute"), DateFormat.is24HourFormat(requireContext()));
        dialog.setTitle(args.getInt("titleResource"));
        return dialog;
    }
}
