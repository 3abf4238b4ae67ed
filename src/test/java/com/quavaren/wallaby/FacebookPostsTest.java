/*
 * Robolectric tests of the Facebook posts feature, run against the GraphServer stub that setUp
 * starts before each test. The open helper sets a login token or none, taps the home row whose
 * feature is a FacebookPosts, and waits until the post list has rows. The other helpers read a
 * row's text fields and reach the dialogs that the list fragment shows as child fragments under
 * the tags list, input and alert. The tests check the order and limit of posts, the relative time
 * labels, posting to a chosen page, and the login round trip when the token lacks publish
 * permission.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginResult;
import com.quavaren.stubs.GraphServer;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.sagacom.themountain1059.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FacebookPostsTest {

    /**
     * The permission set that lets a token post; tests pass it to open, or pass null to run with
     * no login at all.
     */
    private static final Set<String> PUBLISH = Collections.singleton("publish_actions");

    /**
     * The activity started by the last call to open; the tests read the full-screen post and the
     * started login activity from it.
     */
    private MainCommonActivity _activity;

    @Before
    public void setUp() throws Exception {
        // Started before each test so every open loads posts from the stub; the posting and login
        // tests read its received list and batches count.
        GraphServer.start();
    }

    /** The user's token as the Facebook login gives it, or null for none. */
    private static AccessToken token(Set<String> permissions) {
        // The token expires an hour after it is made, so it stays valid for the whole test; a null
        // permission set gives no token, as if the user never logged in.
        return permissions == null ? null : new AccessToken("user-token", "983000000000001", "42", permissions, null, null,
                AccessTokenSource.NONE, new Date(System.currentTimeMillis() + 3600000), new Date(), null);
    }

    /** Starts the app with the given login and taps Facebook on the home menu. */
    private FacebookPostListFragment open(Set<String> permissions) throws Exception {
        _activity = TestSupport.startApp();
        // Set before the Facebook row is tapped, so the login state is in place when the post list
        // opens.
        AccessToken.setCurrentAccessToken(token(permissions));
        ButtonContainerFragment home = (ButtonContainerFragment)TestSupport.content(_activity);
        // Finds the home row by the type of its feature rather than a fixed position; get throws
        // NoSuchElementException if no FacebookPosts feature is on the home list.
        int row = home._contents.indexOf(home._contents.stream().filter(f -> f instanceof FacebookPosts).findFirst().get());
        home._listView.performItemClick(null, row, row);
        TestSupport.idle();
        FacebookPostListFragment fragment = (FacebookPostListFragment)TestSupport.content(_activity);
        // Posts arrive from the stub after the list opens, so the wait ends only once the adapter
        // holds at least one row.
        TestSupport.waitFor(() -> fragment.getListAdapter().getCount() > 0);
        return fragment;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden field reads as null, which lets tests assert that a count is not shown at all.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private View row(FacebookPostListFragment fragment, int position) {
        // Passing no recycled view makes the adapter build a fresh row, so its text reflects the
        // adapter's current data.
        return fragment.getListAdapter().getView(position, null, fragment.getListView());
    }

    private DialogFragment dialog(FacebookPostListFragment fragment, String tag) {
        // Dialogs are shown through fragment transactions, so the main looper is idled before the
        // tag is looked up; a null result means no such dialog is showing.
        TestSupport.idle();
        return (DialogFragment)fragment.getChildFragmentManager().findFragmentByTag(tag);
    }

    private void choose(FacebookPostListFragment fragment, int which) {
        // The handle chooser is the dialog tagged list; clicking position which picks that handle
        // as a user tap would.
        ListView choices = ((AlertDialog)dialog(fragment, "list").requireDialog()).getListView();
        choices.performItemClick(null, which, which);
    }

    private String alertMessage(FacebookPostListFragment fragment) {
        AlertDialog alert = (AlertDialog)dialog(fragment, "alert").requireDialog();
        return ((TextView)alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void facebookFromHomeShowsPostsNewestFirstAndOpensOne() throws Exception {
        // Reading posts needs no user token, so the list opens with no login.
        FacebookPostListFragment fragment = open(null);

        View first = row(fragment, 0);
        assertEquals("Cedar FM 98.3", text(first, R.id.facebookPostUserName));
        assertEquals("Win tickets to the summer concert: call in after the next song!", text(first, R.id.facebookPostStory));
        assertEquals("42 likes", text(first, R.id.facebookPostLikes));
        assertEquals("7 comments", text(first, R.id.facebookPostComments));
        assertEquals("Cedar Events", text(row(fragment, 1), R.id.facebookPostUserName));

        // Tapping row 1 opens the second-newest post, from the other page, as the new content
        // fragment.
        fragment.getListView().performItemClick(null, 1, 1);
        TestSupport.idle();
        FacebookPostFragment post = (FacebookPostFragment)TestSupport.content(_activity);
        assertEquals("Street fair this Saturday on Main.", text(post.requireView(), R.id.facebookPostStory));
        assertEquals("5 likes", text(post.requireView(), R.id.facebookPostLikes));
    }

    @Test
    public void postsTheTypedMessageToTheChosenHandle() throws Exception {
        FacebookPostListFragment fragment = open(PUBLISH);
        fragment.requireView().findViewById(R.id.facebookPostsButton).performClick();
        // Position 0 is the page that accepts posts, so the message box follows.
        choose(fragment, 0);

        // The input dialog shows only after a handle is chosen; the typed text is sent when its
        // positive button is pressed.
        DialogFragment input = dialog(fragment, "input");
        ((EditText)input.requireDialog().findViewById(android.R.id.edit)).setText("Play more Heart!");
        ((AlertDialog)input.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The alert appears only after the stub answers, so the test waits for it before checking
        // what the stub received.
        TestSupport.waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag("alert") != null);
        // The stub records the post as the chosen page's handle, a colon and the message.
        assertEquals(Collections.singletonList("cedarfm983: Play more Heart!"), GraphServer.received);
        assertEquals("Your post was sent.", alertMessage(fragment));
    }

    @Test
    public void limitKeepsTheNewestPostsOfAllHandlesAndZeroCountsHide() throws Exception {
        FacebookPostListFragment fragment = open(null);

        // 5 posts on the two pages, limit 4: the oldest (of Cedar Events) is left out.
        ListAdapter adapter = fragment.getListAdapter();
        // Four rows out of five posts shows that the limit cuts the oldest post across both pages,
        // not per page.
        assertEquals(4, adapter.getCount());
        assertEquals("New music Friday playlist is up.", text(row(fragment, 3), R.id.facebookPostStory));
        // A count of one takes the singular word, and a zero comment count hides its field, so
        // text gives null.
        assertEquals("1 like", text(row(fragment, 2), R.id.facebookPostLikes));
        assertNull(text(row(fragment, 2), R.id.facebookPostComments));
        assertEquals("1 comment", text(row(fragment, 3), R.id.facebookPostComments));
    }

    @Test
    public void chooserShowsHandleNamesAndAHandleTakingNoPostsSaysSo() throws Exception {
        FacebookPostListFragment fragment = open(PUBLISH);
        fragment.requireView().findViewById(R.id.facebookPostsButton).performClick();

        ListView choices = ((AlertDialog)dialog(fragment, "list").requireDialog()).getListView();
        assertEquals("Cedar FM 98.3", choices.getAdapter().getItem(0));
        assertEquals("Cedar Events", choices.getAdapter().getItem(1));

        choose(fragment, 1);
        assertEquals("Cedar Events does not allow posts.", alertMessage(fragment));
        assertNull(fragment.getChildFragmentManager().findFragmentByTag("input"));
    }

    @Test
    public void timeAgoShowsSecondsMinutesHoursThenTheDate() throws Exception {
        FacebookPostListFragment fragment = open(null);
        // The adapter is emptied and refilled with posts whose only field is created_time, so the
        // date label is tested alone.
        FacebookPostListFragment.FacebookPostAdapter adapter = (FacebookPostListFragment.FacebookPostAdapter)fragment.getListAdapter();
        SimpleDateFormat graphTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        long now = System.currentTimeMillis();
        adapter.clear();
        // Ages of 45 s, 90 s, 5 hours and 400 days; 90 s shows 1m, so minutes are rounded down,
        // and 400 days is past the hours range so the date is shown.
        for (long ago : new long[] {45000, 90000, 5 * 3600000, 400L * 24 * 3600000}) {
            adapter.add(new FacebookPost(new JSONObject().put("created_time", graphTime.format(new Date(now - ago)))));
        }

        // Graph times have whole seconds, and the clock runs on while the rows are made.
        assertTrue(text(row(fragment, 0), R.id.facebookPostDate).matches("4[5-9]s"));
        assertEquals("1m", text(row(fragment, 1), R.id.facebookPostDate));
        assertEquals("5h", text(row(fragment, 2), R.id.facebookPostDate));
        // The date label uses the device locale, so the expected text is formatted with the same
        // pattern and locale instead of being written out.
        assertEquals(new SimpleDateFormat("d MMM yy", Locale.getDefault()).format(new Date(now - 400L * 24 * 3600000)),
                text(row(fragment, 3), R.id.facebookPostDate));
    }

    @Test
    public void postWithoutPublishPermissionLogsInThenReloadsAndAsksForTheHandle() throws Exception {
        FacebookPostListFragment fragment = open(null);
        // Opening the list costs one batch request to the stub.
        assertEquals(1, GraphServer.batches);
        fragment.requireView().findViewById(R.id.facebookPostsButton).performClick();
        TestSupport.idle();
        // Without publish permission the post button starts the SDK's FacebookActivity for login
        // instead of showing the chooser.
        assertEquals(FacebookActivity.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(dialog(fragment, "list"));

        // The login service grants the publish permission.
        AccessToken.setCurrentAccessToken(token(PUBLISH));
        // Robolectric does not run the login activity, so its result is handed straight to the
        // fragment's login callback.
        fragment.onSuccess(new LoginResult(token(PUBLISH), PUBLISH, Collections.emptySet()));
        TestSupport.waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag("list") != null);
        // The successful login reloads the posts with a second batch before the chooser shows.
        assertEquals(2, GraphServer.batches);
    }
}
