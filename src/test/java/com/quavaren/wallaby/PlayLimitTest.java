/*
 * Robolectric tests of the limit on podcast plays without sign-in, using the podcast helpers of
 * PodcastPlayerTest. promptPastTheLimit plays episodes until the registration client's _playLimit
 * is reached, then taps the third row. That tap must raise the prompt tagged alert on the player
 * while the last allowed episode keeps playing. One test takes the sign-in answer, which resets
 * the play count so play continues; the other takes the skip answer, which keeps the count and the
 * prompt.
 */
package com.quavaren.wallaby;

import static com.quavaren.wallaby.PodcastPlayerTest.EPISODE;
import static com.quavaren.wallaby.PodcastPlayerTest.episodes;
import static com.quavaren.wallaby.PodcastPlayerTest.media;
import static com.quavaren.wallaby.PodcastPlayerTest.open;
import static com.quavaren.wallaby.PodcastPlayerTest.waitForPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.registration.SignInDialogFragment;
import com.quavaren.registration.SignInTest;
import com.quavaren.stubs.AccountServer;
import com.sagacom.themountain1059.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayLimitTest {

    /**
     * Plays episodes up to the limit, then taps the third: gives the prompt that holds it back.
     */
    static AlertDialog promptPastTheLimit(MainCommonActivity activity, AudioFeedPlayerFragment player) throws Exception {
        ListView episodes = episodes(activity);
        // Alternating rows 1 and 0 makes each tap start a different episode, while row 2 is kept
        // for the tap past the limit.
        for (int i = 1; i <= activity.getRegistrationClient()._playLimit; i++) {
            episodes.performItemClick(null, i % 2, i % 2);
            waitForPlaying(player);
        }
        return prompt(activity, player);
    }

    /**
     * Taps the third episode: gives the prompt, while the episode before plays on.
     */
    static AlertDialog prompt(MainCommonActivity activity, AudioFeedPlayerFragment player) {
        episodes(activity).performItemClick(null, 2, 2);
        TestSupport.idle();
        // The prompt is a child fragment of the player, not of the activity.
        AlertDialog prompt = (AlertDialog)((AlertDialogFragment)player.getChildFragmentManager().findFragmentByTag("alert")).requireDialog();
        assertEquals(activity.getString(R.string.play_limit_message), ((TextView)prompt.findViewById(android.R.id.message)).getText().toString());
        // episode3.wav is the file of row 0, so the stream still being it shows that the tap on
        // row 2 did not replace what was playing.
        assertEquals(EPISODE + "3.wav", player.audioManager.getStreamUrl());
        return prompt;
    }

    @Test
    public void pastTheLimitThePromptSignsInAndTheEpisodePlays() throws Exception {
        AccountServer.start();
        // Registers an account with the account stub so the sign-in below succeeds.
        AccountServer.register("paula@example.com", "secret", "Paula", "Player");
        MainCommonActivity activity = TestSupport.startApp();
        media(EPISODE + "1.wav", EPISODE + "2.wav", EPISODE + "3.wav");
        AudioFeedPlayerFragment player = open(activity, "Podcasts");

        // The positive answer opens the sign-in dialog.
        promptPastTheLimit(activity, player).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        SignInTest.fillSignIn(activity, "paula@example.com", "secret", R.id.signInLogIn);
        // The sign-in dialog closes only after the account stub accepts the login.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SignInDialogFragment.TAG) == null);
        // Signing in resets the stored plays count to zero; the default of -1 would mean the value
        // is missing.
        assertEquals(0, activity.getRegistrationClient()._preferences.getInt("plays", -1));
        // Row 1 is episode2.wav, which now plays without a prompt.
        episodes(activity).performItemClick(null, 1, 1);
        waitForPlaying(player);
        assertEquals(EPISODE + "2.wav", player.audioManager.getStreamUrl());
    }

    @Test
    public void skipSelectsTheEpisodeHeldBackAndTheOneBeforePlaysOn() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        media(EPISODE + "1.wav", EPISODE + "2.wav", EPISODE + "3.wav");
        AudioFeedPlayerFragment player = open(activity, "Podcasts");
        int limit = activity.getRegistrationClient()._playLimit;

        promptPastTheLimit(activity, player).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        // Skip selects row 2 in the list, yet the title still shows episode 1's and the stream
        // stays on episode3.wav.
        assertEquals(2, episodes(activity).getCheckedItemPosition());
        assertEquals("Episode 1: Welcome", player._title.getText().toString());
        assertEquals(EPISODE + "3.wav", player.audioManager.getStreamUrl());
        // Skipping leaves the plays count at the limit, so the next tap on that row is held back
        // again.
        assertEquals(limit, activity.getRegistrationClient()._preferences.getInt("plays", -1));

        // A second tap on the episode held back asks again.
        assertTrue(prompt(activity, player).isShowing());
    }
}
