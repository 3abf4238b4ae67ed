package com.quavaren.view;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.sagacom.themountain1059.R;

/**
 * Drives a progress ring (a ProgressBar drawn as a ring) and its percent label inside a container,
 * and tells its listener when the container is tapped.
 */
public class ProgressRingController {

    public interface OnClickListener {
        void onClick(ProgressRingController controller);
    }

    public final View _container;
    public final ProgressBar _progress;
    public final TextView _label;

    public ProgressRingController(View container, int progressViewId, int labelViewId) {
        _container = container;
        _progress = container.findViewById(progressViewId);
        _label = container.findViewById(labelViewId);
    }

    public void setMax(int max) {
        _progress.setMax(max);
    }

    public void setProgress(int progress) {
        _progress.setProgress(progress);
    }

    /**
     * The label's colour.
     */
    public void setForeground(@ColorInt int color) {
        _label.setTextColor(color);
    }

    /**
     * The colour of the done part of the ring and of the rest.
     */
    public void setProgressColors(@ColorInt int progress, @ColorInt int background) {
        _progress.setProgressTintList(ColorStateList.valueOf(progress));
        _progress.setProgressBackgroundTintList(ColorStateList.valueOf(background));
    }

    public void updateLabel(int percent) {
        _label.setText(_label.getContext().getString(R.string.audio_download_percent_format, percent));
    }

    public void setOnClickListener(OnClickListener listener) {
        _container.setOnClickListener(view -> listener.onClick(this));
    }
}
