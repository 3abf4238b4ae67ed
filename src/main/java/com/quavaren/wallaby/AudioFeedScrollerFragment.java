/*
 * Shows a podcast's feed items as a single-choice list of title and date rows. It stores the
 * selected index so that a selection arriving before the view exists is applied in onViewCreated.
 * A tapped row's position is sent to the parent fragment as the episode index.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.quavaren.wallaby.data.FeedItem;
import com.sagacom.themountain1059.R;

import java.util.List;

/**
 * The episodes of a podcast, the one the player has selected checked; AudioFeedPlayerFragment
 * tells it of the items and the selection. A tapped episode goes to the parent AudioRssFeedFragment.
 */
public class AudioFeedScrollerFragment extends ListFragment {

    /**
     * Starts at 0, so the first row is checked when no selection has arrived yet.
     */
    public int _selectedIndex;

    public void onItemsChanged(List<FeedItem> items) {
        // A null list clears the adapter. Otherwise the rows follow the given list's order, so
        // list positions are indexes into it.
        setListAdapter(items == null ? null : new ArrayAdapter<FeedItem>(requireContext(), R.layout.audio_feed_list_item, items) {
            @NonNull
            @Override
            public View getView(int position, View view, @NonNull ViewGroup parent) {
                // A row that the ListView hands back for reuse is refilled instead of inflating a
                // new one.
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.audio_feed_list_item, parent, false);
                }
                FeedItem item = getItem(position);
                ((TextView)view.findViewById(R.id.audioFeedItemTitle)).setText(item.getTitle());
                ((TextView)view.findViewById(R.id.audioFeedItemDate)).setText(item.getDateString());
                return view;
            }
        });
    }

    public void onSelectedItemChanged(int index) {
        _selectedIndex = index;
        // Before the view is created or after it is destroyed, getListView would throw. In that
        // case only the index is stored.
        if (getView() != null) {
            getListView().setItemChecked(index, true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Applies the index stored by onSelectedItemChanged, which may have been called before the
        // view existed.
        getListView().setItemChecked(_selectedIndex, true);
    }

    /**
     * The parent must be an AudioRssFeedFragment; the row position is used as the index into the
     * same items list.
     */
    @Override
    public void onListItemClick(@NonNull ListView list, @NonNull View view, int position, long id) {
        ((AudioRssFeedFragment)requireParentFragment()).onEpisodeSelected(position);
    }
}
