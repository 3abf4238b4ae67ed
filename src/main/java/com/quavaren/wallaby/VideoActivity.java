/*
 * Plays a list of feed videos, either through a MediaPlayer drawing onto a SurfaceView or through
 * an embedded YouTube player view driven by JavaScript calls, with overlay controls that hide
 * themselves. onCreate reads the feature and items from the intent bundle, colours the views and
 * picks the playback path by file type. For plain files, playback begins when the surface is
 * created: that callback configures the MediaPlayer and prepares it asynchronously, and onPrepared
 * starts it. A main-looper Handler carries three messages: 1 hides the controls, 2 refreshes the
 * seek bar and times about once a second, and 3 fits the surface to the video's aspect ratio. The
 * fields _wasPlaying, _lastPosition and _wasRestarted carry the play state across pauses, audio
 * focus changes, restarts and saved instance state.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.quavaren.view.YTPlayerView;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.databinding.ActivityVideoBinding;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.ShareUtil;
import com.jacobsmedia.util.Formats;
import com.sagacom.themountain1059.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class VideoActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener,
        SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        SeekBar.OnSeekBarChangeListener, YTPlayerView.YTPlayerViewListener, ShareProvider {

    /**
     * Passed with every YouTube load in selectItem; the player's own controls are turned off
     * because this activity draws its own overlay controls.
     */
    public static final HashMap YT_PLAYER_VARS = new HashMap(5);

    static {
        YT_PLAYER_VARS.put("playsinline", "1");
        YT_PLAYER_VARS.put("controls", "0");
        YT_PLAYER_VARS.put("autohide", "1");
        YT_PLAYER_VARS.put("showinfo", "0");
        YT_PLAYER_VARS.put("rel", "0");
    }

    /**
     * Holds the activity only weakly, so delayed messages still queued do not keep a destroyed
     * activity alive. It runs on the main looper because every message touches views. Message 1
     * hides the controls, 2 is the progress tick and 3 resizes the video surface.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<VideoActivity> _activity;

        public MessageHandler(VideoActivity activity) {
            super(Looper.getMainLooper());
            _activity = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message message) {
            VideoActivity activity = _activity.get();
            // For plain files, every message is dropped until surfaceCreated has made the
            // MediaPlayer, so no case reads a player that does not exist yet; this drops hide and
            // resize requests too.
            if (activity == null || (activity._fileType == VideoRssFeed.FileType.NORMAL
                    && activity._mediaPlayer == null)) {
                return;
            }
            switch (message.what) {
            case 1:
                activity.binding.videoControlsTop.setVisibility(View.INVISIBLE);
                activity.binding.videoControlsBottom.setVisibility(View.INVISIBLE);
                // Hiding the controls also ends the progress tick chain, since there is no visible
                // seek bar to update.
                activity._handler.removeMessages(2);
                activity._isShowing = false;
                break;
            case 2:
                // Clears any queued tick first, so that only one chain of updates runs even when
                // showControls or onStateChanged send another message 2.
                removeMessages(2);
                int position = activity.setProgress();
                // Aligns the next tick with the next whole second of playback: at position 2350 ms
                // the delay is 1000 - 350 = 650 ms. For YouTube, setProgress returns 0, so the
                // delay is always 1000 ms.
                int delay = 1000 - (position % 1000);
                Log.d("VideoActivity", "show progress update in ms: " + delay);
                // The chain stops while the user drags the thumb, so ticks don't move it under
                // their finger, and also while the controls are hidden.
                if ( ! (!activity._isDragging && activity._isShowing)) {
                    return;
                }
                // Keeps ticking only while one of the two players is actually playing or
                // buffering; a paused player stops the chain until showControls or a state change
                // sends a new message 2.
                if (activity._mediaPlayer != null && activity._mediaPlayer.isPlaying()) {
                    // use default delay, update progress
                } else if (activity._playerState == YTPlayerView.PlayerState.PLAYING || activity.
                        _playerState == YTPlayerView.PlayerState.BUFFERING) {
                    // use default delay, update progress
                } else {
                    // dont update progress
                    return;
                }
                sendMessageDelayed(obtainMessage(2), delay);
                break;
            case 3:
                activity.updateVideoSize();
                break;
            }
        }
    }

    /**
     * The single handler shared by every method that shows, hides or refreshes the controls; the
     * removeMessages calls elsewhere depend on all messages going through it.
     */
    public final Handler _handler = new MessageHandler(this);

    public ActivityVideoBinding binding;

    public CacheImageLoader _imageLoader;
    public RequestQueue _requestQueue;
    public FavoriteManager _favoriteManager;
    public ShareUtil _shareUtil;

    public AppConfig _appConfig;

    /**
     * NORMAL selects the MediaPlayer and surface path; every other value selects the YouTube view.
     */
    public VideoRssFeed.FileType _fileType;
    public List<FeedItem> _items;
    public FeedItem _item;
    public int _selectedIndex;
    public MediaPlayer _mediaPlayer;
    /**
     * Every call that starts, seeks or queries the MediaPlayer checks this first; it is cleared in
     * surfaceCreated and set in onPrepared.
     */
    public boolean _mediaPlayerPrepared = false;
    /**
     * Whether playback is wanted. It is restored after audio focus returns and after a restart,
     * and cleared by a user pause or a permanent loss of focus.
     */
    public boolean _wasPlaying = false;
    /**
     * True after onRestart or a restored instance; it tells onPrepared and onReady to restore
     * _wasPlaying and _lastPosition instead of starting fresh.
     */
    public boolean _wasRestarted = false;
    /**
     * Playback position in milliseconds to resume from; onPrepared and onReady reset it to 0 after
     * using it.
     */
    public int _lastPosition;
    /**
     * Stays UNKNOWN until the YouTube view reports a state; selectItem sets it back to UNKNOWN on
     * each new load.
     */
    public YTPlayerView.PlayerState _playerState = YTPlayerView.PlayerState.UNKNOWN;
    public boolean _isDragging;     // is the user seeking within the seek bar
    public boolean _isShowing;      // is the controls bar showing
    public boolean _surfaceCreated = false;
    public SimpleDateFormat _dateFormat;

    public SharedPreferences _sharedPreferences;
    public boolean _autoPlay;

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Until surfaceCreated has built the MediaPlayer, every key is consumed, volume keys
        // included.
        if (_mediaPlayer == null && _fileType == VideoRssFeed.FileType.NORMAL) {
            // just swallow all keys we can handle while waiting for player to initialize
            return true;
        }

        int keyCode = event.getKeyCode();
        // Only the first down event counts, so holding a key or releasing it does not toggle
        // playback again.
        boolean downEvent = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;

        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_MUTE:
            // Volume keys go straight to the default handling without showing the controls.
            return super.dispatchKeyEvent(event);

        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_SPACE:
            if (downEvent) {
                doPauseResume();
                showControls(5000);
                binding.videoPlayButton.requestFocus();
            }
            return true;

        case KeyEvent.KEYCODE_MEDIA_PLAY:
            if (downEvent) {
                if (_fileType == VideoRssFeed.FileType.NORMAL) {
                    // Starts only a prepared player that is paused, and only after audio focus has
                    // been granted.
                    if ( _mediaPlayer != null && _mediaPlayerPrepared &&
                            ! _mediaPlayer.isPlaying() && hasAudioFocus()) {
                        _wasPlaying = true;
                        _mediaPlayer.start();
                        updatePausePlay();
                        showControls(5000);
                    }
                } else if (_playerState != YTPlayerView.PlayerState.UNKNOWN &&
                        _playerState != YTPlayerView.PlayerState.BUFFERING &&
                        _playerState != YTPlayerView.PlayerState.PLAYING &&
                        hasAudioFocus()) {
                    _wasPlaying = true;
                    binding.videoYTPlayer.evaluateJavaScript("player.playVideo();", null);
                    showControls(5000);
                }
            }
            return true;

        case KeyEvent.KEYCODE_MEDIA_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_STOP:
            if (downEvent) {
                _wasPlaying = false;
                pauseVideo();
                updatePausePlay();
                showControls();
            }
            return true;
        }

        // Any other key reveals the controls for five seconds, then gets the default handling.
        showControls(5000);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // A permanent loss clears _wasPlaying and then falls through to the pause shared with the
        // transient losses. So a later AUDIOFOCUS_GAIN resumes only after a transient loss.
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS:
            _wasPlaying = false;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            Log.d("VideoActivity", "onAudioFocusChange: " + (focusChange == AudioManager.AUDIOFOCUS_LOSS? "loss" :
                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT? "loss transient" : "loss can duck"));
            pauseVideo();
            updatePausePlay();
            break;
        case AudioManager.AUDIOFOCUS_GAIN:
            Log.d("VideoActivity", "onAudioFocusChange: gain " + (_wasPlaying? "(was playing)" :
                    "(not playing)"));
            // Resumes whichever player is in use: the YouTube one only if it reported PAUSED, the
            // MediaPlayer only if it is prepared and idle.
            if (_wasPlaying) {
                if (_playerState == YTPlayerView.PlayerState.PAUSED) {
                    binding.videoYTPlayer.evaluateJavaScript("player.playVideo();", null);
                }
                if (_mediaPlayer != null && _mediaPlayerPrepared && ! _mediaPlayer.isPlaying()) {
                    _mediaPlayer.start();
                }
                updatePausePlay();
            }
            break;
        default:
            Log.d("VideoActivity", "onAudioFocusChange: " + focusChange);
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        Log.d("VideoActivity", "onCompletion");
        // With autoplay on, the next item follows unless this was the last one. Otherwise the play
        // state and position are cleared, so a later restore does not resume the finished video.
        if (_autoPlay && _selectedIndex < _items.size() - 1) {
            selectItem(_selectedIndex + 1);
        } else {
            _wasPlaying = false;
            _lastPosition = 0;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Landscape hides the action bar and goes full screen; portrait restores both.
        enableFullScreen(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.d("VideoActivity", "onCreate");
        super.onCreate(savedInstanceState);

        binding = ActivityVideoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        getDelegate().setSupportActionBar(binding.toolbar);

        RssFeed feature;
        // Common intent processing
        Intent intent = getIntent();
        // Without this bundle the activity cannot run at all, so it throws instead of showing the
        // error toast.
        Bundle args = intent.getBundleExtra("com.quavaren.wallaby.Items");
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }

        // Process intent
        if (args.getBoolean("com.quavaren.wallaby.MEDIA_MODE")) {
            // Only support single items, not lists
            args.setClassLoader(RssFeed.class.getClassLoader());
            feature = args.getParcelable("com.quavaren.wallaby.Feature");
            FeedItem item = args.getParcelable("com.quavaren.wallaby.Items");
            if (feature == null || item == null) {
                finishWithError();
                return;
            }
            _fileType = feature._mediaType == 1 ? VideoRssFeed.FileType.YOUTUBE : VideoRssFeed.
                    FileType.NORMAL;
            _items = Collections.singletonList(item);
            _selectedIndex = 0;
        } else {
            // Video only
            args.setClassLoader(VideoRssFeed.class.getClassLoader());
            VideoRssFeed feat = args.getParcelable("com.quavaren.wallaby.Feature");
            feature = feat;
            if (feature == null) {
                finishWithError();
                return;
            }
            _fileType = feat.getFileType();
            args.setClassLoader(FeedItem.class.getClassLoader());
            _items = args.getParcelableArrayList("com.quavaren.wallaby.Items");
            _selectedIndex = args.getInt("com.quavaren.wallaby.SelectedIndex", 0);
            if (_items == null || _items.size() == 0) {
                finishWithError();
                return;
            }
            // An index past the end is clamped to the last item, for example 7 with 5 items
            // becomes 4. selectItem still maps a negative index to 0.
            if (_selectedIndex >= _items.size()) {
                _selectedIndex = _items.size() - 1;
            }
        }
        // Favourites are kept per feature, keyed by the feature id.
        _favoriteManager = FavoriteManager.getInstance(this, feature._id, false);

        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        // Stored by setAutoPlay under the same key, so the choice persists between launches.
        _autoPlay = _sharedPreferences.getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false);

        _appConfig = ((WallabyCommonApplication)getApplication()).appConfig;

        // Update state from saved instance
        if (savedInstanceState != null) {
            // A saved index overrides the intent's index. _wasRestarted makes the first onPrepared
            // or onReady restore the saved state instead of starting fresh.
            _selectedIndex = savedInstanceState.getInt("com.quavaren.wallaby.SelectedIndex");
            _wasRestarted = true;
        } else {
            _wasRestarted = false;
        }

        // Initialize image loader
        if (_requestQueue == null) {
            // The request queue and image loader are created once; onDestroy stops the queue.
            _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this, null);
        }
        if (_imageLoader == null) {
            _imageLoader = new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
        }

        // Configure app bar
        if (_appConfig != null) {
            ActionBarConfigurator.configureToolbar(this, binding.toolbar, _imageLoader,
                    _appConfig._settings);
        } else {
            ActionBarConfigurator.configureToolbar(this, binding.toolbar, _imageLoader,
                    _sharedPreferences);
        }

        // Applies the starting orientation here, because onConfigurationChanged runs only for
        // later changes.
        enableFullScreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // Set colors
        FeatureColors colors = feature._colors;
        // Feature colours may be missing; text then falls back to black on white.
        int fgColor = colors._foreground != null? colors._foreground : Color.BLACK;
        int bkgColor = colors._background != null? colors._background : Color.WHITE;
        binding.videoMain.setBackgroundColor(bkgColor);
        // mutate() gives each overlay its own drawable state, so the tint does not spread to other
        // users of the same drawable resource.
        binding.videoTopOverlay.getDrawable().mutate().setColorFilter(bkgColor, PorterDuff.Mode.MULTIPLY);
        binding.videoBottomOverlay.getDrawable().mutate().setColorFilter(bkgColor, PorterDuff.Mode.
                MULTIPLY);
        if (feature._titleTag != null && feature._titleTag.isInContent) {
            binding.videoTitle.setTextColor(fgColor);
        } else {
            binding.videoTitle.setVisibility(View.GONE);
        }
        if (feature._subtitleTag != null && feature._subtitleTag.isInContent) {
            binding.videoSubtitle.setTextColor(fgColor);
        } else {
            binding.videoSubtitle.setVisibility(View.GONE);
        }
        if (feature._dateTag != null && feature._dateTag.isInContent) {
            _dateFormat = new SimpleDateFormat(feature._dateTag.outputFormat, Locale.getDefault());
            binding.videoDate.setTextColor(fgColor);
        } else {
            // A hidden date stays INVISIBLE so it keeps its space. If the author is hidden as
            // well, the next branch collapses both with GONE. If the date shows but the author
            // does not, only the author becomes INVISIBLE.
            binding.videoDate.setVisibility(View.INVISIBLE);
        }
        if (feature._authorTag != null && feature._authorTag.isInContent) {
            binding.videoAuthor.setTextColor(fgColor);
        } else if (binding.videoDate.getVisibility() == View.INVISIBLE) {
            binding.videoDate.setVisibility(View.GONE);
            binding.videoAuthor.setVisibility(View.GONE);
        } else {
            binding.videoAuthor.setVisibility(View.INVISIBLE);
        }
        binding.videoTime.setTextColor(fgColor);
        binding.videoTimeRemaining.setTextColor(fgColor);

        // In media mode there is only one item, so the autoplay toggle is hidden.
        if (args.getBoolean("com.quavaren.wallaby.MEDIA_MODE")) {
            binding.videoAutoPlay.setVisibility(View.INVISIBLE);
        } else {
            binding.videoAutoPlay.setTextColor(fgColor);
            setAutoPlay(_autoPlay);
        }
        binding.videoPlayButton.setColors(colors);
        binding.videoPrevButton.setColors(colors);
        binding.videoNextButton.setColors(colors);
        // The favourite button shows only for lists whose feature enables favourites.
        if (args.getBoolean("com.quavaren.wallaby.MEDIA_MODE") || !feature._hasFavorite) {
            binding.videoFavoriteButton.setVisibility(View.INVISIBLE);
        } else {
            binding.videoFavoriteButton.setColors(colors);
        }
        if (feature._hasShare) {
            binding.videoShareButton.setColors(colors);
        } else {
            binding.videoShareButton.setVisibility(View.INVISIBLE);
        }

        // Initialize seekbar
        binding.videoSeekBar.setOnSeekBarChangeListener(this);
        // The seek bar counts in thousandths of the duration. setProgress, onProgressChanged and
        // onStopTrackingTouch convert between this scale and time.
        binding.videoSeekBar.setMax(1000);
        binding.videoSeekBar.getThumb().setColorFilter(fgColor, PorterDuff.Mode.MULTIPLY);
        binding.videoSeekBar.getProgressDrawable().setColorFilter(fgColor, PorterDuff.Mode.
                MULTIPLY);

        // Initialize video
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            // Resizes the surface whenever the container's size changes. Keeping the last size
            // means the resize is posted only on a real change, not on every layout pass; resizing
            // the surface itself triggers another layout.
            binding.videoMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.
                    OnGlobalLayoutListener() {
                public int _height = 0;
                public int _width = 0;
                @Override
                public final void onGlobalLayout() {
                    if (binding == null) {
                        return;
                    }
                    int height = binding.videoMain.getHeight();
                    int width = binding.videoMain.getWidth();
                    if (height != _height || width != _width) {
                        _height = height;
                        _width = width;
                        _handler.sendEmptyMessage(3);
                    }
                }
            });
            // The surface callbacks drive MediaPlayer setup; nothing is created until
            // surfaceCreated fires.
            binding.videoSurface.getHolder().addCallback(this);
        } else {
            binding.videoYTPlayer.setListener(VideoActivity.this);
        }

        // Check for audio focus
        if ( ! hasAudioFocus()) {
            finish();
        } else {
            // Load first item
            selectItem(_selectedIndex);
            // selectItem starts an item from the beginning; a restored one takes its saved state.
            if (savedInstanceState != null) {
                // Restores the saved values only after selectItem, which would otherwise overwrite
                // them.
                _wasPlaying = savedInstanceState.getBoolean("com.quavaren.wallaby.WAS_PLAYING");
                _lastPosition = savedInstanceState.getInt("com.quavaren.wallaby.LAST_POSITION");
            }
        }

        // Button callbacks
        binding.videoPlayButton.setOnClickListener(v -> {
            doPauseResume();
            showControls(5000);
        });

        // The prev and next buttons are disabled at the ends by selectItem; an index outside the
        // list would still fall back to item 0 there.
        binding.videoPrevButton.setOnClickListener(v -> {
            selectItem(_selectedIndex - 1);
            showControls(5000);
        });

        binding.videoNextButton.setOnClickListener(v -> {
            selectItem(_selectedIndex + 1);
            showControls(5000);
        });

        binding.videoAutoPlay.setOnClickListener(v -> {
            setAutoPlay(! _autoPlay);
            showControls(5000);
        });

        // The button's selected state is the current favourite flag, which selectItem sets from
        // the favourite manager.
        binding.videoFavoriteButton.setOnClickListener(this::onFavoriteClick);

        binding.videoShareButton.setOnClickListener(v -> shareItem(_item));
    }

    @Override
    public final void onDestroy() {
        Log.d("VideoActivity", "onDestroy");
        super.onDestroy();
        // Clears every pending message, so no hide, tick or resize runs after the activity has
        // gone.
        _handler.removeMessages(2);
        _handler.removeMessages(1);
        _handler.removeMessages(3);
        // The YouTube player is stopped only if it has loaded, since the state stays UNKNOWN until
        // the view reports.
        if (_playerState != YTPlayerView.PlayerState.UNKNOWN) {
            binding.videoYTPlayer.evaluateJavaScript("player.stopVideo();", null);
        }
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
        }
        if (_requestQueue != null) {
            _requestQueue.stop();
        }
    }

    @Override
    public final void onError(YTPlayerView.PlayerError error) {
        Log.e("VideoActivity", "onError: " + error.name());
    }

    public void onFavoriteClick(View view) {
        if (_item == null) {
            return;
        }

        boolean selected;// toggle favorite
        // The new state is the opposite of the button's selected state, which selectItem keeps in
        // step with the favourite manager.
        if (view.isSelected()) {
            selected = false;
            _favoriteManager.removeFavorite(_item);
        } else {
            selected = true;
            _favoriteManager.addFavorite(_item);
        }
        view.setSelected(selected);
    }

    @Override
    public final void onPause() {
        Log.d("VideoActivity", "onPause");
        super.onPause();
        // Undoes what onResume and playback set up: it pauses, gives up audio focus and
        // unregisters the receiver that onResume registers.
        pauseVideo();
        ((AudioManager)getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_settingChangedReceiver);
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        Log.d("VideoActivity", "onPrepared");
        // The flag must be set before the updates below, because updatePausePlay and setProgress
        // do nothing for an unprepared player.
        _mediaPlayerPrepared = true;

        updateVideoSize();

        // first start does not use requestAudioFocus result
        if (_wasRestarted) {
            // After a restart, playback resumes only if it was playing and focus is granted. The
            // position is restored even when the player stays paused.
            if (_wasPlaying && hasAudioFocus()) {
                mediaPlayer.start();
            }
            if (_lastPosition > 0) {
                mediaPlayer.seekTo(_lastPosition);
            }
        } else {
            mediaPlayer.start();
        }
        // Cleared so that later item changes, which prepare again, start from the beginning.
        _wasRestarted = false;
        _lastPosition = 0;

        showControls();
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek; the tick's own setProgress calls arrive with fromUser
        // false. With a 200000 ms video, progress 250 gives 250 * 200000 / 1000 = 50000 ms. The
        // long cast keeps the product from overflowing an int.
        if (_mediaPlayer != null && _mediaPlayerPrepared && fromUser) {
            int duration = _mediaPlayer.getDuration();
            int newPosition = (int)(progress * (long)duration / 1000);
            _mediaPlayer.seekTo(newPosition);
            updateTimes(newPosition, duration);
        }
    }

    @Override
    public final void onQualityChanged(YTPlayerView.PlaybackQuality quality) {
        Log.d("VideoActivity", "onQualityChanged: " + quality.name());
    }

    @Override
    public final void onReady() {
        Log.d("VideoActivity", "onReady");

        // Plays when the load is fresh, or when a restart follows playback. The play call is
        // posted after 10 ms and the seek after 510 ms, in seconds: 83500 ms becomes seekTo(83.5).
        if ( ! _wasRestarted || _wasPlaying) {
            if (hasAudioFocus()) {
                _handler.postDelayed(() -> binding.videoYTPlayer.evaluateJavaScript("player.playVideo();", null), 10);
                // Copied into a local because the field is cleared below, before the posted seek
                // runs.
                int lastPosition = _lastPosition;
                if (lastPosition > 0) {
                    _handler.postDelayed(() -> binding.videoYTPlayer.evaluateJavaScript("player.seekTo(" +
                            lastPosition / 1000f + ");", null), 510);
                }
            }
        }
        _wasRestarted = false;
        _lastPosition = 0;
    }

    @Override
    public final void onRestart() {
        Log.d("VideoActivity", "onRestart");
        super.onRestart();
        // Makes the next prepare or ready after returning from the stopped state restore the
        // previous state instead of autostarting.
        _wasRestarted = true;
    }

    @Override
    public final void onResume() {
        Log.d("VideoActivity", "onResume");
        super.onResume();
        showControls();
        // Registered here and unregistered in onPause, so autoplay changes are picked up only
        // while the activity is in the foreground.
        AppSettingsCommon.registerSettingChangeReceiverForSetting(this, AppSettingsCommon.SettingType.AUTOPLAY_VIDEO,
                _settingChangedReceiver);
    }

    @Override
    public final String getStoreUrl() {
        // Without an app config there is no store URL, and null is returned.
        return _appConfig != null? _appConfig._settings.storeUrl : null;
    }

    @Override
    public final void shareItem(Shareable shareable) {
        if (_shareUtil == null) {
            // The share helper is created on first use and then reused.
            _shareUtil = new ShareUtil(this);
        }
        _shareUtil.shareItem(shareable);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Log.d("VideoActivity", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // These three values are read back in onCreate when the activity is recreated.
        outState.putInt("com.quavaren.wallaby.SelectedIndex", _selectedIndex);
        outState.putBoolean("com.quavaren.wallaby.WAS_PLAYING", _wasPlaying);
        outState.putInt("com.quavaren.wallaby.LAST_POSITION", _lastPosition);
    }

    @Override
    public final void onStart() {
        Log.d("VideoActivity", "onStart");
        super.onStart();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // An hour-long timeout keeps the controls up while the thumb is held. Stopping the ticks
        // keeps them from pulling the thumb back.
        showControls(3600000);
        _isDragging = true;
        _handler.removeMessages(2);
    }

    @Override
    public final void onStateChanged(YTPlayerView.PlayerState state) {
        Log.d("VideoActivity", "onStateChanged: " + state.name());
        // The state is recorded before anything else, because selectItem, updatePausePlay and the
        // tick all read _playerState.
        _playerState = state;

        switch (state) {
            case ENDED:
                // The end of a YouTube video gets the same handling as onCompletion for the
                // MediaPlayer.
                if (_autoPlay && _selectedIndex < _items.size() - 1) {
                    selectItem(_selectedIndex + 1);
                } else {
                    _wasPlaying = false;
                }
                break;
            default:
                binding.videoPlayButton.setSelected(state == YTPlayerView.PlayerState.PLAYING || state == YTPlayerView.PlayerState.BUFFERING);
                // Every other state change refreshes the play button and restarts the tick, which
                // continues only while playing or buffering.
                _handler.sendEmptyMessage(2);
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        _isDragging = false;
        // YouTube seeks happen only on release, because onProgressChanged seeks only the
        // MediaPlayer. The duration arrives asynchronously in seconds: progress 500 of a 240 s
        // video seeks to 120. An unparsable reply leaves the duration at 0, which seeks to 0.
        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            final int progress = seekBar.getProgress();
            binding.videoYTPlayer.evaluateJavaScript("player.getDuration();", response -> {
                int duration = 0;
                try {
                    duration = (int)Float.parseFloat(response);
                } catch (NumberFormatException ignored) {}
                int newPosition = (int)(progress * (long)duration / 1000);
                binding.videoYTPlayer.evaluateJavaScript("player.seekTo(" + newPosition + ");", null);
                Log.d("VideoActivity", "seekTo: " + newPosition + " of " + duration);
                updatePausePlay();
                updateTimes(newPosition, duration);
                showControls(5000);
                _handler.sendEmptyMessage(2);
            });
        } else {
            // For the MediaPlayer, onProgressChanged has already done the seeking, so this branch
            // only refreshes the controls and restarts the tick.
            _isDragging = false;
            setProgress();
            updatePausePlay();
            showControls(5000);
            _handler.sendEmptyMessage(2);
        }
    }

    @Override
    public final void onTouch() {
        showControls();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed; the only effect is showing the controls.
        showControls();
        return false;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.d("VideoActivity", "surfaceChanged");
    }

    /**
     * Runs when the system creates the surface and again from selectItem to switch items; a later
     * call resets the existing player instead of making a new one. It expects _item to be set
     * already.
     */
    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d("VideoActivity", "surfaceCreated");
        _surfaceCreated = true;
        Log.d("VideoActivity", "initializeMediaPlayer with item " + _selectedIndex + " at " + _item.getMediaLink());
        if (_mediaPlayer == null) {
            _mediaPlayer = new MediaPlayer();
        } else {
            _mediaPlayer.reset();
        }
        // Cleared until onPrepared, so the guards elsewhere skip this player while it loads.
        _mediaPlayerPrepared = false;
        try {
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.setDataSource(_item.getMediaLink());
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException e) {
            Log.e("VideoActivity", "IllegalArgumentException initializing media player: " + e.getMessage(), e);
            finishWithError();
            return;
        } catch (SecurityException e) {
            Log.e("VideoActivity", "SecurityException initializing media player: " + e.getMessage(), e);
            finishWithError();
            return;
        } catch (IllegalStateException e) {
            Log.e("VideoActivity", "IllegalStateException initializing media player: " + e.getMessage(), e);
            finishWithError();
            return;
        } catch (IOException e) {
            Log.e("VideoActivity", "IOException initializing media player: " + e.getMessage(), e);
            finishWithError();
            return;
        }
        _mediaPlayer.setDisplay(surfaceHolder);
        _mediaPlayer.setScreenOnWhilePlaying(true);
        // Preparation runs asynchronously so that streaming does not block the UI thread;
        // onPrepared continues from here.
        _mediaPlayer.prepareAsync();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d("VideoActivity", "surfaceDestroyed");
    }

    /**
     * The player is chosen by file type, and each path does nothing until its player is ready.
     * Pausing records the position to resume from.
     */
    public final void doPauseResume() {
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || !_mediaPlayerPrepared) {
                return;
            }
            if (_mediaPlayer.isPlaying()) {
                _wasPlaying = false;
                _lastPosition = _mediaPlayer.getCurrentPosition();
                _mediaPlayer.pause();
            } else {
                _wasPlaying = true;
                _mediaPlayer.start();
            }
        } else {
            if (_playerState == YTPlayerView.PlayerState.UNKNOWN) {
                return;
            }
            if (_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.
                    PlayerState.BUFFERING) {
                _wasPlaying = false;
                binding.videoYTPlayer.getCurrentTime(currentTime -> {
                    // The cast applies before the multiplication, so only whole seconds are kept:
                    // 12.7 is stored as 12000.
                    _lastPosition = (int)Float.parseFloat(currentTime) * 1000;
                    binding.videoYTPlayer.evaluateJavaScript("player.pauseVideo();", null);
                });
            } else {
                _wasPlaying = true;
                binding.videoYTPlayer.evaluateJavaScript("player.playVideo();", null);
            }
        }
        updatePausePlay();
    }

    /**
     * Does nothing when there is no support action bar.
     */
    public final void enableFullScreen(boolean enabled) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (enabled) {
                bar.hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                bar.show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    public final void finishWithError() {
        Toast.makeText(this, R.string.video_error_initializing, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Requests focus on every call and registers this activity as the focus listener. Any result
     * other than a failure counts as granted.
     */
    public final boolean hasAudioFocus() {
        AudioManager manager = (AudioManager)getSystemService(AUDIO_SERVICE);
        int focus = manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.
                AUDIOFOCUS_GAIN);
        if (focus == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.d("VideoActivity", "Check Audio Focus: failed");
            return false;
        }
        Log.d("VideoActivity", "Check Audio Focus: granted");
        return true;
    }

    /**
     * Pauses whichever player is active and records the position. The YouTube time arrives
     * asynchronously in seconds, so 12.7 becomes 12700 ms, and the pause is sent only after that
     * reply.
     */
    public final void pauseVideo() {
        if (_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.
                PlayerState.BUFFERING) {
            binding.videoYTPlayer.getCurrentTime(currentTime -> {
                _lastPosition = (int)(Float.parseFloat(currentTime) * 1000f);
                binding.videoYTPlayer.evaluateJavaScript("player.pauseVideo();", null);
            });
        }
        if (_mediaPlayer != null && _mediaPlayerPrepared && _mediaPlayer.isPlaying()) {
            _lastPosition = _mediaPlayer.getCurrentPosition();
            _mediaPlayer.pause();
        }
    }

    /**
     * An index outside the list, such as -1 or the item count, falls back to 0. Each selection
     * starts playback from the beginning and refreshes the texts, the favourite state and the prev
     * and next buttons.
     */
    public final void selectItem(int index) {
        int count = _items.size();
        if (count == 0) {
            return;
        }

        if (index >= count || index < 0) {
            index = 0;
        }
        _selectedIndex = index;
        _item = _items.get(_selectedIndex);
        binding.videoTitle.setText(_item._title);
        binding.videoSubtitle.setText(_item._subtitle);
        if (_dateFormat != null) {
            binding.videoDate.setText(_item.getDateString(_dateFormat));
        }
        binding.videoAuthor.setText(_item._author);
        binding.videoFavoriteButton.setSelected(_favoriteManager.isFavorite(_item));
        binding.videoPrevButton.setEnabled(_selectedIndex > 0);
        binding.videoNextButton.setEnabled(_selectedIndex < count - 1);

        _wasPlaying = true;
        _lastPosition = 0;
        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON || _fileType == VideoRssFeed.FileType.
                YOUTUBE) {
            if (_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.
                    PlayerState.BUFFERING) {
                binding.videoYTPlayer.evaluateJavaScript("player.stopVideo();", null);
            }
            // The state resets to UNKNOWN so that play and seek calls wait for the new video to
            // report its state.
            _playerState = YTPlayerView.PlayerState.UNKNOWN;
            // A media link that does not start with http is loaded as a video id; otherwise it is
            // loaded as a URL.
            if (!_item.getMediaLink().startsWith("http")) {
                Log.d("VideoActivity", "loadVideoWithId(" + _item.getMediaLink() + ")");
                binding.videoYTPlayer.loadVideoWithId(_item.getMediaLink(), YT_PLAYER_VARS);
            } else {
                Log.d("VideoActivity", "loadVideoWithUrl(" + _item.getMediaLink() + ")");
                binding.videoYTPlayer.loadVideoWithUrl(_item.getMediaLink(), YT_PLAYER_VARS);
            }
        } else if (_surfaceCreated) {
            surfaceCreated(binding.videoSurface.getHolder());
        }
    }

    public final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A broadcast without an autoplay value leaves the setting unchanged.
            Boolean autoPlay = AppSettingsCommon.getBooleanBroadcastValueForSetting(AppSettingsCommon.SettingType.
                    AUTOPLAY_VIDEO, intent);
            if (autoPlay != null) {
                setAutoPlay(autoPlay);
            }
        }
    };

    public final void setAutoPlay(boolean value) {
        _autoPlay = value;
        binding.videoAutoPlay.setText(_autoPlay? R.string.video_auto_play_on :
                R.string.video_auto_play_off);
        // Stores the choice under the key that onCreate reads back.
        if (_sharedPreferences != null) {
            _sharedPreferences.edit()
                    .putBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", value)
                    .apply();
        }
    }

    /**
     * Fills the seek bar and times, and returns the position in ms used by the tick's delay. It
     * returns 0 while dragging, when the player is unprepared, and for YouTube. For example,
     * position 30000 of 120000 gives a progress of 250.
     */
    public final int setProgress()  {
        if (_isDragging) {
            return 0;
        }

        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer != null && _mediaPlayerPrepared) {
                int position = _mediaPlayer.getCurrentPosition();
                int duration = _mediaPlayer.getDuration();
                if (duration > 0) {
                    // Use long to avoid overflow
                    long pos = 1000L * position / duration;
                    binding.videoSeekBar.setProgress((int) pos);
                }
                updateTimes(position, duration);
                return position;
            }
        } else {
            binding.videoYTPlayer.getDurationAndPosition(durationPositionString -> {
                // The reply holds the duration and position in seconds, separated by '#'. Both are
                // converted to ms before the same thousandths scaling.
                String[] parts = durationPositionString.split("#");
                try {
                    int duration = (int) (Float.parseFloat(parts[0]) * 1000);
                    int position = (int) (Float.parseFloat(parts[1]) * 1000);
                    // YouTube reports a duration of 0 until the video's details have loaded.
                    long pos = duration > 0 ? 1000L * position / duration : 0;
                    updateTimes(position, duration);
                    binding.videoSeekBar.setProgress((int) pos);
                } catch (NumberFormatException ignored) {}
            });
            // Position arrives asynchronously, so always return 0
            return 0;
        }
        return 0;
    }

    public final void showControls() {
        // The default is to hide after five seconds.
        showControls(5000);
    }

    /**
     * A duration of 0 leaves the controls up with no timeout. Any pending hide is replaced, so the
     * most recent call decides when they hide.
     */
    public final void showControls(int duration) {
        if ( ! _isShowing) {
            setProgress();
            binding.videoPlayButton.requestFocus();
            binding.videoControlsTop.setVisibility(View.VISIBLE);
            binding.videoControlsBottom.setVisibility(View.VISIBLE);
        }
        updatePausePlay();
        // Each call restarts the progress tick; the handler drops any duplicate tick already
        // queued.
        _handler.sendEmptyMessage(2);
        if (duration != 0) {
            // The obtained message is not queued yet, so removeMessages clears only the older hide
            // request.
            Message message = _handler.obtainMessage(1);
            _handler.removeMessages(1);
            _handler.sendMessageDelayed(message, duration);
        }
        _isShowing = true;
    }

    public final void updatePausePlay() {
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || !_mediaPlayerPrepared) {
                return;
            }
            // The play button is shown selected while the player is playing.
            binding.videoPlayButton.setSelected(_mediaPlayer.isPlaying());
        } else {
            binding.videoPlayButton.setSelected(_playerState == YTPlayerView.PlayerState.PLAYING ||
                    _playerState == YTPlayerView.PlayerState.BUFFERING);
        }
    }

    public final void updateTimes(int currentPosition, int duration) {
        binding.videoTime.setText(Formats.formatTime(currentPosition));
        // Remaining time never goes below 0, even if the position runs past the duration.
        binding.videoTimeRemaining.setText(Formats.formatTime(Math.max(duration - currentPosition, 0)));
    }

    /**
     * Fits the surface inside the container while keeping the video's aspect ratio. A 1920x1080
     * video (ratio 1.78) in a 1080x1920 view (ratio 0.56) gets 1080 x 607. Before the video size
     * is known the ratio is 0, which takes the second branch and gives the surface zero width.
     */
    public final void updateVideoSize() {
        if (_mediaPlayer == null) {
            return;
        }

        int videoWidth = _mediaPlayer.getVideoWidth();
        int videoHeight = _mediaPlayer.getVideoHeight();
        float videoRatio = videoHeight == 0? 0 : (float)videoWidth / (float)videoHeight;

        int viewWidth = binding.videoMain.getWidth();
        int viewHeight = binding.videoMain.getHeight();
        float viewRatio = (float)viewWidth / (float)viewHeight;

        ViewGroup.LayoutParams surfaceParams = binding.videoSurface.getLayoutParams();
        if (videoRatio > viewRatio) {
            surfaceParams.width = viewWidth;
            surfaceParams.height = (int)(viewWidth / videoRatio);
        } else {
            surfaceParams.width = (int)(viewHeight * videoRatio);
            surfaceParams.height = viewHeight;
        }
        binding.videoSurface.setLayoutParams(surfaceParams);
    }
}
