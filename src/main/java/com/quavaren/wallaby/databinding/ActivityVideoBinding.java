/*
 * Inflates or wraps the video screen's layout and looks up each of its views once by id, so the
 * activity reaches them through fields instead of repeated lookups. inflate builds the layout with
 * no parent and hands the root to bind, which runs the lookups in the private constructor. getRoot
 * returns the view the lookups were made from.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.YTPlayerView;
import com.sagacom.themountain1059.R;

/**
 * The views of layout activity_video, found by id.
 */
public final class ActivityVideoBinding {

    private final View rootView;
    public final Toolbar toolbar;
    public final View videoMain;
    public final SurfaceView videoSurface;
    public final YTPlayerView videoYTPlayer;
    public final View videoControlsTop;
    public final View videoControlsBottom;
    public final ImageView videoTopOverlay;
    public final ImageView videoBottomOverlay;
    public final TextView videoTitle;
    public final TextView videoSubtitle;
    public final TextView videoDate;
    public final TextView videoAuthor;
    public final TextView videoTime;
    public final TextView videoTimeRemaining;
    public final TextView videoAutoPlay;
    public final ColorableImageButton videoPlayButton;
    public final ColorableImageButton videoPrevButton;
    public final ColorableImageButton videoNextButton;
    public final ColorableImageButton videoFavoriteButton;
    public final ColorableImageButton videoShareButton;
    public final SeekBar videoSeekBar;

    /**
     * findViewById returns null for an id that is absent from the given view tree, so a field is
     * null when the bound view lacks that id.
     */
    private ActivityVideoBinding(View root) {
        rootView = root;
        toolbar = root.findViewById(R.id.toolbar);
        videoMain = root.findViewById(R.id.videoMain);
        videoSurface = root.findViewById(R.id.videoSurface);
        videoYTPlayer = root.findViewById(R.id.videoYTPlayer);
        videoControlsTop = root.findViewById(R.id.videoControlsTop);
        videoControlsBottom = root.findViewById(R.id.videoControlsBottom);
        videoTopOverlay = root.findViewById(R.id.videoTopOverlay);
        videoBottomOverlay = root.findViewById(R.id.videoBottomOverlay);
        videoTitle = root.findViewById(R.id.videoTitle);
        videoSubtitle = root.findViewById(R.id.videoSubtitle);
        videoDate = root.findViewById(R.id.videoDate);
        videoAuthor = root.findViewById(R.id.videoAuthor);
        videoTime = root.findViewById(R.id.videoTime);
        videoTimeRemaining = root.findViewById(R.id.videoTimeRemaining);
        videoAutoPlay = root.findViewById(R.id.videoAutoPlay);
        videoPlayButton = root.findViewById(R.id.videoPlayButton);
        videoPrevButton = root.findViewById(R.id.videoPrevButton);
        videoNextButton = root.findViewById(R.id.videoNextButton);
        videoFavoriteButton = root.findViewById(R.id.videoFavoriteButton);
        videoShareButton = root.findViewById(R.id.videoShareButton);
        videoSeekBar = root.findViewById(R.id.videoSeekBar);
    }

    public static ActivityVideoBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToParent false, the root's layout parameters are not
        // resolved against any container, and the inflated root itself is what gets bound.
        return bind(inflater.inflate(R.layout.activity_video, null, false));
    }

    /**
     * Performs no inflation, only the lookups, so it can wrap a view tree built elsewhere.
     */
    public static ActivityVideoBinding bind(View root) {
        return new ActivityVideoBinding(root);
    }

    public View getRoot() {
        return rootView;
    }
}
