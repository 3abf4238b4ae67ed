/*
 * Robolectric tests of the app's start: the home menu's list and tile views, the splash ad shown
 * at launch and how its links are opened, a bottom-nav container built from JSON, and an external
 * web link. Most tests start through TestSupport.startApp and inspect the content fragment. The
 * splash tests instead start StationServer and build MainCommonActivity themselves, so the splash
 * is still showing when their checks begin. Activities the app starts are read back from
 * Robolectric's shadow of the activity rather than launched.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jacobsmedia.activity.VideoPlayerActivity;
import com.quavaren.stubs.StationServer;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.feature.Feature;
import com.sagacom.themountain1059.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeAndSplashTest {

    @Test
    public void startShowsHomeListAndTogglesToTiles() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        ButtonContainerFragment home = (ButtonContainerFragment)TestSupport.content(activity);
        assertNotNull(home);
        ListView list = home._listView;
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.INVISIBLE, home._gridView.getVisibility());
        // Row 0 is built without a recycled view to read the label shown for the first home
        // feature.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Coming Soon", ((TextView)row.findViewById(R.id.buttonItemText)).getText().toString());

        // The tile button switches the home menu to its grid and stays selected while the tiles
        // show.
        home._tileButton.performClick();
        TestSupport.idle();
        assertTrue(home._tileButton.isSelected());
        assertEquals(View.VISIBLE, home._gridView.getVisibility());
    }

    @Test
    public void tappingSplashImageOpensItsLinkThenCompletes() throws Exception {
        // The station stub serves the configuration, so launching the activity shows the splash
        // fragment tagged splash.
        StationServer.start();
        MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        TestSupport.idle();
        PrerollDialogFragment splash = (PrerollDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("splash");
        // The splash manager is active while the splash shows and turns inactive once it
        // completes.
        assertTrue(activity._splashAdManager.getActive());
        splash.requireView().findViewById(R.id.prerollImage).performClick();

        // Tapping the image opens its link as a plain view intent, and the splash then completes,
        // leaving the home menu as content.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost:8089/index.html", opened.getDataString());
        TestSupport.idle();
        assertTrue(TestSupport.content(activity) instanceof ButtonContainerFragment);
        assertTrue(!activity._splashAdManager.getActive());
    }

    @Test
    public void openLinkSendsEachKindOfLinkToItsHandler() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        // These mappings let openLink tell video and audio links apart by their file extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        SplashAdManager manager = activity._splashAdManager;

        // A mailto link becomes a send intent, with the address in EXTRA_EMAIL and the subject
        // from the query in EXTRA_SUBJECT.
        manager.openLink("mailto:studio@localhost?subject=Hi");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("studio@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A tel link opens the dialer rather than calling.
        manager.openLink("tel:5550983");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // A link with a video extension opens the app's own VideoPlayerActivity with the link as
        // its data.
        manager.openLink("http://localhost:8089/video/clip1.mp4");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://localhost:8089/video/clip1.mp4", video.getDataString());

        // An audio link carries the MIME type mapped from its extension.
        manager.openLink("http://localhost:8089/audio/stream.mp3");
        assertEquals("audio/mpeg", shadowOf(activity).getNextStartedActivity().getType());

        // Any other link is a plain view intent with no type, left to whatever handles the link.
        manager.openLink("http://localhost:8089/index.html");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertNull(web.getType());
    }

    @Test
    public void videoSplashOpensItsLinkOnlyWhenTapped() throws Exception {
        // Each pass launches a fresh activity; a RESULT_FIRST_USER from the video player must open
        // the webLink, and a RESULT_CANCELED must not.
        for (int resultCode : new int[] {Activity.RESULT_FIRST_USER, Activity.RESULT_CANCELED}) {
            StationServer.start();
            MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
            TestSupport.idle();
            // The launch splash is closed first, so the video splash starts from an idle manager.
            activity.getSupportFragmentManager().findFragmentByTag("splash").requireView().findViewById(R.id.prerollClose).performClick();
            TestSupport.idle();
            activity.showSplashAd(new AppConfig.SplashAd(new JSONObject()
                    .put("type", "video").put("url", "http://localhost:8089/video/clip1.mp4").put("webLink", "tel:5550983")));
            Intent splash = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(VideoPlayerActivity.class.getName(), splash.getComponent().getClassName());
            boolean[] completed = new boolean[1];
            // The runnable is added after the splash starts, to check that the manager still runs
            // its completion callbacks when the result comes back.
            activity._splashAdManager.getOnCompleteRunnables().add(() -> completed[0] = true);

            // Hands the player's result back to the activity; either code completes the splash,
            // but only RESULT_FIRST_USER dials the tel webLink.
            shadowOf(activity).receiveResult(splash, resultCode, null);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(resultCode == Activity.RESULT_FIRST_USER, opened != null && Intent.ACTION_DIAL.equals(opened.getAction()));
            assertTrue(completed[0]);
            assertFalse(activity._splashAdManager.getActive());
        }
    }

    @Test
    public void bottomNavShowsTheFirstTilesInOneRowAndEmptyFeaturesStay() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        JSONArray features = new JSONArray();
        for (int i = 0; i < 5; i++) {
            features.put(new JSONObject().put("type", "Empty").put("name", "Tab " + i));
        }
        // A BOTTOM_NAV container of five Empty features with three tiles across and no tile
        // images.
        Feature bottomNav = Feature.fromJson(new JSONObject().put("type", "ButtonContainer").put("name", "Tabs")
                .put("displayType", "BOTTOM_NAV").put("tileViewNumberAcross", 3)
                .put("colors", new JSONObject().put("foreground", "#000000").put("background", "#FFFFFF"))
                .put("tileView", new JSONObject().put("hasImage", false)).put("features", features));
        activity.showFeatureContentFragment(null, Feature.DetailDisplayType.PUSH, bottomNav.fragmentForContainer(activity, false));
        TestSupport.idle();
        ButtonContainerFragment tabs = (ButtonContainerFragment)TestSupport.content(activity);

        // Only the first three features, one row of tileViewNumberAcross, get tiles, and the title
        // and list toggle are hidden.
        assertEquals(3, tabs._gridView.getAdapter().getItemCount());
        assertEquals(View.GONE, tabs._titleContainer.getVisibility());
        assertEquals(View.GONE, tabs._listButton.getVisibility());
        assertTrue(tabs.singleRow);
        // Clicking a feature of type Empty, even one with no tile, opens nothing, so the tabs
        // fragment stays as content.
        tabs.onItemClick(tabs._contents.get(4));
        TestSupport.idle();
        assertEquals(tabs, TestSupport.content(activity));
    }

    @Test
    public void anExternalWebLinkOpensOutsideTheAppOrTellsThatNoneCan() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        ButtonContainerFragment home = (ButtonContainerFragment)TestSupport.content(activity);
        Feature link = Feature.fromJson(new JSONObject().put("type", "WebLink").put("name", "Site")
                .put("detailDisplayType", "EXTERNAL").put("url", "http://localhost:8089/index.html"));
        // An EXTERNAL web link leaves the app by a view intent and keeps the home menu as content.
        home.onItemClick(link);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://localhost:8089/index.html", browse.getDataString());
        assertEquals(home, TestSupport.content(activity));

        // With activity checking on, Robolectric finds no activity for the intent and
        // startActivity fails, so the app shows its alert instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        home.onItemClick(link);
        TestSupport.idle();
        assertTrue(((DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("alert")).getDialog().isShowing());
    }
}
