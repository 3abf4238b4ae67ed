/*
 * Robolectric tests of the podcast player, plus the static helpers that PlayLimitTest and
 * PodcastDownloadAndPrerollTest reuse. media registers minute-long sources with ShadowMediaPlayer,
 * and open taps a podcast on the home list and waits until its player is connected to the audio
 * manager. player and episodes find the player and the episode list inside the
 * AudioRssFeedFragment content. waitForPlaying treats a selected play button with the progress
 * view hidden as playing. The tests cover play and pause, skip and speed, the full-screen player,
 * autoplay, favourites and sharing.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.util.PlaybackService;

import com.sagacom.themountain1059.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PodcastPlayerTest {

    static final String EPISODE = "http://localhost:8089/podcasts/episode";

    /**
     * The host's part: the media that the player may play, a minute long each.
     */
    static void media(String... sources) {
        for (String source : sources) {
            // Each source gets a 60000 ms length and a zero preparation delay, so it is ready at
            // once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    /**
     * Taps the named podcast in the home menu and waits for its episodes and player.
     */
    static AudioFeedPlayerFragment open(MainCommonActivity activity, String name) throws Exception {
        ButtonContainerFragment home = (ButtonContainerFragment)TestSupport.content(activity);
        // Rows are matched by the feature's _name, so the home order may change without breaking
        // the tap.
        for (int i = 0; i < home._contents.size(); i++) {
            if (home._contents.get(i)._name.equals(name)) {
                home._listView.performItemClick(null, i, i);
            }
        }
        // Playback needs the audio manager bound to its service, so the wait covers both the
        // fragment appearing and the connection.
        TestSupport.waitFor(() -> player(activity) != null && player(activity).audioManager.connected);
        return player(activity);
    }

    static AudioFeedPlayerFragment player(MainCommonActivity activity) {
        Fragment feed = TestSupport.content(activity);
        // Gives null while the content is not a feed, so waits can poll it before the feed opens.
        return feed instanceof AudioRssFeedFragment
                ? (AudioFeedPlayerFragment)feed.getChildFragmentManager().findFragmentById(R.id.audioRssFeedPlayer) : null;
    }

    static ListView episodes(MainCommonActivity activity) {
        Fragment feed = TestSupport.content(activity);
        // The episode list is the scroller fragment in the feed's audioRssFeedList slot.
        return ((AudioFeedScrollerFragment)feed.getChildFragmentManager().findFragmentById(R.id.audioRssFeedList)).getListView();
    }

    static void waitForPlaying(AudioFeedPlayerFragment player) throws Exception {
        // A selected play button with the progress view hidden means the stream is prepared and
        // playing.
        TestSupport.waitFor(() -> player._playButton.isSelected() && player._progress.getVisibility() != View.VISIBLE);
    }

    @Test
    public void tappedEpisodePlaysAndPauses() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        media(EPISODE + "2.wav");
        AudioFeedPlayerFragment player = open(activity, "Podcasts");
        ListView episodes = episodes(activity);
        // The stub feed holds three episodes.
        assertEquals(3, episodes.getCount());

        episodes.performItemClick(null, 1, 1);
        waitForPlaying(player);
        assertEquals("Episode 2: Local Bands", player._title.getText().toString());
        assertEquals(1, episodes.getCheckedItemPosition());
        // Idling 5.5 seconds moves playback on, and the time label shows whole seconds, 0:05.
        ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
        assertEquals("0:05", player._time.getText().toString());

        // The first press pauses, leaving the button unselected; the second resumes the same
        // stream.
        player._playButton.performClick();
        TestSupport.idle();
        assertFalse(player._playButton.isSelected());
        assertTrue(player.audioManager.isPaused());
        player._playButton.performClick();
        waitForPlaying(player);
        assertEquals(EPISODE + "2.wav", player.audioManager.getStreamUrl());

        // Leaving the screen while it plays ends the player's time updates.
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestSupport.idle();
        assertFalse(player._handler.hasCallbacks(player._playerUpdater));
    }

    @Test
    public void tapOnTheSelectedStoppedEpisodePlaysIt() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        // Plays row 0 and then stops it with the play button.
        AudioFeedPlayerFragment player = playEpisode(activity, 0);
        player._playButton.performClick();
        // Tapping the selected row while it is stopped plays it in place; the content stays the
        // feed rather than opening the full-screen player.
        episodes(activity).performItemClick(null, 0, 0);
        TestSupport.idle();
        assertTrue(TestSupport.content(activity) instanceof AudioRssFeedFragment);
        waitForPlaying(player);
    }

    /**
     * Plays the podcast's episode at index from its list, a minute long.
     */
    static AudioFeedPlayerFragment playEpisode(MainCommonActivity activity, int index) throws Exception {
        // Registers all three episodes, so any index can play.
        media(EPISODE + "1.wav", EPISODE + "2.wav", EPISODE + "3.wav");
        AudioFeedPlayerFragment player = open(activity, "Podcasts");
        episodes(activity).performItemClick(null, index, index);
        waitForPlaying(player);
        return player;
    }

    static PlaybackService service(AudioFeedPlayerFragment player) {
        return player.audioManager._service;
    }

    @Test
    public void skipAndSpeedFollowTheFeatureAndStayWithinTheEpisode() throws Exception {
        AudioFeedPlayerFragment player = playEpisode(TestSupport.startApp(), 0);
        // Forward skips 30 seconds, from start to start + 30000.
        long start = player.audioManager.getPosition();
        player._forwardButton.performClick();
        TestSupport.idle();
        assertEquals(start + 30000, player.audioManager.getPosition());
        // Two more forwards would pass the end, so the position is clamped at 60000.
        for (int i = 0; i < 2; i++) {
            player._forwardButton.performClick();
            TestSupport.idle();
        }
        assertEquals(60000, player.audioManager.getPosition());
        // Rewind goes back 15 seconds, from 60000 to 45000.
        player._rewindButton.performClick();
        TestSupport.idle();
        assertEquals(45000, player.audioManager.getPosition());
        // Four rewinds would reach -15000, so the position is clamped at 0.
        for (int i = 0; i < 4; i++) {
            player._rewindButton.performClick();
            TestSupport.idle();
        }
        assertEquals(0, player.audioManager.getPosition());

        // Speed steps from 1x to 2x, is set on the service and stored in preferences, and the next
        // press returns to 1x.
        player._speedButton.performClick();
        assertEquals("2x", player._speedButton.getText().toString());
        assertEquals(2.0f, service(player)._speed, 0);
        assertEquals(2.0f, player._sharedPreferences.getFloat("com.quavaren.wallaby.PODCAST_SPEED", 0), 0);
        player._speedButton.performClick();
        assertEquals("1x", player._speedButton.getText().toString());
        assertEquals(1.0f, service(player)._speed, 0);
    }

    @Test
    public void fullScreenPlayerStepsThroughTheEpisodesWithinTheList() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        List<Intent> nowPlaying = new ArrayList<>();
        // Collects every now-playing broadcast, to check which fragment sent each one.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                nowPlaying.add(intent);
            }
        }, new IntentFilter(NowPlayingBroadcast.ACTION_NOW_PLAYING));
        playEpisode(activity, 0);
        // Tapping the row that is already playing opens the full-screen player as content.
        episodes(activity).performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> TestSupport.content(activity) instanceof AudioFeedPlayerFragment);
        AudioFeedPlayerFragment full = (AudioFeedPlayerFragment)TestSupport.content(activity);
        TestSupport.waitFor(() -> full._playButton.isSelected());
        assertTrue(full._isFullScreen);
        assertEquals("Morning Crew", full._author.getText().toString());
        assertEquals("Aug 3, 2026", full._date.getText().toString());
        // Row 0 is first, so previous starts disabled and pressing it keeps selectedIndex at 0.
        assertFalse(full._previousButton.isEnabled());

        full._previousButton.performClick();
        assertEquals(0, full._feedItemsViewModel.selectedIndex);
        // Three nexts from index 0 stop at index 2, the last, after which next is disabled.
        full._nextButton.performClick();
        full._nextButton.performClick();
        full._nextButton.performClick();
        waitForPlaying(full);
        assertEquals(2, full._feedItemsViewModel.selectedIndex);
        assertFalse(full._nextButton.isEnabled());
        // Index 2 is episode1.wav.
        assertEquals(EPISODE + "1.wav", full.audioManager.getStreamUrl());

        Intent last = nowPlaying.get(nowPlaying.size() - 1);
        assertEquals("Episode 1: Welcome", last.getStringExtra(NowPlayingBroadcast.EXTRA_TITLE));
        assertEquals(AudioFeedPlayerFragment.class.getName(), last.getStringExtra(NowPlayingBroadcast.EXTRA_FRAGMENT_CLASS));
        // The first broadcast came from the feed fragment, and the last from the full-screen
        // player.
        assertEquals(AudioRssFeedFragment.class.getName(), nowPlaying.get(0).getStringExtra(NowPlayingBroadcast.EXTRA_FRAGMENT_CLASS));

        // Back returns to the docked player; with no mounted storage set, its download button
        // shows the storage-unavailable alert.
        activity.onBackPressed();
        TestSupport.idle();
        AudioFeedPlayerFragment docked = player(activity);
        docked._downloadButtonV5.performClick();
        // Runs the pending transaction so the alert can be found by its tag.
        docked.getChildFragmentManager().executePendingTransactions();
        Fragment alert = docked.getChildFragmentManager().findFragmentByTag("alert");
        assertEquals(R.string.audio_download_storage_unavailable, alert.requireArguments().getInt("messageResId"));
    }

    @Test
    public void autoplayGoesOnToTheNextEpisodeUntilTheLast() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        AudioFeedPlayerFragment player = playEpisode(activity, 0);
        // Turning autoplay on selects the button and stores the setting in preferences.
        player._autoplayButtonV5.performClick();
        TestSupport.idle();
        assertTrue(player._autoplayButtonV5.isSelected());
        assertTrue(player._sharedPreferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false));

        // The app is in the background when the episode ends, and back it shows the next.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        // 61 seconds passes the one-minute episode end while the activity is stopped.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
        waitForPlaying(player);
        assertEquals("Episode 2: Local Bands", player._title.getText().toString());
        assertEquals(1, episodes(activity).getCheckedItemPosition());

        // The second end moves on to index 2, episode1.wav.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        waitForPlaying(player);
        assertEquals(EPISODE + "1.wav", player.audioManager.getStreamUrl());
        assertEquals("Episode 1: Welcome", player._title.getText().toString());
        assertEquals(2, episodes(activity).getCheckedItemPosition());
        // After the last episode ends nothing follows: play is no longer selected and the stream
        // stays on the last file.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertFalse(player._playButton.isSelected());
        assertEquals(EPISODE + "1.wav", player.audioManager.getStreamUrl());

        // The autoplay setting broadcast with false clears both the button and the service's flag.
        Intent off = new Intent(AppSettingsCommon.SettingType.AUTOPLAY_AUDIO.key).putExtra(AppSettingsCommon.EXTRA_VALUE, false);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(off);
        TestSupport.idle();
        assertFalse(player._autoplayButtonV5.isSelected());
        assertFalse(service(player)._autoplay);
    }

    @Test
    public void favouriteTogglesAndFollowsChangesMadeElsewhereAndShareSendsTheMediaLink() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        // Index 2 is Episode 1, the episode the share text names.
        AudioFeedPlayerFragment player = playEpisode(activity, 2);
        assertFalse(player._favoriteButton.isSelected());
        player._favoriteButton.performClick();
        // The toggle stores the favourite in _favoriteManager.
        assertTrue(player._favoriteManager.isFavorite(player._item));

        // Removing through FavoriteManager.getInstance, not through the button, must still clear
        // the button's selection.
        FavoriteManager.getInstance(activity, "Podcasts", false).removeFavorite(player._item);
        TestSupport.idle();
        assertFalse(player._favoriteButton.isSelected());

        player._shareButton.performClick();
        // Share starts a chooser; the send intent inside it carries the title, a space and the
        // media link.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Episode 1: Welcome " + EPISODE + "1.wav", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
