/*
 * Shows a feed of timed items (each with a start and a stop time) as a list. It runs either
 * standalone, with a title, All and Favorites tabs and swipe-to-refresh, or inside a scroller,
 * where it has no view and hands its adapter to a ready listener after each load. onAttach reads
 * the feature from the arguments and casts the host to its provider interfaces, and
 * onActivityCreated builds the adapter and starts the first load. update either queues a Volley
 * request built by the feature or builds the list from stored favorites; both paths end in
 * onResponse, which fills the adapter, inserts day header rows and scrolls once to the current
 * item. _feedRequest is shared state: it is set while a load is pending and cleared on response,
 * on error and in onStop, and a load cancelled by onStop is sent again by onStart.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TimeFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;
import com.sagacom.themountain1059.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * The fragment is itself the Volley listener and error listener, the click listener for row
 * buttons and the refresh listener, so each of those callbacks lands in one of its own methods.
 */
public class TimeFeedListFragment extends ListWithProgressFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, Response.Listener<List<TimeItem>>, Response.ErrorListener, ListFeatureInterface {

    /**
     * Bound to the main looper and used only to post the one-time scroll to the current item from
     * onResponse.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * Created only in onCreateView when not in a scroller, so it stays null in scroller mode;
     * every use is guarded by _isInScroller.
     */
    public SwipeRefreshLayout _swipeRefreshLayout;
    public VolleyProvider _volleyProvider;
    public FavoriteManager _favoriteManager;
    /**
     * The feed load in flight, or null when none is pending; update reuses a pending one instead
     * of queueing another.
     */
    public Request<?> _feedRequest;
    public FeatureSupportInterface _featureSupport;
    public ShareProvider _shareProvider;
    public OnListFeatureReadyListener _readyListener;

    /**
     * Read from the arguments in onAttach; the adapter constructor and onCreateView both read it,
     * so it must be set before either runs.
     */
    public TimeFeed _feature;
    public TimeFeedAdapter _adapter;

    /**
     * When true, onCreateView returns no view, so the swipe layout and both tab buttons stay null
     * and the code skips them.
     */
    public boolean _isInScroller;
    /**
     * Stays false until onResponse has scheduled the scroll to the current item, which makes that
     * scroll happen once per fragment.
     */
    public boolean _didShowNow;
    /**
     * Set by onStop when it cancels a pending load, so that onStart loads again.
     */
    public boolean _reloadOnStart;

    /**
     * Selected when the view is built and deselected only by the Favorites tab, so update never
     * reaches the Favorites branch on a fragment without favorites, where _favoritesButton is
     * null.
     */
    public Button _allButton;
    public Button _favoritesButton;

    public TimeFeedListFragment() {
        // The layout id is handed to ListWithProgressFragment, which inflates it, including the
        // list and its progress view.
        super(R.layout.fragment_rss_feed);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here, not in the constructor, because the adapter reads _feature and calls
        // requireContext, and both are only available after onAttach.
        _adapter = new TimeFeedAdapter();
        setListAdapter(_adapter);
        String emptyString = getString(R.string.feature_feed_empty);
        // The empty message is tinted with the feature foreground so it shows on the feature
        // background; it is set only when the inherited empty view exists.
        SpannableString empty = RichTextUtils.stringWithColor(_feature._colors._foreground, emptyString);
        if (_emptyText != null) {
            _emptyText.setText(empty);
        }

        // The first load hides the list behind the progress view until onResponse.
        update(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The hosting context must implement the interfaces below
        _shareProvider = (ShareProvider) context;
        // Each cast throws ClassCastException if the host lacks that interface, so a wrong host
        // fails at attach time rather than later.
        _volleyProvider = (VolleyProvider) context;
        _featureSupport = (FeatureSupportInterface) context;

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }

        // A missing key reads as false, so the fragment then runs standalone.
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }

        // Favorites are kept per feature id, and this manager serves the row buttons, the
        // Favorites tab and the broadcast action for change events.
        _favoriteManager = FavoriteManager.getInstance(context, _feature._id, true);
        // Only schedule display type 2 scrolls the list to the current item on first load, and
        // only in a list of its own: a scroller has none.
        _didShowNow = _isInScroller || _feature._scheduleDisplayType != 2;
    }

    @Override
    public void onClick(View v) {
        // The row buttons carry their TimeItem as a tag set in getView, and a button's selected
        // state mirrors whether that item is a favorite.
        int id = v.getId();
        if (id == R.id.timeItemFavoriteButton) {
            if (v.isSelected()) {
                // The selected state is cleared right after, so the heart changes without waiting
                // for the list to redraw.
                _favoriteManager.removeFavorite((TimeItem) v.getTag());
                v.setSelected(false);
                // On the Favorites tab an item that is unfavorited leaves the list at once: the
                // tab is built again from the favorites, so every other item keeps its day header.
                if (!_isInScroller && _favoritesButton.isSelected()) {
                    update(false);
                }
            } else {
                TimeItem item = (TimeItem) v.getTag();
                // The item from the tag is stored as a favorite, and the button is marked selected
                // to match.
                _favoriteManager.addFavorite(item);
                v.setSelected(true);
            }

        } else if (id == R.id.timeItemShareButton) {
            TimeItem item = (TimeItem) v.getTag();
            // Sharing is left to the host through the ShareProvider cast in onAttach.
            _shareProvider.shareItem(item);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no view, list, title and tab buttons are never created; the fragment only loads
        // data and reports through the ready listener.
        if (_isInScroller) {
            return null;
        }

        // The inherited view holds the title, tab buttons and list that are looked up below.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        TextView titleView = root.findViewById(R.id.rssFeedTitle);
        View buttonContainer = root.findViewById(R.id.rssFeedButtonContainer);
        _allButton = root.findViewById(R.id.rssFeedAllButton);
        Button button2 = root.findViewById(R.id.rssFeedButton2);
        Button button3 = root.findViewById(R.id.rssFeedButton3);
        FeatureColors colors = _feature._colors;
        int foreground = colors._foreground;
        int background = colors._background;

        if (_feature._showTitle) {
            titleView.setBackgroundColor(colors._titleBackground);
            titleView.setTextColor(colors._titleText);
            titleView.setText(_feature._name);
            // Horizontal alignment comes from the feature, and the title always sits at the bottom
            // of its area.
            titleView.setGravity((_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL)
                    | Gravity.BOTTOM);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // All is the starting tab; update uses this state to choose a network load over favorites.
        _allButton.setSelected(true);

        if (_feature._hasFavorite) {
            // One color state list is shared by both tab buttons, so both change color the same
            // way when selected.
            ColorStateList buttonText = FeatureColors.createColorStateList(foreground, foreground, background, background);
            _allButton.setTextColor(buttonText);
            // MULTIPLY tints the button background with the foreground color.
            _allButton.getBackground().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
            // The tab acts only when it is not already selected, so tapping the current tab does
            // not reload.
            _allButton.setOnClickListener((v) -> {
                if (!_allButton.isSelected()) {
                    _allButton.setSelected(true);
                    _favoritesButton.setSelected(false);
                    update(true);
                }
            });
            // Only two tabs are used: the middle button is hidden and the third becomes Favorites.
            button2.setVisibility(View.GONE);
            _favoritesButton = button3;
            _favoritesButton.setTextColor(buttonText);
            _favoritesButton.getBackground().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
            _favoritesButton.setText(R.string.feature_feed_favorites);
            _favoritesButton.setOnClickListener((v) -> {
                if (!_favoritesButton.isSelected()) {
                    _favoritesButton.setSelected(true);
                    _allButton.setSelected(false);
                    update(true);
                }
            });

        } else {
            // Without favorites the whole tab bar is hidden and _favoritesButton stays null.
            buttonContainer.setVisibility(View.GONE);
        }

        int imageType = _feature._imageType;
        ListView list = root.findViewById(android.R.id.list);

        // image type 2 is a full-width image, 0 is no image
        if (imageType == 2) {
            // Full-width images run edge to edge with no divider between rows.
            list.setDividerHeight(0);

        } else {
            FeatureColors.ImagePosition position;
            XmlTagSettings imageTag = _feature._imageTag;

            // This test matches the one in the adapter constructor that picks the no-image row
            // layout, so the divider inset matches the rows.
            if (imageType == 0 || imageTag == null || !imageTag.isInList) {
                position = FeatureColors.ImagePosition.NONE;
            } else {
                position = FeatureColors.ImagePosition.LEFT;
            }

            Resources resources = getResources();
            Drawable divider = FeatureColors.createDividerDrawable(resources, foreground, position);
            list.setDivider(divider);
            list.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));
        }

        // Wrap the whole list layout in a swipe refresh layout
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        // The inherited root is moved inside the swipe layout, and that layout becomes the
        // fragment's view.
        _swipeRefreshLayout.addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A swipe calls onRefresh, which reloads without the progress view because the swipe
        // spinner already shows.
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(background);
        _swipeRefreshLayout.setColorSchemeColors(colors._header, colors._buttonSelected, colors._buttonPressed, foreground);

        return _swipeRefreshLayout;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Cleared first, so a later update can start a new request.
        _feedRequest = null;
        // A failure that still carries cached data is shown as a normal result from that cache.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse cached = (VolleyErrorWithCachedResponse) error;
            try {
                @SuppressWarnings("unchecked")
                List<TimeItem> response = (List<TimeItem>) cached.response;
                // The return keeps the empty result below from replacing the cached items.
                onResponse(response);
                return;

            } catch (ClassCastException e) {
                Log.e("TimeFeedListFragment", "Cached data was not of the correct type: " + e.getMessage(), e);
                // Falls back to the underlying cause, which may be null, hence the check before
                // logging.
                error = (VolleyError) cached.getCause();
            }
        }
        if (error != null) {
            Log.e("TimeFeedListFragment", "Error loading feed: " + error.getMessage(), error);
        }
        // A failed load becomes an empty list, so onResponse still hides the progress, shows the
        // empty text and re-enables refresh.
        onResponse(new ArrayList<>(0));
    }

    @Override
    public void onListItemClick(int position) {
        // With day headers, a header row holds the same item as the row after it, so tapping a
        // header opens that day's first item.
        TimeItem item = _adapter.getItem(position);
        if (item != null) {
            String link = item._link;
            // Items with no link do nothing when tapped.
            if (!TextUtils.isEmpty(link)) {
                Feature.DetailDisplayType contentType = _feature._contentDisplayType;
                RegistrationClient client = _featureSupport.getRegistrationClient();
                if (client != null) {
                    // The registration client, when the host has one, may rewrite the link before
                    // it is opened.
                    link = client.processWebLink(link);
                }
                // EXTERNAL opens the link in another app; any other display type asks the host to
                // show it in a web fragment drawn in the feature colors.
                if (contentType == Feature.DetailDisplayType.EXTERNAL) {
                    Intent showLink = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    try {
                        startActivity(showLink);
                    } catch (ActivityNotFoundException e) {
                        // Shown when no installed app can open the link, instead of letting the
                        // exception end the app.
                        AlertDialogFragment alert = AlertDialogFragment.newInstance(0,
                                R.string.feature_feed_no_activity, false);
                        alert.show(getChildFragmentManager(), "alert");
                    }
                } else {
                    FeatureColors colors = _feature._colors;
                    Fragment detail = WebLinkFragment.newInstance(colors._background, colors._foreground, link);
                    _featureSupport.showFeatureContentFragment(this, contentType, detail);
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // No progress view: the list stays visible under the swipe spinner until onResponse stops
        // it.
        update(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Favorite changes for this feature arrive as local broadcasts, and the receiver redraws
        // the rows so their hearts match.
        if (_feature._hasFavorite) {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(_favoritesChangedReceiver,
                    new IntentFilter(FavoriteManager.getIntentActionForId(_feature._id)));
        }

        // A load that onStop cancelled before it came in is sent again.
        if (_reloadOnStart) {
            // Cleared before the reload so that a second onStart does not load again.
            _reloadOnStart = false;
            update(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling stops Volley from delivering the response to a stopped fragment. Volley marks
        // a response delivered before it reaches onResponse, so a request still set here had not.
        if (_feedRequest != null) {
            _feedRequest.cancel();
            _reloadOnStart = true;
            _feedRequest = null;
        }

        // Paired with the registration in onStart, so no broadcast reaches a stopped fragment.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_favoritesChangedReceiver);
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        // Called only from onResponse, and only in scroller mode.
        _readyListener = listener;
    }

    /**
     * With showProgress true the list is hidden behind the progress view, animated only when the
     * fragment is resumed; with false the current list stays on screen.
     */
    public void update(boolean showProgress) {
        if (showProgress) {
            if (isResumed()) {
                setListShown(false, true);
            } else {
                setListShown(false, false);
            }
            // Refresh stays disabled until onResponse, which re-enables it only on the All tab. A
            // scroller has no swipe layout.
            if (!_isInScroller) {
                _swipeRefreshLayout.setEnabled(false);
            }
        }

        // _isInScroller is tested first because in a scroller _allButton is null.
        if (_isInScroller || _allButton.isSelected()) {
            // A request that is still pending is kept rather than duplicated; one whose response
            // was already delivered counts as finished and is replaced.
            if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
                // The feature builds the request, and this fragment receives both its result and
                // its error.
                _feedRequest = _feature.getFeedRequest(this, this);
                _volleyProvider.getRequestQueue().add(_feedRequest);
            }

        } else if (_favoritesButton.isSelected()) {
            // A load still pending for the All tab would replace the favourites when it comes in.
            if (_feedRequest != null) {
                _feedRequest.cancel();
                _feedRequest = null;
            }
            ArrayList<TimeItem> favorites;
            // When the manager holds no time favorites, null goes to onResponse, which then leaves
            // the adapter empty.
            if (!_favoriteManager._isTimeFavorites) {
                favorites = null;
            } else {
                favorites = new ArrayList<>(_favoriteManager._timeFavorites.values());
                // Sorted by TimeItem's natural order; the result is delivered at once, with no
                // network call.
                Collections.sort(favorites);
            }
            onResponse(favorites);
        }
    }

    @Override
    public void onResponse(List<TimeItem> response) {
        // Marks that no load is pending, so the next update starts a new request.
        _feedRequest = null;
        if (_isInScroller) {
            // In a scroller the items come in reverse of TimeItem's natural order.
            Collections.sort(response, Collections.reverseOrder());
        }

        // Items and header positions are cleared together so header positions always index the
        // rows added below.
        _adapter.clear();
        _adapter._headers.clear();

        if (response != null) {
            // Row to scroll to. It stays 0 when no item has started yet, so the list then opens at
            // its top.
            int show = 0;
            Date now = new Date();
            // Stop time of the previous item; null for the first item, which is judged only by its
            // start.
            Date stop = null;

            if (_adapter._showDayHeaders) {
                String currentDay = "";
                String day;
                int index = 0;
                // index counts items and offset counts the header rows inserted so far, so index +
                // offset is a row's list position.
                int offset = 0;

                for (TimeItem item : response) {
                    day = _adapter._dayHeaderFormat.format(item._startTime);
                    if (!currentDay.equals(day)) {
                        // A header row is recorded at the item's position and filled with the same
                        // item, then the item's own row follows. Items Mon 9:00, Mon 10:00 and Tue
                        // 9:00 give rows 0 header, 1, 2, 3 header, 4.
                        _adapter._headers.add(index + offset++);
                        _adapter.add(item);
                        currentDay = day;
                    }

                    // remember the last item that has already started
                    if (!now.before(item._startTime) || (stop != null && !now.before(stop))) {
                        // Read after the offset increments, so show points at the item's own row,
                        // not its header.
                        show = index + offset;
                    }

                    stop = item._stopTime;
                    index++;

                    _adapter.add(item);
                }

            } else if (!_didShowNow) {
                // The same current-item rule without header offsets; it runs only while the first
                // scroll is still pending.
                int index = 0;

                for (TimeItem item : response) {
                    if (!now.before(item._startTime) || (stop != null && !now.before(stop))) {
                        show = index;
                    }
                    stop = item._stopTime;
                    index++;

                    _adapter.add(item);
                }

            } else {
                // No header rows and no scroll pending, so the items go in as they are.
                _adapter.addAll(response);
            }


            if (!_didShowNow) {
                _didShowNow = true;
                // Copied because the lambda needs an effectively final value.
                int finalShow = show;

                // scroll to the current item once the list is populated
                _handler.postDelayed(() -> {
                    setSelection(finalShow);
                }, 10);
            }
        }

        if (!_isInScroller) {
            // The spinner stops, and swipe-to-refresh is allowed only on the All tab, since
            // favorites come from local storage.
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(_allButton.isSelected());

            if (isResumed()) {
                setListShown(true, true);
            } else {
                setListShown(true, false);
            }

        } else if (_readyListener != null) {
            // The scroller receives the adapter after every load, including a failed one, which
            // gives an empty adapter.
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    /**
     * Redraws the rows so each favorite button reads isFavorite again after a change.
     */
    public final BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Row views cached in the row's tag so getView looks them up once per inflated row; a field
     * stays null when the row layout lacks that view.
     */
    public static class Holder {
        public NetworkImageView image;
        public TextView title;
        public TextView subtitle;
        public TextView date;
        public ColorableImageButton favoriteButton;
        public ColorableImageButton shareButton;
    }

    /**
     * Holds one row per item plus, in day header mode, a header row before each day's first item,
     * which repeats that item; _headers lists the header positions.
     */
    public class TimeFeedAdapter extends ArrayAdapter<TimeItem>
            implements DateAdapterInterface {

        /**
         * Positions of header rows in the adapter, filled by onResponse and read by
         * getItemViewType.
         */
        public final TreeSet<Integer> _headers;
        public final LayoutInflater _inflater;
        public final int _layoutResourceId;
        public final boolean _loadImages;
        public final boolean _isTitleHtml;
        public final boolean _isSubtitleHtml;
        public final String _defaultImageLink;
        public final int _rectImageWidth;
        public final SimpleDateFormat _dayFormat;
        public final SimpleDateFormat _startTimeFormat;
        public final SimpleDateFormat _stopTimeFormat;
        public final SimpleDateFormat _dayHeaderFormat;
        public final boolean _showDayHeaders;
        public final String _dateStringFormat;

        public TimeFeedAdapter() {
            super(requireContext(), 0);
            _headers = new TreeSet<>();
            // The row layout, image settings and date formats are all fixed here from _feature, so
            // a change to the feature's settings needs a new adapter.
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int imageType = _feature._imageType;
            XmlTagSettings imageTag = _feature._imageTag;

            // Rows get no image when the type is 0, the feature has no image tag, or that tag is
            // not shown in lists.
            if (imageType == 0 || imageTag == null || !imageTag.isInList) {
                _layoutResourceId = R.layout.time_no_image_list_item;
                _rectImageWidth = 0;
                _loadImages = false;

            } else {
                // Type 1 uses the left-image row; any other non-zero type, such as 2, uses the
                // full-width row.
                if (imageType == 1) {
                    _layoutResourceId = R.layout.time_left_image_list_item;
                } else {
                    _layoutResourceId = R.layout.time_full_image_list_item;
                }
                // Width applied to image views of non-square images in getView.
                _rectImageWidth = getResources().getDimensionPixelSize(R.dimen.feature_time_feed_image_rect_width);
                _loadImages = true;
            }

            _defaultImageLink = _feature._defaultImage;
            _startTimeFormat = new SimpleDateFormat(_feature._startTag.outputFormat, Locale.getDefault());

            boolean showDays = _feature._showDays;
            // Day headers need both the showDays flag and a day tag.
            _showDayHeaders = showDays && _feature._dayTag != null;

            if (showDays && _feature._dayTag != null) {
                _dayHeaderFormat = new SimpleDateFormat(_feature._dayTag.outputFormat, Locale.getDefault());
            } else {
                _dayHeaderFormat = null;
            }

            // With a day tag but showDays off, the day goes into each row's date text instead of a
            // header. With a stop tag the row reads day, start and stop; without one, only day and
            // start.
            if (!showDays && _feature._dayTag != null) {
                _dayFormat = new SimpleDateFormat(_feature._dayTag.outputFormat, Locale.getDefault());
                if (_feature._stopTag != null) {
                    _stopTimeFormat = new SimpleDateFormat(_feature._stopTag.outputFormat, Locale.getDefault());
                    _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_format);
                } else {
                    _stopTimeFormat = null;
                    _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_no_stop_format);
                }
            } else {
                // With day headers on, or with no day tag, rows omit the day. A stop tag gives
                // start and stop, and no stop tag gives only the start time, with no format
                // string.
                _dayFormat = null;
                if (_feature._stopTag != null) {
                    _stopTimeFormat = new SimpleDateFormat(_feature._stopTag.outputFormat, Locale.getDefault());
                    _dateStringFormat = getString(R.string.feature_time_feed_date_no_day_format);
                } else {
                    _stopTimeFormat = null;
                    _dateStringFormat = null;
                }
            }

            // When set, getView parses the text with Html.fromHtml instead of showing it raw.
            _isTitleHtml = _feature._titleTag.isHtml;
            _isSubtitleHtml = _feature._subtitleTag.isHtml;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let the ListView recycle header views and item views separately, so a
            // header row is never handed an item row's view.
            return _showDayHeaders ? 2 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks a header row, found by looking up its position in _headers.
            return _headers.contains(position) ? 1 : 0;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            if (_showDayHeaders && getItemViewType(position) == 1) {
                TextView headerView;
                if (convertView == null) {
                    headerView = (TextView) _inflater.inflate(R.layout.time_header_list_item,
                            parent, false);
                    // The color is set once, when the view is inflated; recycled header views keep
                    // it.
                    headerView.setTextColor(_feature._colors._foreground);
                } else {
                    headerView = (TextView) convertView;
                }
                TimeItem item = getItem(position);

                if (item != null) {
                    headerView.setText(_dayHeaderFormat.format(item._startTime));
                }
                convertView = headerView;

            } else {
                if (convertView == null) {
                    convertView = _inflater.inflate(_layoutResourceId, parent, false);
                }

                Holder holder;
                // A recycled view already tagged with a Holder is reused; otherwise its views are
                // found and styled once and the holder is stored on it.
                if (convertView.getTag() instanceof Holder) {
                    holder = (Holder) convertView.getTag();
                } else {
                    holder = new Holder();
                    NetworkImageView image = convertView.findViewById(R.id.timeItemImage);
                    holder.image = image;

                    TextView title = convertView.findViewById(R.id.timeItemTitle);
                    holder.title = title;

                    TextView subtitle = convertView.findViewById(R.id.timeItemSubtitle);
                    holder.subtitle = subtitle;

                    TextView date = convertView.findViewById(R.id.timeItemDate);
                    holder.date = date;

                    ColorableImageButton favoriteButton = convertView.findViewById(R.id.timeItemFavoriteButton);
                    holder.favoriteButton = favoriteButton;

                    ColorableImageButton shareButton = convertView.findViewById(R.id.timeItemShareButton);
                    holder.shareButton = shareButton;

                    FeatureColors colors = _feature._colors;

                    if (title != null) {
                        title.setTextColor(colors._foreground);
                    }
                    if (subtitle != null) {
                        subtitle.setTextColor(colors._foreground);
                    }
                    if (date != null) {
                        date.setTextColor(colors._foreground);
                    }

                    if (image != null) {
                        // The fill setting crops the image to cover the view; otherwise the whole
                        // image fits inside it.
                        image.setScaleType(_feature._isImageScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                        if (!_feature._isImageSquare) {
                            ViewGroup.LayoutParams rect = image.getLayoutParams();
                            // Non-square images take the dimension width read in the constructor.
                            rect.width = _rectImageWidth;
                            image.setLayoutParams(rect);
                        }
                    }

                    if (_feature._hasFavorite) {
                        favoriteButton.setColors(colors);
                        favoriteButton.setOnClickListener(TimeFeedListFragment.this);
                    } else {
                        // INVISIBLE keeps the button's space, so rows line up; the binding below
                        // skips buttons that are not visible.
                        favoriteButton.setVisibility(View.INVISIBLE);
                    }
                    // Buttons should pass touches to list item rows
                    favoriteButton.setFocusable(false);
                    // A focusable button would stop the row itself from taking taps, and
                    // onListItemClick would then not fire.
                    favoriteButton.setFocusableInTouchMode(false);

                    if (_feature._hasShare) {
                        shareButton.setColors(colors);
                        shareButton.setOnClickListener(TimeFeedListFragment.this);
                    } else {
                        shareButton.setVisibility(View.INVISIBLE);
                    }
                    shareButton.setFocusable(false);
                    shareButton.setFocusableInTouchMode(false);

                    convertView.setTag(holder);
                }

                TimeItem item = getItem(position);
                if (item != null) {

                    if (_loadImages && holder.image != null) {
                        String imageLink = item._imageLink;
                        String imageUrl;
                        if (TextUtils.isEmpty(imageLink)) {
                            // Items with no image link show the feature's default image.
                            imageUrl = _defaultImageLink;
                        } else {
                            imageUrl = imageLink;
                        }
                        holder.image.setImageUrl(imageUrl, _volleyProvider.getImageLoader());
                    }

                    if (holder.title != null) {
                        CharSequence title = _isTitleHtml ? Html.fromHtml(item._title) : item._title;
                        holder.title.setText(title);
                    }

                    if (holder.subtitle != null) {
                        CharSequence subtitle = _isSubtitleHtml ? Html.fromHtml(item._subtitle) : item._subtitle;
                        holder.subtitle.setText(subtitle);
                    }

                    if (holder.date != null) {
                        Date stopDate = item._stopTime;
                        Date startDate = item._startTime;

                        // Four cases match the format strings chosen in the constructor. For
                        // example, with a day format and a stop format, the with-day format gets
                        // the day, start time and stop time.
                        if (_dayFormat != null) {
                            if (_stopTimeFormat != null) {
                                // The format string uses a fixed locale, while each date part was
                                // already formatted in the default locale.
                                String dateString = String.format(Locale.US, _dateStringFormat, _dayFormat.format(startDate),
                                        _startTimeFormat.format(startDate),
                                        _stopTimeFormat.format(stopDate));
                                holder.date.setText(dateString);
                            } else {
                                String dateString = String.format(Locale.US, _dateStringFormat, _dayFormat.format(startDate),
                                        _startTimeFormat.format(startDate));
                                holder.date.setText(dateString);
                            }
                        } else {
                            if (_stopTimeFormat != null) {
                                holder.date.setText(String.format(Locale.US, _dateStringFormat,
                                        _startTimeFormat.format(startDate), _stopTimeFormat.format(stopDate)));
                            } else {
                                // With neither a day format nor a stop format, only the start time
                                // is shown.
                                holder.date.setText(_startTimeFormat.format(startDate));
                            }
                        }
                    }

                    ColorableImageButton favoriteButton = holder.favoriteButton;
                    // The tag tells onClick which item the button belongs to, and the selected
                    // state is read again on each bind, since recycled rows change items.
                    if (favoriteButton.getVisibility() == View.VISIBLE) {
                        favoriteButton.setTag(item);
                        favoriteButton.setSelected(_favoriteManager.isFavorite(item));
                    }
                    View shareButton = holder.shareButton;
                    if (shareButton.getVisibility() == View.VISIBLE) {
                        shareButton.setTag(item);
                    }
                }
            }

            return convertView;
        }

        @Override
        public Date getDateForItem(int position) {
            // Gives an item's start time, or the current time when the position has no item.
            TimeItem item = getItem(position);
            if (item != null) {
                return item._startTime;
            }
            return new Date();
        }
    }

    /**
     * The swipe layout wraps the whole fragment root, so the pull is allowed only when the list
     * itself is visible and already at its top; otherwise a pull scrolls the list up.
     */
    public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context, null);
        }

        @Override
        public boolean canChildScrollUp() {
            // The list comes from the enclosing fragment, not from the views inside this layout.
            ListView list = getListView();
            return list.getVisibility() == View.VISIBLE && list.canScrollVertically(-1);
        }
    }
}
