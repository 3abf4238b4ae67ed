package com.quavaren.wallaby.feature;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.VideoActivity;
import com.sagacom.themountain1059.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A feed of videos. Its items play in VideoActivity, whose previous and next move through them,
 * so the feature has no list screen of its own: selecting it loads the feed and opens the player.
 */
public class VideoRssFeed extends RssFeed {

    /** NORMAL items are media links played by MediaPlayer; YouTube items are video ids or URLs. */
    public enum FileType { NORMAL, YOUTUBE, YOUTUBE_JSON }

    public final FileType _fileType;

    public VideoRssFeed(JSONObject json) {
        super(json);
        _fileType = FileType.valueOf(json.optString("fileType", FileType.NORMAL.name()));
    }

    public FileType getFileType() {
        return _fileType;
    }

    @Override
    public Fragment fragmentForContainer(FeatureSupportInterface support, boolean inScroller) {
        return null;
    }

    /**
     * Loads the feed through the host's request queue, then plays its first item.
     */
    @Override
    public void onSelected(Activity activity, FeatureSupportInterface support) {
        ((VolleyProvider)activity).getRequestQueue().add(getFeedRequest(items -> {
            Bundle args = new Bundle();
            args.putParcelable("com.quavaren.wallaby.Feature", this);
            args.putParcelableArrayList("com.quavaren.wallaby.Items", new ArrayList<>(items));
            activity.startActivity(new Intent(activity, VideoActivity.class).putExtra("com.quavaren.wallaby.Items", args));
        }, error -> Toast.makeText(activity, R.string.video_error_initializing, Toast.LENGTH_LONG).show()));
    }
}
