/*
 * Shows a podcast feed's title and loads its episodes through the host activity's request queue.
 * On success it creates an episode list child and a player child, hands the player a reference to
 * the list, and commits both in one transaction. An empty or failed load shows the empty view
 * instead. If a player child already exists when the view is created, nothing is requested and
 * only the spinner is hidden. The host activity must implement VolleyProvider and
 * FeatureSupportInterface.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.sagacom.themountain1059.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's screen: loads the feed, then lists its episodes (AudioFeedScrollerFragment) above
 * the player (AudioFeedPlayerFragment). A tapped episode is selected and played; tapping the one
 * that plays opens the full-screen player.
 */
public class AudioRssFeedFragment extends Fragment {

    public static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    public static final String ARG_SELECTED_INDEX = "com.quavaren.wallaby.SELECTED_INDEX";

    public AudioRssFeed _feature;
    public Request<List<FeedItem>> _request;

    public AudioRssFeedFragment() {
        super(R.layout.fragment_audio_rss_feed);
    }

    /**
     * Both values go into the arguments Bundle, so the feature must be Parcelable. They are read
     * back in onCreate and onItemsLoaded.
     */
    public static AudioRssFeedFragment newInstance(AudioRssFeed feature, int selectedIndex) {
        Bundle args = new Bundle(2);
        args.putParcelable(ARG_FEATURE, feature);
        args.putInt(ARG_SELECTED_INDEX, selectedIndex);
        AudioRssFeedFragment fragment = new AudioRssFeedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so that _feature is set before onViewCreated uses it for the title.
        _feature = requireArguments().getParcelable(ARG_FEATURE);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        ((TextView)view.findViewById(R.id.audioRssFeedTitle)).setText(_feature.getName());
        // The child fragment manager restores existing children when the fragment is recreated. If
        // the player is already there, the feed is not loaded again and the restored children are
        // not replaced.
        if (getChildFragmentManager().findFragmentById(R.id.audioRssFeedPlayer) == null) {
            _request = _feature.getFeedRequest(this::onItemsLoaded, error -> showEmpty());
            ((VolleyProvider)requireActivity()).getRequestQueue().add(_request);
        } else {
            view.findViewById(R.id.listProgress).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_request != null) {
            // Volley delivers no response after cancel, so onItemsLoaded and showEmpty, which both
            // call requireView, do not run once the view is gone.
            _request.cancel();
        }
    }

    public void onItemsLoaded(List<FeedItem> items) {
        // A feed with no episodes is treated like a failed load.
        if (items.isEmpty()) {
            showEmpty();
            return;
        }
        requireView().findViewById(R.id.listProgress).setVisibility(View.GONE);
        AudioFeedScrollerFragment scroller = new AudioFeedScrollerFragment();
        AudioFeedPlayerFragment player = new AudioFeedPlayerFragment();
        int selectedIndex = requireArguments().getInt(ARG_SELECTED_INDEX);
        // The player receives its own ArrayList copy of the loaded items, together with the
        // selected index taken from this fragment's arguments.
        player.setArguments(AudioFeedPlayerFragment.makeArguments(_feature, new ArrayList<>(items), selectedIndex, false, false));
        player._scrollerFragment = scroller;
        getChildFragmentManager().beginTransaction()
                .replace(R.id.audioRssFeedList, scroller)
                .replace(R.id.audioRssFeedPlayer, player)
                .commit();
    }

    public void showEmpty() {
        View view = requireView();
        view.findViewById(R.id.listProgress).setVisibility(View.GONE);
        view.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
    }

    public void onEpisodeSelected(int index) {
        AudioFeedPlayerFragment player = (AudioFeedPlayerFragment)getChildFragmentManager().findFragmentById(R.id.audioRssFeedPlayer);
        // The full-screen player opens only if the tapped episode's media link equals the stream
        // URL and audio is playing. For example, tapping index 2 while episode 2 plays opens it
        // full screen; tapping it while paused calls selectItem(2, true) instead.
        if (player._feedItemsViewModel.items.get(index).getMediaLink().equals(player.audioManager.getStreamUrl()) && player.audioManager.isPlaying()) {
            AudioFeedPlayerFragment fullScreen = new AudioFeedPlayerFragment();
            // The full-screen player gets the same items list and the tapped index, with true as
            // its fourth argument.
            fullScreen.setArguments(AudioFeedPlayerFragment.makeArguments(_feature, player._feedItemsViewModel.items, index, true, false));
            ((FeatureSupportInterface)requireActivity()).showFeatureContentFragment(this, _feature._contentDisplayType, fullScreen);
        } else {
            player.selectItem(index, true);
        }
    }
}
