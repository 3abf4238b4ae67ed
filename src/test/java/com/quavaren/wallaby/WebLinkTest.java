/*
 * Exercises WebLinkFragment, which shows a page in a WebView inside MainCommonActivity and decides
 * which links leave that page. The helper show() pushes a fragment as the main content, follow()
 * asks the fragment's WebViewClient whether it takes over a URL, and load() plays a page load
 * through that client. The tests then check the intents the activity started, the result it
 * finishes with, the web view's shadow and the PlaybackService state that page commands change.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jacobsmedia.activity.VideoPlayerActivity;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.util.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WebLinkTest {

    /**
     * Used as both the URL and the title in play, and registered with ShadowMediaPlayer in the
     * last test so playback can start.
     */
    static final String STREAM = "http://localhost:8089/audio/stream.mp3";

    static WebLinkFragment show(MainCommonActivity activity, WebLinkFragment page) {
        // Pushes the page through the activity's own feature navigation, then idles so the
        // transaction commits and the fragment's view exists.
        activity.showFeatureContentFragment(null, Feature.DetailDisplayType.PUSH, page);
        TestSupport.idle();
        return page;
    }

    static boolean follow(WebLinkFragment page, String url) {
        WebView web = page.binding.webLinkWebView;
        // True means the fragment handled the URL itself, by starting an intent or finishing;
        // false leaves the load to the web view.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /**
     * The page at the URL loads, as the WebView tells its client.
     */
    static void load(WebLinkFragment page, String url) {
        WebView web = page.binding.webLinkWebView;
        web.loadUrl(url);
        // The shadow web view does not call its client on loadUrl, so the started and finished
        // callbacks are made here in the same order a real load makes them.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void stationWebsiteOpensFromHomeInTheBrowserWithItsBar() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        WebLinkFragment page = (WebLinkFragment)ScheduleTest.open(activity, "Station Website");
        ShadowWebView web = shadowOf(page.binding.webLinkWebView);
        assertEquals("http://localhost:8089/index.html", web.getLastLoadedUrl());
        // The navigation bar's background must be exactly this color.
        assertEquals(0xFF1A237E, ((ColorDrawable)page.binding.webLinkNavigationBackground.getBackground()).getColor());
        page.binding.webLinkShareButton.performClick();
        // The share button starts a chooser whose wrapped intent carries the page URL as its text.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://localhost:8089/index.html", shared.getStringExtra(Intent.EXTRA_TEXT));

        // With going back allowed and a load finished, the back button is enabled and forward
        // stays disabled; a tap calls goBack once.
        web.setCanGoBack(true);
        load(page, "http://localhost:8089/index.html?page=2");
        assertTrue(page.binding.webLinkBackButton.isEnabled());
        assertFalse(page.binding.webLinkForwardButton.isEnabled());
        page.binding.webLinkBackButton.performClick();
        assertEquals(1, web.getGoBackInvocations());

        // A page that finishes once another screen has taken this one's place changes nothing.
        WebView view = page.binding.webLinkWebView;
        // Pushing another page destroys this one's view, so binding becomes null; the late
        // onPageFinished after it passes as long as it returns without throwing.
        show(activity, WebLinkFragment.newInstance(0, 0, "http://localhost:8089/index.html?page=3"));
        assertNull(page.binding);
        web.getWebViewClient().onPageFinished(view, "http://localhost:8089/index.html?page=2");
    }

    @Test
    public void mailTelIntentVideoAndAudioLinksLeaveThePage() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        WebLinkFragment page = show(activity, WebLinkFragment.newInstance(0, 0, "http://localhost:8089/index.html"));
        // Android's table of file types, which the host holds.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");

        // The mailto link becomes a send intent whose recipient, cc and subject come from the
        // address and its query parameters.
        assertTrue(follow(page, "mailto:studio@localhost?subject=Hello&cc=news@localhost&body=Hi"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"studio@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"news@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(follow(page, "tel:5550105"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        String app = "intent://scan/#Intent;scheme=zxing;package=org.example.scanner;component=org.example.scanner/.Scan;"
                + "S.browser_fallback_url=http%3A%2F%2Flocalhost%3A8089%2Fscan.html;end";
        // An intent: link is started as a browsable intent with its explicit component removed.
        assertTrue(follow(page, app));
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertTrue(scan.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(null, scan.getComponent());

        // An mp4 link opens VideoPlayerActivity with the URL as its data, an mp3 link starts an
        // intent typed audio/mpeg, and a plain html link returns false so the web view loads it.
        assertTrue(follow(page, "http://localhost:8089/video/clip.mp4"));
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, VideoPlayerActivity.class), video.getComponent());
        assertEquals("http://localhost:8089/video/clip.mp4", video.getDataString());

        assertTrue(follow(page, "http://localhost:8089/audio/show.mp3"));
        assertEquals("audio/mpeg", shadowOf(activity).getNextStartedActivity().getType());
        assertFalse(follow(page, "http://localhost:8089/news.html"));

        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // intent link falls back to its decoded browser_fallback_url.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(follow(page, app));
        assertEquals("http://localhost:8089/scan.html", shadowOf(page.binding.webLinkWebView).getLastLoadedUrl());
        // A fallback that is no web address is not loaded.
        assertTrue(follow(page, app.replace("http%3A%2F%2Flocalhost%3A8089", "file%3A%2F%2F%2Fsdcard")));
        assertEquals("http://localhost:8089/scan.html", shadowOf(page.binding.webLinkWebView).getLastLoadedUrl());
    }

    @Test
    public void aCaptureUrlEndsTheActivityWithTheUrlAsItsResult() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        WebLinkFragment page = new WebLinkFragment();
        // The fourth argument is the URL prefix that ends the flow and the fifth is the extra name
        // its result is stored under.
        page.setArguments(WebLinkFragment.createArguments(0, 0, "http://localhost:8089/index.html",
                "http://localhost:8089/done", "token"));
        show(activity, page);

        assertFalse(follow(page, "http://localhost:8089/index.html?step=2"));
        assertFalse(activity.isFinishing());
        // Only a URL starting with the capture prefix finishes the activity, with RESULT_OK and
        // the full URL under the token extra.
        assertTrue(follow(page, "http://localhost:8089/done?token=abc"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("http://localhost:8089/done?token=abc", shadowOf(activity).getResultIntent().getStringExtra("token"));
    }

    @Test
    public void pageCommandsPauseTheStreamAndResumeIt() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        WebLinkFragment page = (WebLinkFragment)ScheduleTest.open(activity, "Station Website");
        // A 600 s stream with no preparation delay, so play reaches STATE_PLAYING as soon as the
        // looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600000, 0));
        PlaybackService service = page.audioManager._service;
        service.play(STREAM, STREAM);
        TestSupport.waitFor(() -> service._state == PlaybackStateCompat.STATE_PLAYING);

        // Commands come from the URL fragment of a finished load: pause_stream pauses the playback
        // service and resume_stream starts it again.
        load(page, "http://localhost:8089/index.html#native_command=pause_stream");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, service._state);
        load(page, "http://localhost:8089/index.html#native_command=resume_stream");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service._state);

        // A pause asked for while the playback service is away waits for it to come back.
        page.audioManager.onServiceDisconnected(null);
        load(page, "http://localhost:8089/index.html#native_command=pause_stream");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service._state);
        // Reconnecting with the service's binder delivers the held pause, and the fragment records
        // that the stream had been playing.
        page.audioManager.onServiceConnected(null, service.onBind(null));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, service._state);
        assertTrue(page._wasPlaying);
    }
}
