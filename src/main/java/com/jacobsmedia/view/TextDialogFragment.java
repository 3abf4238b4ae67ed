/*
 * Builds a dialog with a single EditText under the "titleString" argument and reports the result
 * through one listener field. OK passes the typed text, which may be empty, while Cancel passes
 * null so the two can be told apart.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for a line of text under the title given as "titleString"; OK hands the text to the
 * listener, Cancel hands it null.
 */
public class TextDialogFragment extends DialogFragment {

    public interface TextDialogFragmentListener {
        void onTextDialogComplete(String message);
    }

    public TextDialogFragmentListener _listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText editText = new EditText(requireContext());
        // A view ID lets the platform save and restore the typed text when the dialog is
        // recreated.
        editText.setId(android.R.id.edit);
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString("titleString"))
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> complete(editText.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> complete(null))
                .create();
    }

    private void complete(String message) {
        if (_listener != null) {
            _listener.onTextDialogComplete(message);
        }
    }
}
