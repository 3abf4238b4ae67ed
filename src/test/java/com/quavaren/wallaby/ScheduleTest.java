/*
 * Tests the schedule screen, a TimeFeedListFragment over the configured TimeFeed, loaded from the
 * local StationServer stub through Volley. Tests either open the screen from the home menu with
 * open, or copy the configured feed's JSON, change it and push the new feature's fragment. Because
 * requests finish off the main thread, tests wait on the adapter count with loaded or on the
 * request being cleared with failed. The fixture has nine rows: day headers at positions 0 and 6,
 * five shows under the first and two under the second. Rows are rendered straight from the adapter
 * with row, and checks read started intents, child dialogs and the fragment's request, tab and
 * refresh fields.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.Request;
import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.stubs.StationServer;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.ButtonContainer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TimeFeed;
import com.sagacom.themountain1059.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Taps the home menu's row of that name.
     */
    static Fragment open(MainCommonActivity activity, String name) {
        ButtonContainerFragment home = (ButtonContainerFragment)TestSupport.content(activity);
        int position = 0;
        // Walks the home list until a name matches; a name that is absent runs the index past the
        // end of the list.
        while (!home._contents.get(position)._name.equals(name)) {
            position++;
        }
        // A null view is passed to the click, so the home list's handler works from the position
        // alone.
        home._listView.performItemClick(null, position, position);
        TestSupport.idle();
        return TestSupport.content(activity);
    }

    static TimeFeed feature(MainCommonActivity activity) {
        // Returns the first TimeFeed among the home container's features, or null if there is
        // none.
        for (Feature each : ((ButtonContainer)activity._appConfig._home)._features) {
            if (each instanceof TimeFeed) {
                return (TimeFeed)each;
            }
        }
        return null;
    }

    /**
     * Waits for the station's nine rows: seven shows under two day headers.
     */
    static TimeFeedListFragment loaded(TimeFeedListFragment schedule) throws InterruptedException {
        TestSupport.waitFor(() -> schedule._adapter.getCount() == 9);
        return schedule;
    }

    static void failed(TimeFeedListFragment schedule) throws InterruptedException {
        // A load is over once the fragment clears _feedRequest; after the server has been stopped,
        // that marks the failure.
        TestSupport.waitFor(() -> schedule._feedRequest == null);
    }

    static View row(TimeFeedListFragment schedule, int position) {
        // Renders a fresh row from the adapter instead of the one on screen, so it works whatever
        // the list has laid out.
        return schedule._adapter.getView(position, null, schedule.getListView());
    }

    static String text(View row, int id) {
        return ((TextView)row.findViewById(id)).getText().toString();
    }

    @Test
    public void scheduleListsTheStationsShowsAndOpensAShowsPage() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        TimeFeedListFragment schedule = loaded((TimeFeedListFragment)open(activity, "Schedule"));
        // Position 2 is the second show under today's header at position 0.
        View morning = row(schedule, 2);
        assertEquals("The Morning Show", text(morning, R.id.timeItemTitle));
        assertEquals("Dave and Lisa", text(morning, R.id.timeItemSubtitle));
        assertEquals("6:00 AM – 10:00 AM", text(morning, R.id.timeItemDate));

        // Share starts a chooser whose wrapped intent holds the show's title and link, joined by a
        // space.
        morning.findViewById(R.id.timeItemShareButton).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The Morning Show http://localhost:8089/index.html?show=morning", shared.getStringExtra(Intent.EXTRA_TEXT));

        // In the default display type, tapping a show pushes a web page for the show's link.
        schedule.getListView().performItemClick(morning, 2, 2);
        TestSupport.idle();
        WebView page = ((WebLinkFragment)TestSupport.content(activity)).binding.webLinkWebView;
        assertEquals("http://localhost:8089/index.html?show=morning", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void dayHeadersOpenEachDayAndTheListShowsTheShowOnAir() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        TimeFeedListFragment schedule = loaded((TimeFeedListFragment)open(activity, "Schedule"));
        TimeFeedListFragment.TimeFeedAdapter adapter = schedule._adapter;
        // Today's five shows follow header 0, tomorrow's two header 6.
        assertEquals("[0, 6]", adapter._headers.toString());
        // View type 1 is a day header and 0 is a show row.
        assertEquals(1, adapter.getItemViewType(6));
        assertEquals(0, adapter.getItemViewType(7));
        String today = ((TextView)row(schedule, 0)).getText().toString();
        // The first header begins with today's weekday name in the default locale.
        assertTrue(today, today.startsWith(new java.text.SimpleDateFormat("EEEE").format(new Date())));
        assertNotEquals(today, ((TextView)row(schedule, 6)).getText().toString());
        assertEquals("Overnight", text(row(schedule, 7), R.id.timeItemTitle));

        ListView list = schedule.getListView();
        // 10 ms on the main looper lets the list apply its selection, which must be a show row,
        // not a header, whose start is at or before now and whose stop is after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        TimeItem onAir = adapter.getItem(list.getSelectedItemPosition());
        Date now = new Date();
        assertFalse(adapter._headers.contains(list.getSelectedItemPosition()));
        assertTrue(!now.before(onAir._startTime) && now.before(onAir._stopTime));

        // Without a day tag there is no day to head the rows with.
        TimeFeed noDay = new TimeFeed(new JSONObject(feature(activity)._json.toString()).put("showDays", true).put("dayTag", null));
        activity.showFeatureContentFragment(null, Feature.DetailDisplayType.PUSH, noDay.fragmentForContainer(activity, false));
        TestSupport.idle();
        TimeFeedListFragment plain = (TimeFeedListFragment)TestSupport.content(activity);
        // The count is seven, the shows alone, with no header rows.
        TestSupport.waitFor(() -> plain._adapter.getCount() == 7);
        assertTrue(plain._adapter._headers.isEmpty());
    }

    @Test
    public void favouritesTabListsTheFavouritesAndDropsOneUnfavourited() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        TimeFeedListFragment schedule = loaded((TimeFeedListFragment)open(activity, "Schedule"));
        // Positions 1 and 3 are today's first and third shows, and 7 is tomorrow's first.
        for (int position : new int[] {1, 3, 7}) {
            View favourite = row(schedule, position).findViewById(R.id.timeItemFavoriteButton);
            favourite.performClick();
            assertTrue(favourite.isSelected());
        }

        // The tab changes while a refresh loads, and the favourites stay.
        schedule.onRefresh();
        // onRefresh starts a new request, and the tab is switched before that request completes.
        Request<?> refresh = schedule._feedRequest;
        schedule._favoritesButton.performClick();
        // The refresh is either cancelled or delivered; either way, the favourites view must
        // survive it.
        TestSupport.waitFor(() -> refresh.isCanceled() || refresh.hasHadResponseDelivered());
        TestSupport.idle();
        assertTrue(schedule._favoritesButton.isSelected());
        assertFalse(schedule._swipeRefreshLayout.isEnabled());
        // Five rows: today's header with two favourites, then tomorrow's header with one.
        assertEquals(5, schedule._adapter.getCount());
        View first = row(schedule, 1);
        assertEquals("Overnight", text(first, R.id.timeItemTitle));
        assertTrue(first.findViewById(R.id.timeItemFavoriteButton).isSelected());

        // Today's first show leaves; Middays and tomorrow's show stay under their own days.
        first.findViewById(R.id.timeItemFavoriteButton).performClick();
        assertEquals(4, schedule._adapter.getCount());
        assertEquals("[0, 2]", schedule._adapter._headers.toString());
        assertEquals("Middays", text(row(schedule, 1), R.id.timeItemTitle));
        // A header row returns the same item as the first show under it.
        assertEquals(schedule._adapter.getItem(2), schedule._adapter.getItem(3));
        // The first tap drops Middays, moving tomorrow's show up to row 1 under its own header;
        // the second drops that show too, and no rows are left, not even headers.
        row(schedule, 1).findViewById(R.id.timeItemFavoriteButton).performClick();
        row(schedule, 1).findViewById(R.id.timeItemFavoriteButton).performClick();
        assertEquals(0, schedule._adapter.getCount());
        // The app goes to the background and back after Volley has the response but before the
        // list has it.
        schedule._allButton.performClick();
        Request<?> load = schedule._feedRequest;
        // Volley marks the response delivered on its own thread, but the posted handoff waits on
        // the paused main looper, so real sleeps reach the moment between the two.
        while (!load.hasHadResponseDelivered()) {
            Thread.sleep(20);
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
        loaded(schedule);
        // Row 3 is Middays again, whose favourite was cleared above, so after the reload it stays
        // unselected.
        assertFalse(row(schedule, 3).findViewById(R.id.timeItemFavoriteButton).isSelected());
    }

    @Test
    public void aFailedLoadShowsTheCachedScheduleOrElseTheEmptyText() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        StationServer.stop();
        try {
            TimeFeedListFragment schedule = (TimeFeedListFragment)open(activity, "Schedule");
            // With the stub server down, the first load fails, leaving the adapter empty and the
            // empty text shown.
            failed(schedule);
            assertEquals(0, schedule._adapter.getCount());
            assertEquals(View.VISIBLE, schedule._emptyText.getVisibility());
            assertEquals("Nothing to show", schedule._emptyText.getText().toString());

            StationServer.start();
            schedule.onRefresh();
            loaded(schedule);

            StationServer.stop();
            schedule.onRefresh();
            failed(schedule);
            // A second failure keeps the nine rows from the last successful load and stops the
            // refresh indicator.
            assertEquals(9, schedule._adapter.getCount());
            assertFalse(schedule._swipeRefreshLayout.isRefreshing());
        } finally {
            // Restarted in finally, so that later tests find the server running even if an
            // assertion failed.
            StationServer.start();
        }
    }

    @Test
    public void anExternalFeatureOpensAShowInTheBrowserOrTellsThatNoneCan() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        // The copied feed's contentDisplayType is set to EXTERNAL, which makes show taps leave the
        // app instead of pushing a page.
        TimeFeed feature = new TimeFeed(new JSONObject(feature(activity)._json.toString()).put("contentDisplayType", "EXTERNAL"));
        activity.showFeatureContentFragment(null, Feature.DetailDisplayType.PUSH, feature.fragmentForContainer(activity, false));
        TestSupport.idle();
        TimeFeedListFragment schedule = loaded((TimeFeedListFragment)TestSupport.content(activity));
        ListView list = schedule.getListView();

        list.performItemClick(null, 1, 1);
        // The tap on position 1 starts no activity, unlike the tap on position 4 below.
        assertNull(shadowOf(activity).getNextStartedActivity());

        list.performItemClick(null, 4, 4);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://localhost:8089/index.html?show=afternoon", browse.getDataString());
        // The schedule stays the content fragment, so nothing was pushed.
        assertEquals(schedule, TestSupport.content(activity));

        // checkActivities(true) makes startActivity fail when no activity resolves the intent, so
        // the fragment shows its alert with the no-activity message.
        shadowOf(activity.getApplication()).checkActivities(true);
        list.performItemClick(null, 4, 4);
        TestSupport.idle();
        AlertDialogFragment alert = (AlertDialogFragment)schedule.getChildFragmentManager().findFragmentByTag("alert");
        assertTrue(alert.getDialog().isShowing());
        assertEquals(R.string.feature_feed_no_activity, alert.requireArguments().getInt("messageResId"));
    }

    @Test
    public void inAScrollerTheScheduleHandsItsShowsNewestFirstToTheScroller() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        // Passing true asks for the fragment's form for a scroller, which is added here by tag
        // without any view container.
        TimeFeedListFragment schedule = (TimeFeedListFragment)feature(activity).fragmentForContainer(activity, true);
        List<ArrayAdapter<?>> ready = new ArrayList<>();
        schedule.setOnListFeatureReadyListener(new ListFeatureInterface.OnListFeatureReadyListener() {
            @Override
            public void onListFeatureWillReload(Feature feature, ArrayAdapter<?> adapter) {
            }

            @Override
            public void onListFeatureReady(ListFeatureInterface fragment, Feature feature, ArrayAdapter<?> adapter) {
                ready.add(adapter);
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(schedule, "scroller").commitNow();
        TestSupport.waitFor(() -> !ready.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // The fragment has no view, yet it still loads and hands its adapter to the listener.
        assertNull(schedule.getView());
        assertEquals(schedule._adapter, ready.get(0));
        assertEquals("The Morning Show", schedule._adapter.getItem(1)._title);
        // Each show's date is later than the next one's, so rows run newest first.
        assertTrue(schedule._adapter.getDateForItem(1).after(schedule._adapter.getDateForItem(2)));
    }
}
