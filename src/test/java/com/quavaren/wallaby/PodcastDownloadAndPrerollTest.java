/*
 * Robolectric tests of podcast downloads and of the audio ad played before episodes of the Morning
 * Show feed. startDownload taps the download button with storage marked mounted, and
 * deliverDownloads hands the service intents that Robolectric captured to the player's
 * DownloadService by hand. The download tests check the file against the stub's episode3.wav,
 * cancel through the progress ring's alert, and delete through DownloadManager. The ad tests give
 * AD a three-second length, so idling the main looper for 3.5 seconds lets the ad end before the
 * episode starts.
 */
package com.quavaren.wallaby;

import static com.quavaren.wallaby.PodcastPlayerTest.EPISODE;
import static com.quavaren.wallaby.PodcastPlayerTest.episodes;
import static com.quavaren.wallaby.PodcastPlayerTest.media;
import static com.quavaren.wallaby.PodcastPlayerTest.open;
import static com.quavaren.wallaby.PodcastPlayerTest.player;
import static com.quavaren.wallaby.PodcastPlayerTest.waitForPlaying;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.sagacom.themountain1059.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PodcastDownloadAndPrerollTest {

    /**
     * The ad source that the Morning Show player loads; each test gives it a length or an error
     * through ShadowMediaPlayer.
     */
    static final String AD = "http://localhost:8089/voicead/ad.wav?zone=morning";

    /**
     * The host's part of startService: the started DownloadService intents reach the service.
     */
    static void deliverDownloads(AudioFeedPlayerFragment player) {
        // Drains every started-service intent; only those for DownloadService are passed to the
        // player's service, and the rest are discarded.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                player._downloadService.onStartCommand(intent, 0, 1);
            }
        }
    }

    static void answer(AudioFeedPlayerFragment player, int button) {
        // Presses the given button of the player's alert, then idles so the transactions it causes
        // run.
        AlertDialogFragment alert = (AlertDialogFragment)player.getChildFragmentManager().findFragmentByTag("alert");
        ((AlertDialog)alert.getDialog()).getButton(button).performClick();
        TestSupport.idle();
    }

    /**
     * Downloads the selected episode with storage mounted; the ring shows until it ends.
     */
    static void startDownload(AudioFeedPlayerFragment player) {
        // Storage must read as mounted, or the download button shows the storage-unavailable alert
        // instead of starting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        player._downloadButtonV5.performClick();
        deliverDownloads(player);
        // While the download runs, the progress ring replaces the download button.
        assertEquals(View.VISIBLE, player._downloadProgressContainer.getVisibility());
        assertEquals(View.INVISIBLE, player._downloadButtonV5.getVisibility());
    }

    @Test
    public void downloadCompletesAndThenPlaysFromItsFile() throws Exception {
        AudioFeedPlayerFragment player = open(TestSupport.startApp(), "Podcasts");
        startDownload(player);
        // The button comes back when the download ends, selected to mark the episode as
        // downloaded.
        TestSupport.waitFor(() -> player._downloadButtonV5.getVisibility() == View.VISIBLE);
        assertTrue(player._downloadButtonV5.isSelected());
        assertEquals("100%", ((TextView)player._downloadProgressContainer.findViewById(R.id.audioFeedPlayerDownloadProgressLabel)).getText().toString());
        File file = new File(player._download.filePath);
        // The saved file must match the stub server's episode3.wav byte for byte, the selected
        // episode.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/podcasts/episode3.wav")), Files.readAllBytes(file.toPath()));

        // Registering the file path as playable media lets the play button use the local copy.
        media(file.getPath());
        player._playButton.performClick();
        waitForPlaying(player);
        // The service plays from the file, while the stream URL still reports the episode's link.
        assertEquals(file.getPath(), player.audioManager._service._source);
        assertEquals(EPISODE + "3.wav", player.audioManager.getStreamUrl());
    }

    /**
     * The service's worker is held busy until the cancel, so that the episode is still downloading.
     */
    @Test
    public void canceledDownloadLeavesNoFileNorRecord() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        AudioFeedPlayerFragment downloading = open(activity, "Podcasts");
        CountDownLatch busy = new CountDownLatch(1);
        // Queued before the download, this task holds the worker until the latch opens, so the
        // download cannot run yet.
        downloading._downloadService._executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        });
        startDownload(downloading);
        // Left and opened again, the podcast still shows the episode downloading.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Reopening the podcast makes a new player fragment, so later checks use it rather than
        // the first one.
        AudioFeedPlayerFragment player = open(activity, "Podcasts");
        // Waits until the new fragment has its download service before reading the download state.
        TestSupport.waitFor(() -> player._downloadService != null);
        assertEquals(View.VISIBLE, player._downloadProgressContainer.getVisibility());
        File file = new File(player._download.filePath);
        // Tapping the ring asks whether to cancel, and the positive answer cancels.
        player._downloadProgressContainer.performClick();
        TestSupport.idle();
        answer(player, DialogInterface.BUTTON_POSITIVE);
        assertNull(player._download);
        assertEquals(View.INVISIBLE, player._downloadProgressContainer.getVisibility());

        // Only now does the worker run the download, which must see the cancel and remove both its
        // partial file and its record.
        busy.countDown();
        TestSupport.waitFor(() -> player._downloadService.getActiveDownloads().isEmpty());
        assertNull(player._downloadManager.getDownload(player._item));
        assertFalse(file.exists());
        assertFalse(player._downloadButtonV5.isSelected());
    }

    @Test
    public void downloadDeletedElsewherePlaysFromTheStation() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        AudioFeedPlayerFragment player = open(activity, "Podcasts");
        startDownload(player);
        TestSupport.waitFor(() -> player._downloadButtonV5.isSelected());
        File file = new File(player._download.filePath);
        // Deletes through the shared DownloadManager rather than the player, yet the player must
        // still drop its downloaded state.
        DownloadManager.getInstance(activity).deleteDownload(player._download.fileName);
        TestSupport.idle();
        assertFalse(player._downloadButtonV5.isSelected());
        assertFalse(file.exists());

        // With the file gone, playing row 0 must stream episode3.wav from the stub.
        media(EPISODE + "3.wav");
        episodes(activity).performItemClick(null, 0, 0);
        waitForPlaying(player);
        assertEquals(EPISODE + "3.wav", player.audioManager._service._source);
    }

    @Test
    public void prerollPlaysBeforeTheEpisode() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        // A three-second ad, so it ends within the 3.5-second idle below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AD), new ShadowMediaPlayer.MediaInfo(3000, 0));
        media(EPISODE + "2.wav");
        AudioFeedPlayerFragment player = open(activity, "Morning Show");
        episodes(activity).performItemClick(null, 1, 1);
        TestSupport.idle();
        // Right after the tap only the ad player runs, and no episode stream is set.
        assertTrue(player.instreamaticUtil._service._player.isPlaying());
        assertNull(player.audioManager.getStreamUrl());

        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        waitForPlaying(player);
        assertEquals(EPISODE + "2.wav", player.audioManager.getStreamUrl());
        // Once the ad ends, its player is released to null and the tapped episode plays.
        assertNull(player.instreamaticUtil._service._player);
    }

    @Test
    public void adWhileAnEpisodePlaysIsFollowedByTheTappedEpisode() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AD), new ShadowMediaPlayer.MediaInfo(3000, 0));
        media(EPISODE + "2.wav", EPISODE + "3.wav");
        AudioFeedPlayerFragment player = open(activity, "Morning Show");
        // Each tap plays an ad first: the episode is not playing right after the tap, and it plays
        // once the 3.5 seconds pass; the last tap, row 1, is episode2.wav.
        for (int i = 0; i < 2; i++) {
            episodes(activity).performItemClick(null, i, i);
            TestSupport.idle();
            assertFalse(player.audioManager.isPlaying());
            ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
            waitForPlaying(player);
        }
        assertEquals(EPISODE + "2.wav", player.audioManager.getStreamUrl());
    }

    @Test
    public void anEpisodeTappedWhileAnotherPlaysPlaysAtOnceWhenNoAdIsDue() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AD), new ShadowMediaPlayer.MediaInfo(3000, 0));
        media(EPISODE + "2.wav", EPISODE + "3.wav");
        // The Morning Show with an ad at most once an hour.
        JSONObject json = new JSONObject(VideoTest.feature("Morning Show")._json.toString());
        // The first tap gets the ad; the second, made within the hour, gets none, so its episode
        // plays without idling.
        json.getJSONObject("instreamatic").put("limit", 60);
        activity.showFeatureContentFragment(null, Feature.DetailDisplayType.PUSH, new AudioRssFeed(json).fragmentForContainer(activity, false));
        TestSupport.waitFor(() -> player(activity) != null && player(activity).audioManager.connected);
        AudioFeedPlayerFragment player = player(activity);
        episodes(activity).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        waitForPlaying(player);
        episodes(activity).performItemClick(null, 1, 1);
        waitForPlaying(player);
        assertEquals(EPISODE + "2.wav", player.audioManager.getStreamUrl());
    }

    @Test
    public void episodePlaysWhenNoAdCanBeHad() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        // Loading the ad fails with an IOException, as if no ad could be had.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AD), new IOException("no ad"));
        media(EPISODE + "2.wav");
        AudioFeedPlayerFragment player = open(activity, "Morning Show");
        // Selects row 1, then the play button starts it.
        player.selectItem(1, false);
        player._playButton.performClick();
        waitForPlaying(player);
        // instreamaticLastPlayed is still set above zero after the failed ad, and the episode
        // plays anyway.
        assertTrue(player.instreamaticLastPlayed > 0);
        assertEquals(EPISODE + "2.wav", player.audioManager.getStreamUrl());
    }
}
