/*
 * Builds an AlertDialog from arguments stored by one of three factories, so the dialog can be
 * rebuilt from its Bundle when the fragment is recreated. onCreateDialog takes each text from a
 * resource ID when that ID is non-zero, and otherwise from a string argument. It adds the negative
 * button only when withCancel is set. Button taps and cancellation reach the host through listener
 * fields that are set after construction.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * An alert with a title, a message, and OK (or the given positive text) and, when asked for,
 * Cancel (or the given negative text).
 */
public class AlertDialogFragment extends DialogFragment {

    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton();

        void onAlertDialogNegativeButton();

        void onAlertDialogNeutralButton(AlertDialogFragment dialogFragment);
    }

    /**
     * Held only in this field and not in the arguments; while it is null, both buttons just close
     * the dialog.
     */
    public AlertDialogFragmentListener _listener;
    public DialogInterface.OnCancelListener _onCancelListener;

    public static AlertDialogFragment newInstance(String title, String message, boolean withCancel) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("withCancel", withCancel);
        return newInstance(args);
    }

    public static AlertDialogFragment newInstance(String message, String positiveButtonText, String negativeButtonText) {
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("positive", positiveButtonText);
        args.putString("negative", negativeButtonText);
        // withCancel follows the negative text, so a null negative text gives an alert with only
        // the positive button.
        args.putBoolean("withCancel", negativeButtonText != null);
        return newInstance(args);
    }

    /**
     * A title of 0 means no title.
     */
    public static AlertDialogFragment newInstance(int titleResId, int messageResId, boolean withCancel) {
        Bundle args = new Bundle();
        args.putInt("titleResId", titleResId);
        args.putInt("messageResId", messageResId);
        args.putBoolean("withCancel", withCancel);
        return newInstance(args);
    }

    private static AlertDialogFragment newInstance(Bundle args) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        _onCancelListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // getInt yields 0 for an absent key, so the string factories, which store no resource ID,
        // fall through to the "title" string. The message-only factory stores no title either,
        // which leaves the title null.
        int titleResId = args.getInt("titleResId");
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        } else {
            builder.setTitle(args.getString("title"));
        }
        int messageResId = args.getInt("messageResId");
        if (messageResId != 0) {
            builder.setMessage(messageResId);
        } else {
            builder.setMessage(args.getString("message"));
        }
        // Bundle.getString with a default also returns the default when the stored value is null,
        // so newInstance(message, null, ...) still shows the platform OK text.
        String positive = args.getString("positive", getString(android.R.string.ok));
        builder.setPositiveButton(positive, (dialog, which) -> {
            if (_listener != null) {
                _listener.onAlertDialogPositiveButton();
            }
        });
        if (args.getBoolean("withCancel")) {
            String negative = args.getString("negative", getString(android.R.string.cancel));
            builder.setNegativeButton(negative, (dialog, which) -> {
                if (_listener != null) {
                    _listener.onAlertDialogNegativeButton();
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Runs when the dialog is cancelled by back or an outside touch, not by its buttons; the
        // call is forwarded after the superclass handling.
        super.onCancel(dialog);
        if (_onCancelListener != null) {
            _onCancelListener.onCancel(dialog);
        }
    }
}
