package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.Feature;

/**
 * Shares items and links through the host activity.
 */
public interface ShareProvider {

    String getStoreUrl();

    void shareItem(Shareable item);

    /**
     * Shares an item of a feature as its title and link.
     */
    default void doShare(String className, String title, String link, String dateString, String imageLink, Feature feature, String category) {
        shareItem(() -> title + " " + link);
    }

    default void share(String url) {
        shareItem(() -> url);
    }
}
