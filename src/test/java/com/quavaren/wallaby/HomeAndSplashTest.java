package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.stubs.StationServer;
import com.sagacom.themountain1059.R;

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
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Coming Soon", ((TextView)row.findViewById(R.id.buttonItemText)).getText().toString());

        home._tileButton.performClick();
        TestSupport.idle();
        assertTrue(home._tileButton.isSelected());
        assertEquals(View.VISIBLE, home._gridView.getVisibility());
    }

    @Test
    public void tappingSplashImageOpensItsLinkThenCompletes() throws Exception {
        StationServer.start();
        MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        TestSupport.idle();
        PrerollDialogFragment splash = (PrerollDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("splash");
        assertTrue(activity._splashAdManager.getActive());
        splash.requireView().findViewById(R.id.prerollImage).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost:8089/index.html", opened.getDataString());
        TestSupport.idle();
        assertTrue(TestSupport.content(activity) instanceof ButtonContainerFragment);
        assertTrue(!activity._splashAdManager.getActive());
    }
}
