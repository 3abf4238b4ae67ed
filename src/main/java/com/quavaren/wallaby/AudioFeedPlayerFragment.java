/*
 * Shows and controls playback of one item from an audio feed, in a compact or full-screen layout,
 * on top of an AudioManager that plays the media. The item list and selected index live in a
 * ViewModel. selectItem loads an item into the views and sends a now-playing broadcast; when asked
 * to play, it passes a play-limit check and an optional pre-roll ad before handing the item to the
 * AudioManager. AudioManager callbacks drive the play button, the spinner and a once-a-second
 * position ticker, while a bound DownloadService and local broadcasts keep the download and
 * favorite controls in step. onStart binds and registers, onStop undoes both, and
 * onActivityCreated makes the first selectItem call after onCreate has filled the ViewModel.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.collection.ArraySet;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.slider.Slider;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.InstreamaticSettings;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.InstreamaticUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.jacobsmedia.util.Formats;
import com.jacobsmedia.view.AlertDialogFragment;
import com.sagacom.themountain1059.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * The fragment is itself the listener for its seek bar, slider, download service, progress ring
 * and ad helper, so all those callbacks arrive here and share the fields below.
 */
public class AudioFeedPlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, Slider.OnChangeListener, DownloadService.DownloadServiceListener, ProgressRingController.OnClickListener, InstreamaticUtil.InstreamaticListener {

    //----------------------------------------
    // Constants and Members
    //----------------------------------------

    private static final String TAG = "AudioFeedPlayerFragment";

    public RegistrationClient registrationClient;
    /**
     * Set when a play-limit prompt says play is allowed, so the next selectItem with play skips
     * checkAndIncrementPlay once; it is cleared again when play goes ahead.
     */
    public boolean checkedPlayLimit;
    public InstreamaticUtil instreamaticUtil;
    public InstreamaticSettings instreamaticSettings;
    /**
     * Wall-clock time in milliseconds when doPreRoll last started an ad, zero until the first one;
     * it lives only in this fragment instance and is compared against instreamaticSettings.limit.
     */
    public long instreamaticLastPlayed;

    /**
     * Holds the item list and selected index; the ViewModel is kept across configuration changes,
     * so onCreate reads them from the arguments only when not restoring.
     */
    public FeedItemsViewModel _feedItemsViewModel;
    public ShareProvider _shareProvider;
    public VolleyProvider _volleyProvider;
    public EventTrackerInterface _eventTracker;
    public DownloadService _downloadService;
    public SharedPreferences _sharedPreferences;

    public boolean _autoplay;
    public float _playbackSpeed;

    public AudioRssFeed _feature;
    public FeedItem _item;
    public SimpleDateFormat _dateFormat;
    /**
     * Download record for the current item, or null when it has none; selectItem looks it up, and
     * the download callbacks, the delete and cancel dialogs and the deleted broadcast reset it.
     */
    public DownloadManager.Download _download;
    public boolean _isFullScreen;
    /**
     * Only read here: when set, it is told of the item list in onCreate and of every new selection
     * in selectItem.
     */
    public AudioFeedScrollerFragment _scrollerFragment;
    public FavoriteManager _favoriteManager;
    public DownloadManager _downloadManager;

    /**
     * True once the current item has been handed to the AudioManager, so a play click resumes with
     * play() instead of loading the item again; cleared when the loaded stream belongs to another
     * item or before a pre-roll.
     */
    public boolean _isMediaInitialized = false;
    /**
     * Position in milliseconds to seek to once a freshly loaded item reaches STATE_PLAYING; zero
     * means none, and it is reset after one use.
     */
    public long _restartPosition = 0;
    /**
     * Last position read by updateTime, reset to zero by selectItem; onPlayClick copies it into
     * _restartPosition so that reloading the same item resumes near where it was.
     */
    public long _lastPosition = 0;
    public AudioManager audioManager;
    /**
     * File names of downloads that are running; starts empty, is replaced with a copy from the
     * service when it connects, and is then kept current by the start, complete and cancel
     * callbacks.
     */
    public Set<String> _activeDownloads = Collections.emptySet();

    /**
     * Follows broadcast changes of the autoplay setting; a null value read from the intent is
     * ignored.
     */
    public final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean autoplay = AppSettingsCommon.getBooleanBroadcastValueForSetting(AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, intent);
            if (autoplay != null) {
                setAutoplay(autoplay);
            }
        }
    };

    // Download Service connection
    public final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            _downloadService = ((DownloadService.LocalBinder)service).getService();
            // Copied into a mutable ArraySet, which the download callbacks add to and remove from;
            // the set is then handed to the AudioManager.
            _activeDownloads = new ArraySet<>(_downloadService.getActiveDownloads());
            audioManager.setActiveDownloads(_activeDownloads);
            _downloadService.addListener(AudioFeedPlayerFragment.this);
            // selectItem ran before the active set was known, so a download already running shows
            // its progress now.
            if (_download != null && _activeDownloads.contains(_download.fileName)) {
                updatePlayerDownloadProgress(_download, true);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes onStop skip removeListener for a service that is
            // already gone.
            _downloadService = null;
        }
    };

    /**
     * Registered in onStart for this feature's favorite action and for the download-deleted
     * action, each only if the feature supports it; any action other than download-deleted is
     * treated as a favorite change.
     */
    public final BroadcastReceiver _changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED".equals(intent.getAction())) {
                // Only the deletion of the current item's file resets the download state; other
                // file names are ignored.
                if (_download != null && _download.fileName != null && _download.fileName.equals(intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME"))) {
                    _download = null;
                    updatePlayerDownloadProgress(null, false);
                }
            } else if (_item != null && _favoriteButton != null && _favoriteManager != null) {
                // Re-reads the favorite flag for the current item from the manager instead of
                // reading a value from the intent.
                _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));
            }
        }
    };

    public final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the position once a second while playing. Removing itself first keeps a single
     * pending copy even when showPlaying posts it again; showStopped and onDestroy stop it.
     */
    public final Runnable _playerUpdater = new Runnable() {
        public void run() {
            _handler.removeCallbacks(this);
            updateTime();
            _handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
        }
    };

    // Views
    public View _progress;
    public ColorableImageButton _playButton;
    public SeekBar _seekBar;
    public Slider _sliderV5;
    public TextView _title;
    public TextView _time;
    public ColorableImageButton _favoriteButton;
    public ColorableImageButton _shareButton;
    public Button _autoplayButton;
    public ColorableImageButton _autoplayButtonV5;
    public Button _downloadButton;
    public ColorableImageButton _downloadButtonV5;
    public View _downloadProgressContainer;
    /**
     * Drives the ring shown while a download runs; it is created in onCreateView and reports
     * clicks to onClick, which offers to cancel.
     */
    public ProgressRingController _downloadProgressController;

    // Dividers and full screen views
    public View _playerTop;
    public View _playerBottom;
    public TextView _speedButton;
    public ColorableImageButton _rewindButton;
    public ColorableImageButton _forwardButton;
    public TextView _featureTitle;
    public TextView _subtitle;
    public TextView _date;
    public TextView _author;
    public NetworkImageView _image;
    public ImageView _overlay;
    public ColorableImageButton _previousButton;
    public ColorableImageButton _nextButton;
    public TextView _remainingTime;

    //----------------------------------------
    // Implementation
    //----------------------------------------

    public static Bundle makeArguments(AudioRssFeed feature, ArrayList<FeedItem> items, int selectedIndex, boolean isFullScreen, boolean playOnCreate) {
        // Builds the bundle that onCreate and onActivityCreated read: feature, items, selected
        // index, full-screen flag and whether to start playing at once. selectItem reuses it for
        // the full-screen now-playing broadcast.
        Bundle args = new Bundle(5);
        args.putParcelable("com.quavaren.wallaby.Feature", feature);
        args.putParcelableArrayList("com.quavaren.wallaby.Items", items);
        args.putInt("com.quavaren.wallaby.SelectedIndex", selectedIndex);
        args.putBoolean("com.quavaren.wallaby.FullScreen", isFullScreen);
        args.putBoolean("com.quavaren.wallaby.PlayOnCreate", playOnCreate);

        return args;
    }

    // Lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must provide sharing, image loading, event tracking and the
        // registration client; any missing interface becomes a ClassCastException naming all four.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface) context;
            registrationClient = ((FeatureSupportInterface) context).getRegistrationClient();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement " +
                    "ShareProvider, " +
                    "VolleyProvider, " +
                    "EventTrackerInterface, and " +
                    "FeatureSupportInterface");
        }

        // A new AudioManager is created on each attach, with callbacks that keep this fragment's
        // views in step with the player. Each callback compares the player's stream URL with the
        // current item's media link, so state from a different item is not shown on this one.
        audioManager = new AudioManager(context, this) {
            @Override
            public void onConnected() {
                Log.d(TAG, "onConnected");
                if (_item != null) {
                    // Example: while stopped, the player moved from item 2 to item 3;
                    // onMediaIdChanged finds item 3 and selects it without playing, so the check
                    // below then matches the new _item.
                    String streamUrl = audioManager.getStreamUrl();
                    // The player may have moved on, by autoplay, while this fragment was stopped.
                    if (streamUrl != null && !_item.getMediaLink().equals(streamUrl)) {
                        onMediaIdChanged();
                    }
                    // This is a separate test, not an else: after onMediaIdChanged, _item may now
                    // match, and if no item matched it stays unequal and nothing more is shown.
                    if (_item.getMediaLink().equals(streamUrl)) {
                        if (audioManager.isPlaying()) {
                            _isMediaInitialized = true;
                            showPlaying(audioManager.isBuffering());
                        } else {
                            // A paused player keeps its position, so the media counts as
                            // initialized and a play click resumes; any other stopped state makes
                            // the next click load the item again.
                            _isMediaInitialized = audioManager.isPaused();
                            showStopped();
                            if (_isMediaInitialized) {
                                updateTime();
                            }
                        }
                    }
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                Log.d(TAG, "onPlaybackStateChanged: " + state);
                // Updates for a stream other than the current item mark it uninitialized, so a
                // later play click loads this item instead of resuming the other one.
                if (_item != null && _item.getMediaLink().equals(audioManager.getStreamUrl())) {
                    switch (state) {
                        case PlaybackStateCompat.STATE_NONE:
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_ERROR:
                            showStopped();
                            break;

                        case PlaybackStateCompat.STATE_PLAYING:
                            _isMediaInitialized = true;
                            // Applies the position onPlayClick saved when it reloaded the item,
                            // then clears it so later PLAYING states don't seek back.
                            if (_restartPosition > 0) {
                                audioManager.seekTo(_restartPosition);
                                _restartPosition = 0;
                            }
                            showPlaying(false);
                            break;

                        case PlaybackStateCompat.STATE_FAST_FORWARDING:
                        case PlaybackStateCompat.STATE_REWINDING:
                        case PlaybackStateCompat.STATE_BUFFERING:
                            _isMediaInitialized = true;
                            showPlaying(true);
                            break;
                    }
                } else {
                    _isMediaInitialized = false;
                    showStopped();
                }
            }

            @Override
            public void onMediaIdChanged() {
                String streamUrl = audioManager.getStreamUrl();
                Log.d(TAG, "onMediaIdChanged: " + streamUrl);
                // Looks for the item whose media link equals the player's stream URL and selects
                // it without starting play; if links repeat, the first match wins.
                if (streamUrl != null && _feedItemsViewModel != null && _feedItemsViewModel.items != null) {
                    int size = _feedItemsViewModel.items.size();
                    for (int i = 0; i < size; i++) {
                        if (streamUrl.equals(_feedItemsViewModel.items.get(i).getMediaLink())) {
                            // Play is false because the player is already on this stream;
                            // selectItem only brings the views and the ViewModel in line with it.
                            selectItem(i, false);
                            return;
                        }
                    }
                }

                // Could not match stream URL
                showStopped();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the list and index survive configuration changes together
        // with the fragment.
        _feedItemsViewModel = new ViewModelProvider(this).get(FeedItemsViewModel.class);

        // onSaveInstanceState writes only the feature and the full-screen flag, so a saved bundle
        // holding the feature replaces the arguments for those two values while the items stay in
        // the ViewModel.
        Bundle args = savedInstanceState;
        if (args == null || !args.containsKey("com.quavaren.wallaby.Feature")) {
            // Not restoring saved state, take the items from the arguments
            args = getArguments();
            if (args != null) {
                _feedItemsViewModel.items = args.getParcelableArrayList("com.quavaren.wallaby.Items");
                _feedItemsViewModel.selectedIndex = args.getInt("com.quavaren.wallaby.SelectedIndex");
            }
        }

        // These fields must be set here: onCreateView, onStart and onStop read _feature without a
        // null check.
        Context context = getActivity();
        if (args != null && context != null) {
            _feature = args.getParcelable("com.quavaren.wallaby.Feature");
            _isFullScreen = args.getBoolean("com.quavaren.wallaby.FullScreen");
            // Favorites are kept per feature id.
            _favoriteManager = FavoriteManager.getInstance(context, _feature.getId(), false);
            _downloadManager = DownloadManager.getInstance(context);
            _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

            // Autoplay and playback speed come from the shared settings file and default to off
            // and 1.0.
            _autoplay = _sharedPreferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);
            _playbackSpeed = _sharedPreferences.getFloat("com.quavaren.wallaby.PODCAST_SPEED", 1.0f);

            // The ad helper exists only when the feature carries ad settings; a null
            // instreamaticUtil is what makes selectItem, onPlayClick and doPreRoll skip the
            // pre-roll.
            instreamaticSettings = _feature.getInstreamaticSettings();
            if (instreamaticSettings != null && getContext() != null) {
                instreamaticUtil = new InstreamaticUtil(getContext(), true, this);
                instreamaticUtil.setSettings(instreamaticSettings);
            }
        }

        // As a public field, _scrollerFragment is only non-null here if it was assigned before
        // onCreate ran.
        if (_scrollerFragment != null) {
            _scrollerFragment.onItemsChanged(_feedItemsViewModel.items);
            _scrollerFragment.onSelectedItemChanged(_feedItemsViewModel.selectedIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The full-screen flag picks the layout, and several views below exist in only one of the
        // two layouts, hence the null checks.
        int layoutResId = _isFullScreen ? R.layout.audio_rss_feed_full_player_v5 : R.layout.audio_rss_feed_player_v5;
        View layout = inflater.inflate(layoutResId, container, false);

        // Steal touch events
        layout.setOnTouchListener((view, event) -> true);

        // Get views
        _progress = layout.findViewById(R.id.audioFeedPlayerProgress);
        _playButton = layout.findViewById(R.id.audioFeedPlayerPlayButton);

        _seekBar = layout.findViewById(R.id.audioFeedPlayerSeekBar);
        _sliderV5 = layout.findViewById(R.id.audioFeedPlayerSliderV5);

        _title = layout.findViewById(R.id.audioFeedPlayerTitle);
        _time = layout.findViewById(R.id.audioFeedPlayerTime);
        _favoriteButton = layout.findViewById(R.id.audioFeedPlayerFavoriteButton);
        _shareButton = layout.findViewById(R.id.audioFeedPlayerShareButton);

        _autoplayButton = layout.findViewById(R.id.audioFeedPlayerAutoplayButton);
        _autoplayButtonV5 = layout.findViewById(R.id.audioFeedPlayerAutoplayButtonV5);
        _downloadButton = layout.findViewById(R.id.audioFeedPlayerDownloadButton);
        _downloadButtonV5 = layout.findViewById(R.id.audioFeedPlayerDownloadButtonV5);

        _downloadProgressContainer = layout.findViewById(R.id.audioFeedPlayerDownloadProgressContainer);

        _playerTop = layout.findViewById(R.id.audioFeedPlayerDividerTop);
        _playerBottom = layout.findViewById(R.id.audioFeedPlayerDividerBottom);
        _speedButton = layout.findViewById(R.id.audioFeedPlayerSpeedButton);
        _rewindButton = layout.findViewById(R.id.audioFeedPlayerRewindButton);
        _forwardButton = layout.findViewById(R.id.audioFeedPlayerForwardButton);
        _featureTitle = layout.findViewById(R.id.audioFeedPlayerFeatureTitle);
        _subtitle = layout.findViewById(R.id.audioFeedPlayerSubtitle);
        _date = layout.findViewById(R.id.audioFeedPlayerDate);
        _author = layout.findViewById(R.id.audioFeedPlayerAuthor);
        _image = layout.findViewById(R.id.audioFeedPlayerImage);
        _overlay = layout.findViewById(R.id.audioFeedPlayerOverlay);
        _previousButton = layout.findViewById(R.id.audioFeedPlayerPrevButton);
        _nextButton = layout.findViewById(R.id.audioFeedPlayerNextButton);
        _remainingTime = layout.findViewById(R.id.audioFeedPlayerTimeRemaining);

        // Apply colors
        FeatureColors colors = _feature.getColors();
        // Feature colors are optional; black text on white is used where one is missing.
        @ColorInt int foreground = Color.BLACK;
        Integer featureColor = colors.getForeground();
        if (featureColor != null) {
            foreground = featureColor;
        }
        @ColorInt int background = Color.WHITE;
        featureColor = colors.getBackground();
        if (featureColor != null) {
            background = featureColor;
        }
        layout.setBackgroundColor(background);
        _title.setTextColor(foreground);
        _time.setTextColor(foreground);
        _playButton.setColors(colors);



        // Unsupported favorite and share buttons become INVISIBLE rather than GONE, so they still
        // take up their space.
        if (_feature.hasFavorite()) {
            _favoriteButton.setColors(colors);
        } else {
            _favoriteButton.setVisibility(View.INVISIBLE);
        }

        if (_feature.hasShare()) {
            _shareButton.setColors(colors);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }


        if (_seekBar != null) {
            _seekBar.setOnSeekBarChangeListener(this);
            // Both seek controls run from 0 to 1000, a per-mille of the duration that updateTime
            // and the change listeners convert to and from milliseconds.
            _seekBar.setMax(1000);
            _seekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
            _seekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        }

        if (_sliderV5 != null) {
            _sliderV5.addOnChangeListener(this);
            _sliderV5.setValueTo(1000);
            // Labels the thumb with a time: a value of 250 on a 240000 ms item shows the time for
            // 60000 ms.
            _sliderV5.setLabelFormatter(value -> Formats.formatTime((long) value * audioManager.getDuration() / 1000));

            ColorStateList colorStateListForeground = ColorStateList.valueOf(foreground);
            // The halo and inactive track use the foreground color at 24% opacity; 255 * 24 / 100
            // is 61 in integer arithmetic.
            ColorStateList colorStateListBackground = ColorStateList.valueOf(ColorUtils.setAlphaComponent(foreground, 255 * 24 / 100));

            _sliderV5.setThumbTintList(colorStateListForeground);
            _sliderV5.setHaloTintList(colorStateListBackground);
            _sliderV5.setTrackActiveTintList(colorStateListForeground);
            _sliderV5.setTrackInactiveTintList(colorStateListBackground);
        }

        if (_speedButton != null) {
            _speedButton.setTextColor(colors.getButtonBackground());
            // Any stored speed above 1.0 shows the 2x label; the click handler only ever stores
            // 1.0 or 2.0.
            _speedButton.setText(_playbackSpeed > 1.0f ?
                    R.string.feature_feed_speed_2x :
                    R.string.feature_feed_speed_1x);
        }

        if (_rewindButton != null) {
            // Only 30 and 60 have their own icons; any other skip length shows the 15-second icon,
            // while seekRewind still gets the feature's own value.
            switch (_feature.getRewindSkip()) {
                case 30:
                    _rewindButton.setImageResource(R.drawable.ic_rewind_30);
                    break;
                case 60:
                    _rewindButton.setImageResource(R.drawable.ic_rewind_60);
                    break;
                default:
                    _rewindButton.setImageResource(R.drawable.ic_rewind_15);
            }

            _rewindButton.setColors(colors);
        }

        if (_forwardButton != null) {
            switch (_feature.getForwardSkip()) {
                case 30:
                    _forwardButton.setImageResource(R.drawable.ic_forward_30);
                    break;
                case 60:
                    _forwardButton.setImageResource(R.drawable.ic_forward_60);
                    break;
                default:
                    _forwardButton.setImageResource(R.drawable.ic_forward_15);
            }

            _forwardButton.setColors(colors);
        }

        ColorStateList buttonTextColor = colors.getButtonText();
        if (_autoplayButton != null) {
            _autoplayButton.setTextColor(buttonTextColor);
            _autoplayButton.setBackground(colors.getButtonBackgroundDrawable());
        }
        if (_autoplayButtonV5 != null) {
            _autoplayButtonV5.setColors(colors);
        }

        // Applies the stored value to the new buttons and the AudioManager; the preference is not
        // rewritten because the value is unchanged.
        setAutoplay(_autoplay);
        if (_downloadButton != null) {
            // Without download support, the view at index 1 in the autoplay button's parent is
            // hidden, not _downloadButton itself.
            if (_feature.hasDownload()) {
                _downloadButton.setTextColor(buttonTextColor);
                _downloadButton.setBackground(colors.getButtonBackgroundDrawable());
            } else {
                // Hide download button
                ((ViewGroup) _autoplayButton.getParent()).getChildAt(1).setVisibility(View.GONE);
            }
        }
        if (_downloadButtonV5 != null) {
            if (_feature.hasDownload()) {
                _downloadButtonV5.setColors(colors);
            } else {
                // Hide download button
                _downloadButtonV5.setVisibility(_isFullScreen ? View.INVISIBLE : View.GONE);
            }
        }

        // The ring's max of 100 matches the percentages the download service reports.
        _downloadProgressController = new ProgressRingController(_downloadProgressContainer,
                R.id.audioFeedPlayerDownloadProgress,
                R.id.audioFeedPlayerDownloadProgressLabel);

        _downloadProgressController.setMax(100);
        _downloadProgressController.setForeground(foreground);
        _downloadProgressController.setProgressColors(buttonTextColor.getDefaultColor(),
                colors.getButtonDisabled());

        _downloadProgressController.setOnClickListener(this);


        // The compact layout only tints its dividers; the full-screen branch styles the extra
        // detail views and hides those whose tag is not shown in content.
        if (!_isFullScreen) {
            // Set the dividers to buttonNormal color
            Integer buttonNormalColor = colors.getButtonNormal();
            @ColorInt int color = buttonNormalColor != null ? buttonNormalColor : Color.BLACK;
            if (_playerTop != null) _playerTop.setBackgroundColor(color);
            if (_playerBottom != null) _playerBottom.setBackgroundColor(color);
        } else {
            // Configure the full screen views
            if (_featureTitle != null) {
                _featureTitle.setTextColor(foreground);
                _featureTitle.setText(_feature.getName());
            }

            XmlTagSettings tagSettings = _feature.getTitleTag();
            if (tagSettings == null || !tagSettings.isInContent()) {
                _title.setVisibility(View.GONE);
            }

            if (_subtitle != null) {
                tagSettings = _feature.getSubtitleTag();
                if (tagSettings != null && tagSettings.isInContent()) {
                    _subtitle.setTextColor(foreground);
                } else {
                    _subtitle.setVisibility(View.GONE);
                }
            }

            if (_date != null) {
                tagSettings = _feature.getDateTag();
                if (tagSettings != null && tagSettings.isInContent()) {
                    // The date formatter exists only when the date is shown in full screen, and
                    // selectItem writes the date only when it is set.
                    _dateFormat = new SimpleDateFormat(tagSettings.getOutputFormat(), Locale.getDefault());
                    _date.setTextColor(foreground);
                } else {
                    _date.setVisibility(View.GONE);
                }
            }

            if (_author != null) {
                tagSettings = _feature.getAuthorTag();
                if (tagSettings != null && tagSettings.isInContent()) {
                    _author.setTextColor(foreground);
                } else {
                    _author.setVisibility(View.GONE);
                }
            }

            if (_image != null)
                _image.setScaleType(_feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);

            // mutate() gives this view its own drawable state, so tinting the overlay with the
            // background color leaves other users of the same drawable unchanged.
            if (_overlay != null)
                _overlay.getDrawable().mutate().setColorFilter(background, PorterDuff.Mode.MULTIPLY);

            if (_previousButton != null) _previousButton.setColors(colors);
            if (_nextButton != null) _nextButton.setColors(colors);

            if (_remainingTime != null) _remainingTime.setTextColor(foreground);
        }



        // Set click handlers
        if (_playButton != null) _playButton.setOnClickListener(v -> onPlayClick(_feature.isPreroll()));

        if (_previousButton != null) {
            // Moves within the list and plays at once; previous does nothing on the first item and
            // next does nothing on the last.
            _previousButton.setOnClickListener(v -> {
                if (_feedItemsViewModel.items != null) {
                    int index = _feedItemsViewModel.selectedIndex;
                    if (index > 0) {
                        selectItem(index - 1, true);
                    }
                }
            });
        }

        if (_nextButton != null) {
            _nextButton.setOnClickListener(v -> {
                if (_feedItemsViewModel.items != null) {
                    int index = _feedItemsViewModel.selectedIndex;
                    if (index < _feedItemsViewModel.items.size() - 1) {
                        selectItem(index + 1, true);
                    }
                }
            });
        }

        if (_autoplayButton != null) _autoplayButton.setOnClickListener(v -> setAutoplay(!_autoplay));
        if (_autoplayButtonV5 != null) _autoplayButtonV5.setOnClickListener(v -> setAutoplay(!_autoplay));

        if (_downloadButton != null) {
            // The older button starts a download when there is none and offers deletion only once
            // the download is complete; any other state does nothing.
            _downloadButton.setOnClickListener(v -> {
                if (_download == null) {
                    // Start download
                    doDownload();
                } else if (_download.completed) {
                    // Show delete prompt
                    deleteDownload();
                }
            });
        }

        if (_downloadButtonV5 != null) {
            // The V5 button offers deletion whenever a download record exists; while a download
            // runs it is hidden and the progress ring takes clicks instead.
            _downloadButtonV5.setOnClickListener(v -> {
                if (_download == null) {
                    // Start download
                    doDownload();
                } else {
                    // Show delete prompt
                    deleteDownload();
                }
            });
        }

        if (_favoriteButton != null) {
            _favoriteButton.setOnClickListener(v -> {
                // Toggles the view first, then stores the choice; only adding a favorite is
                // tracked as an event.
                boolean selected = !_favoriteButton.isSelected();
                _favoriteButton.setSelected(selected);
                _favoriteManager.setItemSelected(_item, selected);
                if (selected) {
                    _eventTracker.trackFeatureEvent(EventTrackerInterface.CATEGORY_AUDIO_RSS_FEED,
                            _feature, EventTrackerInterface.EVENT_FEATURE_FAVORITE, _item.getTitle());
                }
            });
        }

        if (_shareButton != null) {
            _shareButton.setOnClickListener(v -> {
                // The feature's share link takes precedence; without one, the item's media link is
                // shared.
                String link = _feature.getShareLink();
                if (link == null) {
                    link = _item.getMediaLink();
                }
                _shareProvider.doShare(AudioFeedPlayerFragment.class.getName(), _item.getTitle(), link, _item.getDateString(), _item.getImageLink(), _feature, EventTrackerInterface.CATEGORY_AUDIO_RSS_FEED);
            });
        }

        if (_speedButton != null) {
            _speedButton.setOnClickListener(v -> {
                // Switches between 1.0 and 2.0, applies the speed to the player at once and stores
                // it, so onCreate restores it next time.
                if (_playbackSpeed > 1.0f) {
                    _playbackSpeed = 1.0f;
                    ((TextView)v).setText(R.string.feature_feed_speed_1x);
                } else {
                    _playbackSpeed = 2.0f;
                    ((TextView)v).setText(R.string.feature_feed_speed_2x);
                }

                audioManager.setPlaybackSpeed(_playbackSpeed);
                _sharedPreferences.edit().putFloat("com.quavaren.wallaby.PODCAST_SPEED", _playbackSpeed).apply();
            });
        }

        if (_rewindButton != null) {
            _rewindButton.setOnClickListener(v -> {
                // Skip lengths come from the feature and are passed unchanged to the AudioManager.
                audioManager.seekRewind(_feature.getRewindSkip());
            });
        }

        if (_forwardButton != null) {
            _forwardButton.setOnClickListener(v -> {
                audioManager.seekForward(_feature.getForwardSkip());
            });
        }

        return layout;
    }

    @Override
    public void onDestroyView() {
        // Only the views are released; the fragment, its AudioManager and the ViewModel stay, and
        // showStopped checks _playButton for null because of this.
        super.onDestroyView();

        // Release references to allow garbage collection
        _progress = null;
        _playButton = null;

        _seekBar = null;
        _sliderV5 = null;

        _title = null;
        _time = null;
        _favoriteButton = null;
        _shareButton = null;

        _autoplayButton = null;
        _autoplayButtonV5 = null;
        _downloadButton = null;
        _downloadButtonV5 = null;

        _downloadProgressContainer = null;

        _playerTop = null;
        _playerBottom = null;
        _speedButton = null;
        _rewindButton = null;
        _forwardButton = null;
        _featureTitle = null;
        _subtitle = null;
        _date = null;
        _author = null;
        _image = null;
        _overlay = null;
        _previousButton = null;
        _nextButton = null;
        _remainingTime = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the position ticker so no update runs after the fragment is gone, then releases
        // the download manager's context.
        _handler.removeCallbacks(_playerUpdater);
        _downloadManager.clean();
        _downloadManager.setContext(null);

        if (instreamaticUtil != null) instreamaticUtil.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the feature and full-screen flag are saved; the item list and selection are kept in
        // the ViewModel.
        outState.putParcelable("com.quavaren.wallaby.Feature", _feature);
        outState.putBoolean("com.quavaren.wallaby.FullScreen", _isFullScreen);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated");

        // The first selection happens here, after onCreate has filled the ViewModel and
        // onCreateView has created the views that selectItem writes to.
        int selectedIndex = _feedItemsViewModel.selectedIndex;
        // Call selectItem, play unless the arguments say not to
        Bundle args = getArguments();
        boolean playOnCreate = true;
        if (args != null) {
            playOnCreate = args.getBoolean("com.quavaren.wallaby.PlayOnCreate", true);
        }
        // PlayOnCreate defaults to true, so arguments built without it start playback.
        selectItem(selectedIndex, playOnCreate);
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = getActivity();
        if (context != null) {
            // Binding is requested only for features with downloads, and onStop unbinds under the
            // same test, so the two calls stay paired.
            if (_feature.hasDownload()) {
                context.bindService(new Intent(context, DownloadService.class), _downloadServiceConnection, Context.BIND_AUTO_CREATE);
            }

            IntentFilter intentFilter = new IntentFilter();
            if (_feature.hasFavorite()) {
                intentFilter.addAction(FavoriteManager.getIntentActionForId(_feature.getId()));
            }
            if (_feature.hasDownload()) {
                intentFilter.addAction("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED");
            }
            // The change receiver is registered only if at least one action applies.
            if (intentFilter.countActions() > 0) {
                LocalBroadcastManager.getInstance(context).registerReceiver(_changeReceiver, intentFilter);
            }

            AppSettingsCommon.registerSettingChangeReceiverForSetting(context, AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _settingChangedReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Context context = getActivity();
        if (context != null) {
            // The listener is removed only while connected; binding was requested in onStart only
            // for features with downloads.
            if (_downloadService != null) {
                _downloadService.removeListener(this);
                _downloadService = null;
            }
            if (_feature.hasDownload()) {
                context.unbindService(_downloadServiceConnection);
            }

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.unregisterReceiver(_changeReceiver);
            localBroadcastManager.unregisterReceiver(_settingChangedReceiver);
        }
    }

    // Player Controls
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Seeks only for user drags and only once media is loaded; the setProgress calls in
        // updateTime report fromUser as false. Example: progress 250 on a 600000 ms item seeks to
        // 150000 ms.
        if (fromUser && _isMediaInitialized) {
            audioManager.seekTo(progress * audioManager.getDuration() / 1000);
            updateTime();
        }
    }

    @Override
    public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
        if (fromUser && _isMediaInitialized) {
            // The float value is cast to long before multiplying, so a value of 500.7 on a 600000
            // ms item seeks to 300000 ms.
            audioManager.seekTo((long) value * audioManager.getDuration() / 1000);
            updateTime();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    // Download Service Listener
    @Override
    public void onFileProgressUpdate(int percentComplete, String fileName) {
        Log.d(TAG, "onFileProgressUpdate: " + fileName + " " + percentComplete + "%");
        // Progress for other files is ignored; the percentage is stored on the record so a later
        // updatePlayerDownloadProgress shows the same value.
        if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
            _download.percent = percentComplete;
            _downloadProgressController.setProgress(percentComplete);
            _downloadProgressController.updateLabel(percentComplete);
        }
    }

    @Override
    public void onFileDownloadStarted(String fileName) {
        Log.d(TAG, "onFileDownloadStarted: " + fileName);
        // Added before the lookup, so a later selectItem treats this file as running.
        _activeDownloads.add(fileName);
        if (_download == null) {
            // With no record yet for the current item, the download manager is asked, so a new
            // download of the current item gets a record here.
            _download = _downloadManager.getDownload(_item);
        }
        if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
            updatePlayerDownloadProgress(_download, true);
        }
    }

    @Override
    public void onFileDownloadComplete(String fileName) {
        Log.d(TAG, "onFileDownloadComplete: " + fileName);
        // Completion keeps the record and shows the finished state; a download of another file is
        // only removed from the set.
        _activeDownloads.remove(fileName);
        if (_download == null) {
            _download = _downloadManager.getDownload(_item);
        }
        if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
            updatePlayerDownloadProgress(_download, false);
        }
    }

    @Override
    public void onFileDownloadCanceled(String fileName) {
        Log.d(TAG, "onFileDownloadCanceled: " + fileName);
        _activeDownloads.remove(fileName);
        // Canceling the current item's download drops the record, so the download button comes
        // back.
        if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
            _download = null;
            updatePlayerDownloadProgress(null, false);
        }
    }

    // Progress ring click (cancel download)
    @Override
    public void onClick(ProgressRingController controller) {
        // Opened from the progress ring while a download runs; confirming cancels it through the
        // bound service and resets the view without waiting for the cancel callback.
        if (_download != null) {
            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(_download.episodeName, getString(R.string.audio_download_cancel_confirmation), true);
            dialogFragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton() {
                    _eventTracker.trackFeatureEvent(AudioRssFeed.TAG, _feature, EventTrackerInterface.EVENT_FEATURE_DOWNLOAD_CANCEL);

                    _downloadService.cancelDownload(_download.fileName);

                    // Set download to null then update the progress bar
                    _download = null;
                    updatePlayerDownloadProgress(null, false);
                }

                @Override
                public void onAlertDialogNegativeButton() {
                }

                @Override
                public void onAlertDialogNeutralButton(AlertDialogFragment dialogFragment) {
                    dialogFragment.dismiss();
                }
            });
            dialogFragment.show(getChildFragmentManager(), "alert");
        }
    }

    // Select and play item
    public void selectItem(int index, boolean play) {
        // items must be set before this is called; an empty list leaves the views as they are. An
        // index outside the list, such as 5 in a list of 3, falls back to the first item.
        int count = _feedItemsViewModel.items.size();
        if (count == 0) {
            // Empty list
            return;
        }

        if (index >= count || index < 0) {
            // Bounds check, start over
            index = 0;
        }

        if (_scrollerFragment != null) {
            _scrollerFragment.onSelectedItemChanged(index);
        }
        _feedItemsViewModel.selectedIndex = index;

        _item = _feedItemsViewModel.items.get(index);
        _download = _downloadManager.getDownload(_item);
        // A download counts as running only while its file name is in the active set; the log
        // shows the local file path for a finished download and the media link otherwise.
        boolean isDownloading = _download != null && _activeDownloads.contains(_download.fileName);
        Log.d(TAG, "playing: " + (_download != null && !isDownloading ? _download.filePath : _item.getMediaLink()));

        // For HTML titles the title view gets the styled text, while the broadcasts below get its
        // plain-text form.
        String title = _feature.getTitleTag().isHtml() ? Html.fromHtml(_item.getTitle()).toString() : _item.getTitle();
        _title.setText(_feature.getTitleTag().isHtml() ? Html.fromHtml(_item.getTitle()) : title);
        _time.setText(R.string.video_default_time);
        if (_seekBar != null) _seekBar.setProgress(0);
        if (_sliderV5 != null) _sliderV5.setValue(0);
        _lastPosition = 0;

        _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));

        updatePlayerDownloadProgress(_download, isDownloading);


        if (_isFullScreen) {
            // Set text values
            if (_subtitle != null) _subtitle.setText(_feature.getSubtitleTag().isHtml() ? Html.fromHtml(_item.getSubtitle()) : _item.getSubtitle());
            if (_date != null && _dateFormat != null) _date.setText(_item.getDateString(_dateFormat));
            if (_author != null) _author.setText(_feature.getAuthorTag().isHtml() ? Html.fromHtml(_item.getAuthor()) : _item.getAuthor());
            if (_remainingTime != null) _remainingTime.setText(R.string.video_default_time);

            if (_image != null) _image.setImageUrl(_item.getImageLink(), _volleyProvider.getImageLoader());
            if (_previousButton != null) _previousButton.setEnabled(index > 0);
            if (_nextButton != null) _nextButton.setEnabled(index < count - 1);

            // The full-screen broadcast carries arguments that reopen this player on the same item
            // with play on create set.
            Bundle args = makeArguments(_feature, _feedItemsViewModel.items, index, true, true);
            NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, AudioFeedPlayerFragment.class.getName(), args, title, title, null);
        } else {
            // The compact layout's broadcast points at AudioRssFeedFragment instead, with its own
            // keys and IS_IN_SCROLLER set to false.
            Bundle args = new Bundle(3);
            args.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
            args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
            args.putInt("com.quavaren.wallaby.SELECTED_INDEX", index);
            NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, AudioRssFeedFragment.class.getName(), args, title, title, null);
        }

        if (play) {
            // The play counter is checked and incremented only when no earlier prompt allowed play
            // and a registration client exists; a null prompt means play may go ahead.
            PlayLimitPrompt playLimitPrompt = checkedPlayLimit || registrationClient == null ? null : registrationClient.checkAndIncrementPlay(true);

            if (playLimitPrompt == null) {
                // Allow play
                checkedPlayLimit = false;
                // The ad plays first, with the media marked uninitialized and the player shown
                // stopped, so that onPlayClick after the ad, or with no ad due, starts the item
                // from the beginning.
                if (instreamaticUtil != null) {
                    // Show ad first
                    _isMediaInitialized = false;
                    showStopped();
                    doPreRoll();
                } else {
                    // Start play
                    _isMediaInitialized = true;
                    audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                    audioManager.setPlaybackSpeed(_playbackSpeed);
                }
            } else {
                // Show play limit prompt
                checkedPlayLimit = playLimitPrompt.isPlayAllowed();
                // The prompt offers sign-up or skip. checkedPlayLimit has just been set from
                // isPlayAllowed, so if play is allowed, the selectItem call made on skip or cancel
                // bypasses the counter and plays; otherwise it only reselects the item without
                // playing.
                String positiveButtonText = playLimitPrompt.getSignUpButton();
                String negativeButtonText = playLimitPrompt.getSkipButton();
                // A final copy is needed for the dialog callbacks, because index may have been
                // reassigned to 0 above and so cannot be captured directly.
                final int promptIndex = index;

                AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(playLimitPrompt.getMessage(), positiveButtonText, negativeButtonText);
                dialogFragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton() {
                        // Do sign up
                        if (getActivity() != null) {
                            registrationClient.sendUserTo(RegistrationClient.PROMPT_TYPE_AUDIO_PLAY, getActivity());
                        }
                    }

                    @Override
                    public void onAlertDialogNegativeButton() {
                        // The registration client is handed back to the prompt before
                        // isPlayAllowed is read again.
                        playLimitPrompt.setPlayLimitClient(registrationClient);
                        Log.d(TAG, "playLimitPrompt being called again");
                        selectItem(promptIndex, playLimitPrompt.isPlayAllowed());
                    }

                    @Override
                    public void onAlertDialogNeutralButton(AlertDialogFragment dialogFragment) {
                        if (dialogFragment != null) {
                            dialogFragment.dismiss();
                        }
                    }
                });

                // Dismissing the dialog by back or an outside tap does the same as the skip
                // button.
                dialogFragment.setOnCancelListener(dialog -> {
                    playLimitPrompt.setPlayLimitClient(registrationClient);
                    Log.d(TAG, "playLimitPrompt being called again");
                    selectItem(promptIndex, playLimitPrompt.isPlayAllowed());
                });
                dialogFragment.show(getChildFragmentManager(), "alert");
            }
        }
    }

    /**
     * Always pushes the value to both buttons and the AudioManager, but writes the preference only
     * when it differs from _autoplay, so applying the stored value does not rewrite it.
     */
    public void setAutoplay(boolean autoplay) {
        if (_autoplayButton != null) {
            _autoplayButton.setSelected(autoplay);
        }

        if (_autoplayButtonV5 != null) {
            _autoplayButtonV5.setSelected(autoplay);
        }

        audioManager.setAutoplay(autoplay);

        if (autoplay != _autoplay) {
            _autoplay = autoplay;
            if (_sharedPreferences != null) {
                _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", autoplay).apply();
            }
        }
    }

    public void updateTime() {
        // Does nothing when the layout has neither seek control, which includes any time after
        // onDestroyView.
        if (_seekBar == null && _sliderV5 == null) {
            return;
        }

        long position = audioManager.getPosition();
        _lastPosition = position;
        long duration = audioManager.getDuration();
        if (duration > 0) {
            // Example: 90000 ms into a 360000 ms item gives 250 of 1000. The elapsed text changes
            // only once the duration is known.
            int progress = (int) (position * 1000 / duration);
            if (_seekBar != null) _seekBar.setProgress(progress);
            if (_sliderV5 != null) _sliderV5.setValue(progress);
            _time.setText(Formats.formatTime(position));
        }

        if (_remainingTime != null) {
            // Remaining time never goes below zero; with an unknown duration of 0 it shows zero.
            _remainingTime.setText(Formats.formatTime(Math.max(duration - position, 0)));
        }
    }

    public void showPlaying(boolean isBuffering) {
        // Buffering shows the spinner and leaves the ticker as it is; real playback hides the
        // spinner and restarts the ticker at once, so the time updates now and every second after.
        _playButton.setSelected(true);
        if (isBuffering) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            _handler.removeCallbacks(_playerUpdater);
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    public void showStopped() {
        // The ticker is stopped first, even after onDestroyView; _playButton is null by then,
        // which the check below allows for.
        _handler.removeCallbacks(_playerUpdater);

        // Set paused image
        if (_playButton != null) {
            _playButton.setSelected(false);
            // Hide progress
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    public void updatePlayerDownloadProgress(DownloadManager.Download download, boolean isDownloading) {
        // When isDownloading is true, download must be non-null, since its percent is read below.
        if (isDownloading) {
            if (_downloadButton != null) {
                _downloadButton.setEnabled(false);
                _downloadButton.setText("");
            }
            if (_downloadButtonV5 != null) {
                _downloadButtonV5.setVisibility(View.INVISIBLE);
            }

            _downloadProgressContainer.setVisibility(View.VISIBLE);

            // Progress may still be negative before the download reports any
            // The percentage is clamped to zero so the ring never shows a negative value.
            int percent = Math.max(0, download.percent);
            _downloadProgressController.setProgress(percent);
            _downloadProgressController.updateLabel(percent);
        } else {
            if (_downloadButton != null) {
                _downloadButton.setEnabled(true);
                // When no download is running, the button text and the V5 selected state show
                // whether a download record exists.
                _downloadButton.setText(download == null ? R.string.audio_download : R.string.audio_downloaded);
            }
            if (_downloadButtonV5 != null) {
                _downloadButtonV5.setVisibility(View.VISIBLE);
                _downloadButtonV5.setSelected(download != null);
            }

            _downloadProgressContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void doDownload() {
        // Checks network, then storage, then tries to create the download, and shows at most one
        // error dialog. On success nothing is redrawn here; the view follows the service's start
        // and progress callbacks.
        DialogFragment dialogFragment = null;

        if (!_downloadManager.isNetworkConnected()) {
            // Notify that there is no network connection
            dialogFragment = AlertDialogFragment.newInstance(0, R.string.audio_download_no_network, false);
        } else if (!_downloadManager.isStorageAvailable()) {
            // Inform user that storage is unavailable
            dialogFragment = AlertDialogFragment.newInstance(0, R.string.audio_download_storage_unavailable, false);
        } else {
            // Storage is available, start the download
            _download = _downloadManager.newDownload(_feature, _item, _eventTracker);
            if (_download == null) {
                // Inform user that download could not be started
                dialogFragment = AlertDialogFragment.newInstance(0, R.string.audio_could_not_start_download, false);
            }
        }

        if (dialogFragment != null) {
            dialogFragment.show(getChildFragmentManager(), "alert");
        }
    }

    public void deleteDownload() {
        // Asks for confirmation, showing the episode name; the positive button deletes by file
        // name and resets the download controls.
        if (_download == null) return;

        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(_download.episodeName, getString(R.string.audio_download_delete_confirmation), true);
        dialogFragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton() {
                _downloadManager.deleteDownload(_download.fileName);
                _download = null;
                updatePlayerDownloadProgress(null, false);
            }

            @Override
            public void onAlertDialogNegativeButton() {
            }

            @Override
            public void onAlertDialogNeutralButton(AlertDialogFragment dialogFragment) {
                dialogFragment.dismiss();
            }
        });
        dialogFragment.show(getChildFragmentManager(), "alert");
    }

    public void doPreRoll() {
        if (instreamaticSettings != null && instreamaticUtil != null) {
            Log.d(TAG, "doPreRoll");

            // limit sets how often the ad plays: 0 before every item, -1 only the first time in
            // this fragment instance, and a positive value at most once per that many minutes.
            // Example: limit 10 is 600000 ms, so after an ad 5 minutes ago none plays. Any other
            // negative value never plays one.
            int instreamaticPlayLimit = instreamaticSettings.limit;
            if (instreamaticPlayLimit == 0 ||
                    (instreamaticPlayLimit == -1 && instreamaticLastPlayed == 0) ||
                    (instreamaticPlayLimit > 0 && System.currentTimeMillis() - instreamaticLastPlayed > instreamaticPlayLimit * DateUtils.MINUTE_IN_MILLIS)) {
                // Stamped before playAd, so the interval counts from the start of the ad; the item
                // itself is started from onInstreamaticComplete.
                instreamaticLastPlayed = System.currentTimeMillis();
                instreamaticUtil.playAd();
            } else {
                // No ad is due, so the item starts directly; passing false keeps onPlayClick from
                // calling back here.
                onPlayClick(false);
            }
        } else {
            onPlayClick(false);
        }
    }

    public void onPlayClick(boolean usePreroll) {
        // Play or stop button
        Log.d(TAG, "onPlayClick 1");
        // Ignored until selectItem has chosen an item.
        if (_item == null) return;

        Log.d(TAG, "onPlayClick 2");
        // The play button's selected state, set by showPlaying and cleared by showStopped, chooses
        // between stop, load and resume.
        if (_playButton.isSelected()) {
            // Playing, stop
            audioManager.stop();
        } else if (!_isMediaInitialized) {
            // Not initialized, start playback from beginning
            Log.d(TAG, "onPlayClick 3");
            // With a pre-roll the item is not loaded now; doPreRoll comes back through
            // onPlayClick(false), either directly or after the ad.
            if (usePreroll && instreamaticUtil != null) {
                doPreRoll();
            } else {
                _isMediaInitialized = true;
                // Reloading resumes from the last position updateTime read, applied when
                // STATE_PLAYING arrives; right after selectItem this is zero, so a new item starts
                // at its beginning.
                _restartPosition = _lastPosition;
                audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                audioManager.setPlaybackSpeed(_playbackSpeed);

                Log.d(TAG, "onPlayClick 4");
            }
        } else {
            // Paused, restart from position
            Log.d(TAG, "onPlayClick 5");
            // Media is already loaded and paused, so playback resumes without reloading or
            // seeking.
            audioManager.play();
        }
    }

    @Override
    public void onInstreamaticComplete(boolean success) {
        Log.d(TAG, "onInstreamaticComplete success 2 = " + success);
        // Play starts whether or not the ad succeeded; false keeps another pre-roll from being
        // requested.
        onPlayClick(false);
    }

    /**
     * Kept by ViewModelProvider for this fragment; onCreate and selectItem write both fields, and
     * the navigation buttons and onMediaIdChanged read them.
     */
    public static class FeedItemsViewModel extends ViewModel {
        public int selectedIndex;
        public ArrayList<FeedItem> items;
    }
}
