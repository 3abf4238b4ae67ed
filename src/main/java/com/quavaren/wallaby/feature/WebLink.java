package com.quavaren.wallaby.feature;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.wallaby.WebLinkFragment;
import com.sagacom.themountain1059.R;

import org.json.JSONObject;

/**
 * A web page shown in the in-app browser, in a row of the given height (dp; 0 fills the screen)
 * and the feature's colours.
 */
public class WebLink extends Feature {

    public final String _url;
    public final int _rowHeight;
    public final boolean _hideNavButtons;

    public WebLink(JSONObject json) {
        super(json);
        _url = json.optString("url");
        _rowHeight = json.optInt("rowHeight");
        _hideNavButtons = json.optBoolean("hideNavButtons");
    }

    /**
     * The fragment takes its colours as hex without the '#'; a colour the feature lacks is
     * "null", which the fragment replaces with its default.
     */
    @Override
    public Fragment fragmentForContainer(FeatureSupportInterface support, boolean inScroller) {
        return WebLinkFragment.newInstance(_rowHeight, _url, String.format("%08X", _colors._background),
                String.format("%08X", _colors._foreground), _hideNavButtons);
    }

    /**
     * An EXTERNAL link opens outside the app, as the schedule opens its external links.
     */
    @Override
    public void onSelected(Activity activity, FeatureSupportInterface support) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_url)));
        } catch (ActivityNotFoundException e) {
            AlertDialogFragment.newInstance(0, R.string.feature_feed_no_activity, false)
                    .show(((FragmentActivity)activity).getSupportFragmentManager(), "alert");
        }
    }
}
