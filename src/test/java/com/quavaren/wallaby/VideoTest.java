/*
 * Drives VideoActivity under Robolectric: the feed's item list, a MediaPlayer that starts once the
 * video surface exists, the YouTube player view, autoplay, media keys, audio focus and saved
 * state. Before each test, registerClips tells ShadowMediaPlayer the length of each station clip.
 * Tests launch the activity with a bundle from feedArgs or with a single item, call createSurface
 * so the player prepares, and advance the paused main looper with idleFor to let playback time
 * pass. Play state is read from the activity's fields and from its binding's views.
 */
package com.quavaren.wallaby;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.stubs.YouTubePlayerPage;
import com.quavaren.view.YTPlayerView;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.ButtonContainer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.sagacom.themountain1059.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /** The host's part: the station's clips (stubs/www/video) last 2, 3 and 4 seconds. */
    @Before
    public void registerClips() {
        for (int n = 1; n <= 3; n++) {
            // For n = 1, 2, 3 the duration is (n + 1) * 1000, giving 2000, 3000 and 4000 ms, and
            // each clip takes 100 ms to prepare; createSurface idles exactly that long.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/video/clip" + n + ".mp4"),
                    new ShadowMediaPlayer.MediaInfo((n + 1) * 1000, 100));
        }
    }

    @Test
    public void videoFeedFromHomePlaysItsFirstItem() throws Exception {
        MainCommonActivity main = TestSupport.startApp();
        ListView list = ((ButtonContainerFragment)TestSupport.content(main))._listView;
        // Rows are built through the adapter so their text can be read without laying the list
        // out; the row showing Videos is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView)row.findViewById(R.id.buttonItemText)).getText().toString().equals("Videos")) {
                list.performItemClick(row, i, i);
            }
        }
        // The home menu starts VideoActivity by an intent, which is then used to build the
        // activity itself.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        createSurface(video);

        // The feed holds three items and the first plays at once; a selected play button marks the
        // playing state, and a second tap pauses.
        assertEquals(3, video._items.size());
        assertEquals("Morning Show Live", video.binding.videoTitle.getText().toString());
        assertTrue(video._mediaPlayer.isPlaying());
        assertTrue(video.binding.videoPlayButton.isSelected());
        video.binding.videoFavoriteButton.performClick();
        assertTrue(video._favoriteManager.isFavorite(video._item));
        video.binding.videoShareButton.performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(video).getNextStartedActivity().getAction());
        video.binding.videoPlayButton.performClick();
        assertFalse(video._mediaPlayer.isPlaying());
    }

    @Test
    @Config(shadows = YouTubePlayerPage.class)
    public void youTubeItemPlaysInThePlayerViewInMediaMode() throws Exception {
        // A media-mode item whose media link is a YouTube id plays in the player view rather than
        // in MediaPlayer; the YouTubePlayerPage shadow answers for that view.
        FeedItem item = new FeedItem();
        item._mediaLink = "CdrStudio01";
        Bundle args = new Bundle();
        args.putBoolean("com.quavaren.wallaby.MEDIA_MODE", true);
        args.putParcelable("com.quavaren.wallaby.Feature", feature("YouTube"));
        args.putParcelable("com.quavaren.wallaby.Items", item);
        ActivityController<VideoActivity> controller = launch(args);
        VideoActivity video = controller.get();
        // 600 ms gives the player page time to load and start the clip.
        idleFor(600);
        YouTubePlayerPage page = Shadow.extract(video.binding.videoYTPlayer);
        assertEquals("CdrStudio01", page.getVideoId());
        assertEquals(YTPlayerView.PlayerState.PLAYING, video._playerState);
        assertEquals(View.INVISIBLE, video.binding.videoAutoPlay.getVisibility());

        // Dragging to the middle seeks there, and the progress goes on from there.
        SeekBar bar = video.binding.videoSeekBar;
        video.onStartTrackingTouch(bar);
        bar.setProgress(500);
        video.onStopTrackingTouch(bar);
        idleFor(10);
        // Dropping the bar at 500 is expected to seek the page to 47 seconds, give or take 0.1.
        assertEquals(47, page.getCurrentTime(), 0.1);
        idleFor(2000);
        assertTrue(bar.getProgress() > 510);

        video.binding.videoPlayButton.performClick();
        idleFor(10);
        assertEquals(YTPlayerView.PlayerState.PAUSED, video._playerState);
        // 47 seconds at the drop plus the roughly 2 seconds idled since gives 49 s, which the
        // pause keeps as 49000 ms.
        assertEquals(49000, video._lastPosition);
        video.binding.videoPlayButton.performClick();
        idleFor(10);
        assertEquals(YTPlayerView.PlayerState.PLAYING, video._playerState);

        // Restored, it plays on from the position it kept.
        controller.recreate();
        idleFor(600);
        page = Shadow.extract(controller.get().binding.videoYTPlayer);
        // The recreated activity seeks the new player to the kept 49 seconds and plays on.
        assertEquals(49, page.getCurrentTime(), 0.2);

        // Paused, then restored, it waits unstarted, and a tap plays it to its end.
        controller.get().binding.videoPlayButton.performClick();
        idleFor(10);
        controller.recreate();
        idleFor(600);
        // Recreated after a pause, the player loads the clip but does not start it.
        assertEquals(YTPlayerView.PlayerState.UNSTARTED, controller.get()._playerState);
        controller.get().binding.videoPlayButton.performClick();
        idleFor(10);
        assertEquals(YTPlayerView.PlayerState.PLAYING, controller.get()._playerState);
        // 96 seconds of idling carries the clip to its end; at the end the player reports ENDED
        // and the activity no longer counts as playing.
        idleFor(96000);
        assertEquals(YTPlayerView.PlayerState.ENDED, controller.get()._playerState);
        assertFalse(controller.get()._wasPlaying);
    }

    @Test
    public void indexIsClampedAndOutOfRangeWrapsToTheFirst() throws Exception {
        // With three items, index 7 is clamped to the last index, 2, where there is no next item
        // to move to.
        VideoActivity video = launch(feedArgs(7)).get();
        assertEquals(2, video._selectedIndex);
        assertFalse(video.binding.videoNextButton.isEnabled());
        createSurface(video);
        // Selecting index 3, one past the end, wraps to 0, the first item, where the previous
        // button is disabled.
        video.selectItem(3);
        assertEquals(0, video._selectedIndex);
        assertFalse(video.binding.videoPrevButton.isEnabled());
        // Next moves from 0 to index 1; 100 ms covers its preparation, so it is already playing.
        video.binding.videoNextButton.performClick();
        idleFor(100);
        assertEquals("Acoustic Session", video.binding.videoTitle.getText().toString());
        assertTrue(video._mediaPlayer.isPlaying());
        // A negative index also lands on the first item.
        video.selectItem(-1);
        assertEquals(0, video._selectedIndex);
    }

    @Test
    public void autoplayGoesOnAtCompletionUntilTheLastItem() throws Exception {
        // Starts at index 1; the autoplay tap stores its setting under the AUTOPLAY_VIDEO key in
        // the settings preferences.
        VideoActivity video = launch(feedArgs(1)).get();
        createSurface(video);
        video.binding.videoAutoPlay.performClick();
        assertTrue(video.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(AppSettingsCommon.SettingType.AUTOPLAY_VIDEO.key, false));
        // 3100 ms is enough for the clip at index 1 to complete, after which autoplay moves to
        // index 2 and plays it.
        idleFor(3100);
        assertEquals(2, video._selectedIndex);
        assertTrue(video._mediaPlayer.isPlaying());
        // After the last item completes, autoplay has nothing further to go to, so the index stays
        // 2 and playback counts as stopped.
        idleFor(4000);
        assertEquals(2, video._selectedIndex);
        assertFalse(video._wasPlaying);

        // A settings change broadcast locally under the same key turns autoplay off and updates
        // the button's text.
        LocalBroadcastManager.getInstance(video).sendBroadcast(new Intent(AppSettingsCommon.SettingType.AUTOPLAY_VIDEO.key)
                .putExtra(AppSettingsCommon.EXTRA_VALUE, false));
        idleFor(0);
        assertFalse(video._autoPlay);
        assertEquals(video.getString(R.string.video_auto_play_off), video.binding.videoAutoPlay.getText().toString());
    }

    @Test
    public void mediaKeysPauseAndResume() throws Exception {
        VideoActivity video = launch(feedArgs(0)).get();
        // A play/pause key is consumed even before the surface exists and the player has started.
        assertTrue(video.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        createSurface(video);
        video.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(video._mediaPlayer.isPlaying());
        // Only ACTION_DOWN toggles, so the key-up that follows a press leaves the player paused.
        video.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(video._mediaPlayer.isPlaying());
        video.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(video._mediaPlayer.isPlaying());
        // MEDIA_PLAY and MEDIA_PAUSE set the state directly instead of toggling, and the pause
        // clears _wasPlaying.
        video.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertFalse(video._mediaPlayer.isPlaying());
        assertFalse(video._wasPlaying);
    }

    @Test
    public void focusLossPausesAndOnlyATransientLossResumes() throws Exception {
        VideoActivity video = launch(feedArgs(0)).get();
        createSurface(video);
        AudioManager audioManager = (AudioManager)video.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        // After a transient loss, focus coming back resumes playback; after a permanent loss it
        // stays paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(video._mediaPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(video._mediaPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(video._mediaPlayer.isPlaying());

        // When the focus request is refused, the next launch finishes before an item is chosen.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        VideoActivity refused = launch(feedArgs(0)).get();
        assertTrue(refused.isFinishing());
        assertNull(refused._item);
    }

    @Test
    public void aClipThePlayerCannotOpenEndsTheScreenWithTheError() throws Exception {
        // The host's part: its player, as Android's, refuses to prepare without a data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        FeedItem item = new FeedItem();
        item._mediaLink = "http://localhost:8089/video/clip4.mp4";
        ShadowMediaPlayer.addException(DataSource.toDataSource(item._mediaLink), new IOException("not found"));
        Bundle args = new Bundle();
        args.putBoolean("com.quavaren.wallaby.MEDIA_MODE", true);
        args.putParcelable("com.quavaren.wallaby.Feature", feature("Videos"));
        args.putParcelable("com.quavaren.wallaby.Items", item);
        VideoActivity video = launch(args).get();
        createSurface(video);
        // The player cannot open the clip, so the activity finishes and shows the initializing
        // error as a toast.
        assertTrue(video.isFinishing());
        assertEquals(video.getString(R.string.video_error_initializing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedStateRestoresIndexPositionAndPlay() throws Exception {
        ActivityController<VideoActivity> controller = launch(feedArgs(0));
        createSurface(controller.get());
        // Next moves to index 1; idling 1600 ms spends 100 ms preparing that clip and 1500 ms
        // playing it, which is the position expected after recreation.
        controller.get().binding.videoNextButton.performClick();
        idleFor(1600);
        controller.recreate();
        VideoActivity restored = controller.get();
        createSurface(restored);
        assertEquals(1, restored._selectedIndex);
        assertTrue(restored._mediaPlayer.isPlaying());
        assertEquals(1500, restored._mediaPlayer.getCurrentPosition());

        // Paused before recreation, the restored player keeps its position of 1500 ms but does not
        // start.
        restored.binding.videoPlayButton.performClick();
        controller.recreate();
        createSurface(controller.get());
        assertFalse(controller.get()._mediaPlayer.isPlaying());
        assertEquals(1500, controller.get()._mediaPlayer.getCurrentPosition());
    }

    static Feature feature(String name) {
        // Looks the feature up by name among the home container's features in the application's
        // config; an unknown name fails the test with that name.
        for (Feature feature : ((ButtonContainer)((WallabyCommonApplication)RuntimeEnvironment.getApplication()).appConfig._home)._features) {
            if (feature._name.equals(name)) {
                return feature;
            }
        }
        throw new AssertionError(name);
    }

    /** The Videos feature with the items of its feed, as the home menu passes them. */
    private static Bundle feedArgs(int index) throws Exception {
        VideoRssFeed feed = (VideoRssFeed)feature("Videos");
        Bundle args = new Bundle();
        args.putParcelable("com.quavaren.wallaby.Feature", feed);
        // Items come from the Videos feed's own parser run over stubs/www/videos.xml, read
        // relative to the working directory.
        args.putParcelableArrayList("com.quavaren.wallaby.Items", new ArrayList<>(feed.parseItems(Files.readAllBytes(Paths.get("stubs", "www", "videos.xml")))));
        args.putInt("com.quavaren.wallaby.SelectedIndex", index);
        return args;
    }

    private static ActivityController<VideoActivity> launch(Bundle args) {
        // The whole argument bundle travels as one extra under the Items key.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("com.quavaren.wallaby.Items", args);
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    /** The host's part: the video surface is created, and the player prepares. */
    private static void createSurface(VideoActivity video) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video.binding.videoSurface).getFakeSurfaceHolder();
        // Iterates over a copy so that a callback that adds or removes callbacks while it runs
        // doesn't disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        idleFor(100);
    }

    private static KeyEvent key(int action, int code) {
        return new KeyEvent(action, code);
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock by millis, running every task that falls due in
        // that span.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
