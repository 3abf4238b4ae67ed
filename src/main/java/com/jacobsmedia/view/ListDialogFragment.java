/*
 * Shows a titled list dialog built from its arguments. With no "checked" array it reports the
 * single tapped index; with one, it shows check boxes whose state is collected when OK is tapped.
 * Results go to listener fields that the host sets after construction.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * A titled list to choose one item from, or several with check boxes and OK.
 */
public class ListDialogFragment extends DialogFragment {

    public interface ListDialogFragmentListener {
        void onListItemSelected(ListDialogFragment dialog, int which);
    }

    public interface ListDialogFragmentMultiChoiceListener {
        void onListItemsSelected(ArrayList<Integer> selected);
    }

    public ListDialogFragmentListener _listener;
    public ListDialogFragmentMultiChoiceListener _multiChoiceListener;

    public static ListDialogFragment newInstance(int titleResId, String[] items) {
        Bundle args = new Bundle();
        args.putInt("titleResId", titleResId);
        args.putStringArray("items", items);
        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static ListDialogFragment newMultiChoiceInstance(int titleResId, String[] items, boolean[] checked) {
        ListDialogFragment fragment = newInstance(titleResId, items);
        // requireArguments returns the Bundle that newInstance just attached, so "checked" joins
        // the same arguments, and its presence is what selects the multi-choice form in
        // onCreateDialog.
        fragment.requireArguments().putBooleanArray("checked", checked);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(args.getInt("titleResId"));
        String[] items = args.getStringArray("items");
        boolean[] checked = args.getBooleanArray("checked");
        if (checked == null) {
            builder.setItems(items, (dialog, which) -> {
                if (_listener != null) {
                    _listener.onListItemSelected(this, which);
                }
            });
        } else {
            // Each toggle is written into the checked array, which the OK handler below reads. For
            // example, items A, B and C with A and C checked give the list [0, 2].
            builder.setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                ArrayList<Integer> selected = new ArrayList<>();
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        selected.add(i);
                    }
                }
                if (_multiChoiceListener != null) {
                    _multiChoiceListener.onListItemsSelected(selected);
                }
            });
            // Cancel has no handler, so it closes the dialog without calling either listener.
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }
}
