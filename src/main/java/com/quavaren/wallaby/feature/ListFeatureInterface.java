package com.quavaren.wallaby.feature;

import android.widget.ArrayAdapter;

/**
 * A feature fragment that shows a list. In a scroller it makes no view of its own and hands its
 * adapter to the scroller, which forwards the taps on its rows.
 */
public interface ListFeatureInterface {

    interface OnListFeatureReadyListener {
        void onListFeatureWillReload(Feature feature, ArrayAdapter<?> adapter);

        void onListFeatureReady(ListFeatureInterface fragment, Feature feature, ArrayAdapter<?> adapter);
    }

    void setOnListFeatureReadyListener(OnListFeatureReadyListener listener);

    void onListItemClick(int position);
}
