/*
 * Builds the sign-in dialog from its layout. The log-in and forgot-password buttons read the
 * e-mail and password fields when tapped and pass them to the client reached through the host
 * activity. The host activity must implement FeatureSupportInterface.
 */
package com.quavaren.registration;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.sagacom.themountain1059.R;

/**
 * The sign-in: e-mail and password, log in, forgot password. It stays open until the account
 * service signs the user in.
 */
public class SignInDialogFragment extends DialogFragment {

    public static final String TAG = "sign in";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_sign_in, null);
        EditText email = view.findViewById(R.id.signInEmail);
        EditText password = view.findViewById(R.id.signInPassword);
        // The field text is read on each tap rather than when the dialog is built, so whatever the
        // user has typed at that moment is sent.
        view.findViewById(R.id.signInLogIn).setOnClickListener(v ->
                gigyaClient().login(requireActivity(), email.getText().toString(), password.getText().toString()));
        view.findViewById(R.id.signInForgotPassword).setOnClickListener(v ->
                gigyaClient().resetPassword(requireActivity(), email.getText().toString()));
        // No positive or negative buttons are added, so the buttons inside the view run their
        // listeners without dismissing the dialog.
        return new AlertDialog.Builder(requireContext()).setTitle(R.string.sign_in_title).setView(view).create();
    }

    /**
     * The client is looked up through the current activity on every tap instead of being kept in a
     * field.
     */
    private GigyaClient gigyaClient() {
        return ((FeatureSupportInterface)requireActivity()).getRegistrationClient()._gigyaClient;
    }
}
