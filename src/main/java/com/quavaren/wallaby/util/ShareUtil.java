/*
 * Sends an item's share text as plain text through the system chooser, started from the activity
 * held since construction.
 */
package com.quavaren.wallaby.util;

import android.app.Activity;
import android.content.Intent;

import com.quavaren.wallaby.data.Shareable;

/**
 * Opens the share chooser for an item.
 */
public class ShareUtil {

    public final Activity _activity;

    public ShareUtil(Activity activity) {
        _activity = activity;
    }

    public void shareItem(Shareable item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, item.getShareText());
        // A null title leaves the chooser's heading to the system.
        _activity.startActivity(Intent.createChooser(intent, null));
    }
}
