/*
 * Checks the scroller feature, which puts quick-link tiles above one column of rows drawn from the
 * schedule list and the Facebook post list. Each test starts GraphServer and launches the app
 * through TestSupport. It then opens the scroller with open(), which taps the home menu and waits
 * until both list adapters exist. The tests then compare the scroller's rows from getRows with the
 * row views in _rows and with its tagged child fragments.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.quavaren.stubs.GraphServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrollerTest {

    /** Taps the scroller's row on the home menu and waits for both list features. */
    private static ScrollerFragment open(MainCommonActivity activity) throws Exception {
        // The home menu must be the main content when this runs; the loop walks its contents until
        // it reaches the entry named Latest.
        ButtonContainerFragment home = (ButtonContainerFragment)TestSupport.content(activity);
        int row = 0;
        while (!"Latest".equals(home._contents.get(row)._name)) {
            row++;
        }
        // The row index is passed as both the position and the id of the click; no row view is
        // needed, so null stands in for it.
        home._listView.performItemClick(null, row, row);
        // Idling lets the fragment transaction started by the click commit, so the content slot
        // holds the scroller afterwards.
        TestSupport.idle();
        ScrollerFragment scroller = (ScrollerFragment)TestSupport.content(activity);
        // The two feeds load on their own, so this waits, for up to ten seconds, until the
        // scroller holds an adapter for each of them.
        TestSupport.waitFor(() -> scroller._listAdapters.size() == 2);
        return scroller;
    }

    @Test
    public void scrollerStacksTilesAndShowsBothListsNewestFirst() throws Exception {
        GraphServer.start();
        ScrollerFragment scroller = open(TestSupport.startApp());

        // The quick links sit in a child fragment tagged quickLinks; the test expects its title
        // hidden and its grid shown.
        ButtonContainerFragment tiles = (ButtonContainerFragment)scroller.getChildFragmentManager().findFragmentByTag("quickLinks");
        assertEquals(View.GONE, tiles._titleContainer.getVisibility());
        assertEquals(View.VISIBLE, tiles._gridView.getVisibility());
        // The schedule child fragment is found by its tag but has no view of its own, while its
        // entries are checked among the scroller's rows below.
        assertNull(scroller.getChildFragmentManager().findFragmentByTag("schedule").getView());

        List<ScrollerFragment.Row> rows = scroller.getRows();
        // Each row from getRows must have exactly one view in _rows; the tapping test relies on
        // rows and views sharing the same order.
        assertEquals(rows.size(), scroller._rows.getChildCount());
        boolean schedule = false;
        boolean facebook = false;
        for (int i = 0; i < rows.size(); i++) {
            schedule |= rows.get(i).fragment instanceof TimeFeedListFragment;
            facebook |= rows.get(i).fragment instanceof FacebookPostListFragment;
            // Each row is compared with the one above it; assertFalse on after lets two equal
            // dates pass, but any row newer than the one above it fails.
            if (i > 0) {
                assertFalse(rows.get(i).date.after(rows.get(i - 1).date));
            }
        }
        assertTrue(schedule && facebook);
    }

    @Test
    public void tappingARowOpensItInItsFeature() throws Exception {
        GraphServer.start();
        MainCommonActivity activity = TestSupport.startApp();
        ScrollerFragment scroller = open(activity);
        int index = 0;
        // Finds the first Facebook row, whose index also picks its view in _rows.
        while (!(scroller.getRows().get(index).fragment instanceof FacebookPostListFragment)) {
            index++;
        }
        scroller._rows.getChildAt(index).performClick();
        TestSupport.idle();
        assertTrue(TestSupport.content(activity) instanceof FacebookPostFragment);
    }

    @Test
    public void backAndRecreationShowTheSameRowsOnce() throws Exception {
        GraphServer.start();
        MainCommonActivity activity = TestSupport.startApp();
        ScrollerFragment scroller = open(activity);
        int count = scroller._rows.getChildCount();
        // Opens the first row, then goes back and waits until the scroller again shows exactly
        // count rows, so returning must not add the rows a second time.
        scroller._rows.getChildAt(0).performClick();
        TestSupport.idle();
        activity.onBackPressed();
        TestSupport.waitFor(() -> scroller._rows.getChildCount() == count);

        activity.recreate();
        TestSupport.idle();
        // recreate replaces the activity instance, so the new one is fetched from the lifecycle
        // registry as the resumed activity.
        MainCommonActivity again = (MainCommonActivity)ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        ScrollerFragment restored = (ScrollerFragment)TestSupport.content(again);
        TestSupport.waitFor(() -> restored._rows.getChildCount() == count);
        // After recreation the row views and the row entries must both match the count seen
        // before.
        assertEquals(count, restored.getRows().size());
    }
}
