package com.jacobsmedia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.sagacom.themountain1059.R;

/**
 * Plays the video at the intent's URI. A tap ends it with RESULT_FIRST_USER; the end of the video
 * with RESULT_CANCELED.
 */
public class VideoPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        VideoView video = findViewById(R.id.videoPlayerVideo);
        video.setOnCompletionListener(mp -> finish());
        video.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setResult(RESULT_FIRST_USER);
                finish();
            }
            return true;
        });
        video.setVideoURI(getIntent().getData());
        video.start();
    }
}
