/*
 * newInstance stores the image URL in the arguments, and onCreateView loads it through the host
 * activity's image loader. The caller sets _listener after creation. A tap on the image dismisses
 * the dialog and calls onImageClicked. The close button, Back or a touch outside dismisses it and
 * calls onPrerollDialogClosed, and each of these paths makes one callback.
 */
package com.quavaren.wallaby;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.sagacom.themountain1059.R;

/**
 * Shows an ad image. A tap on the image or closing the dialog is told to the listener.
 */
public class PrerollDialogFragment extends DialogFragment {

    public interface PrerollDialogListener {
        void onImageClicked();

        void onPrerollDialogClosed();
    }

    /**
     * Not kept in the arguments; while it is null, taps and closes report nothing.
     */
    public PrerollDialogListener _listener;

    public static PrerollDialogFragment newInstance(String imageUrl) {
        Bundle args = new Bundle();
        args.putString("imageUrl", imageUrl);
        PrerollDialogFragment fragment = new PrerollDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_preroll, container, false);
        NetworkImageView image = root.findViewById(R.id.prerollImage);
        image.setImageUrl(requireArguments().getString("imageUrl"), ((VolleyProvider)requireActivity()).getImageLoader());
        image.setOnClickListener(v -> {
            // The dialog is dismissed before the listener runs, so it is gone when the listener
            // acts.
            dismiss();
            if (_listener != null) {
                _listener.onImageClicked();
            }
        });
        root.findViewById(R.id.prerollClose).setOnClickListener(v -> {
            // dismiss does not call onCancel, so closed runs here exactly once.
            dismiss();
            closed();
        });
        return root;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        closed();
    }

    private void closed() {
        if (_listener != null) {
            _listener.onPrerollDialogClosed();
        }
    }
}
