package com.quavaren.wallaby.util;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.Feature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The app's audio player: plays a podcast item or a file or stream URI with MediaPlayer, and tells
 * its listeners (the AudioManager clients) each PlaybackStateCompat state and each change of item.
 * Once playing it is started as well as bound, so that playback outlives the screen that began it.
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "PlaybackService";

    /**
     * What a client is told; AudioManager's hooks have these names.
     */
    public interface Listener {
        void onPlaybackStateChanged(int state);

        void onMediaIdChanged();
    }

    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    public final IBinder _binder = new LocalBinder();
    public final List<Listener> _listeners = new ArrayList<>();

    public MediaPlayer _player;
    public int _state = PlaybackStateCompat.STATE_NONE;
    /**
     * What is playing: the item's media link (also when its downloaded file plays) or the URI.
     */
    public String _streamUrl;
    /**
     * The path or URL that plays.
     */
    public String _source;
    public float _speed = 1.0f;
    public boolean _autoplay;
    public Set<String> _activeDownloads = Collections.emptySet();
    public ArrayList<FeedItem> _items;
    public int _index;

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    public void addListener(Listener listener) {
        _listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        _listeners.remove(listener);
    }

    // region Playing

    /**
     * Plays the item from the start; with autoplay on, the items after it follow.
     */
    public void playPodcast(Feature feature, FeedItem item, ArrayList<FeedItem> items) {
        _items = items;
        _index = items != null ? items.indexOf(item) : -1;
        play(item.getMediaLink(), sourceForItem(item));
    }

    /**
     * Plays a file or stream URI from the start. The title and artwork are not shown anywhere.
     */
    public void playFile(Uri uri, String title, Object artwork) {
        _items = null;
        play(uri.toString(), uri.toString());
    }

    /**
     * The item's downloaded file once it is whole, else its media link.
     */
    public String sourceForItem(FeedItem item) {
        DownloadManager.Download download = DownloadManager.getInstance(this).getDownload(item);
        boolean isDownloaded = download != null && download.completed && !_activeDownloads.contains(download.fileName);
        return isDownloaded ? download.filePath : item.getMediaLink();
    }

    public void play(String streamUrl, String source) {
        release();
        _streamUrl = streamUrl;
        _source = source;
        _player = new MediaPlayer();
        _player.setOnPreparedListener(this);
        _player.setOnCompletionListener(this);
        _player.setOnErrorListener(this);
        try {
            _player.setDataSource(source);
            _player.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
            startService(new Intent(this, PlaybackService.class));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + source, e);
            release();
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    /**
     * Resumes what was stopped, restarts what played to its end, or loads again what was stopped
     * before it was ready or failed.
     */
    public void play() {
        if (_player == null && _source != null) {
            play(_streamUrl, _source);
        } else if (_state == PlaybackStateCompat.STATE_PAUSED || _state == PlaybackStateCompat.STATE_STOPPED) {
            start();
        }
    }

    /**
     * Pauses, keeping the position, so that play resumes there.
     */
    public void stop() {
        if (_state == PlaybackStateCompat.STATE_PLAYING) {
            _player.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        } else if (_state == PlaybackStateCompat.STATE_BUFFERING) {
            release();
            setState(PlaybackStateCompat.STATE_STOPPED);
        }
    }

    private void start() {
        _player.start();
        applySpeed();
        setState(PlaybackStateCompat.STATE_PLAYING);
    }

    private void release() {
        if (_player != null) {
            _player.release();
            _player = null;
        }
    }

    // endregion

    // region Position and speed

    private boolean isPrepared() {
        return _player != null && _state != PlaybackStateCompat.STATE_BUFFERING;
    }

    public long getPosition() {
        return isPrepared() ? _player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return isPrepared() ? _player.getDuration() : 0;
    }

    public void seekTo(long position) {
        if (isPrepared()) {
            _player.seekTo((int)Math.max(0, Math.min(position, getDuration())));
        }
    }

    public void seekRewind(int seconds) {
        seekTo(getPosition() - seconds * 1000L);
    }

    public void seekForward(int seconds) {
        seekTo(getPosition() + seconds * 1000L);
    }

    public void setPlaybackSpeed(float speed) {
        _speed = speed;
        applySpeed();
    }

    /**
     * The speed is given to a playing player only: on a paused one it would start playback.
     */
    private void applySpeed() {
        if (_state == PlaybackStateCompat.STATE_PLAYING && Build.VERSION.SDK_INT >= 23) {
            _player.setPlaybackParams(new PlaybackParams().setSpeed(_speed));
        }
    }

    // endregion

    // region MediaPlayer listeners

    @Override
    public void onPrepared(MediaPlayer player) {
        start();
    }

    /**
     * With autoplay on, the next item of the list plays and the clients are told of the change.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (_autoplay && _items != null && _index >= 0 && _index < _items.size() - 1) {
            _index++;
            FeedItem next = _items.get(_index);
            _streamUrl = next.getMediaLink();
            for (Listener listener : new ArrayList<>(_listeners)) {
                listener.onMediaIdChanged();
            }
            play(_streamUrl, sourceForItem(next));
        } else {
            setState(PlaybackStateCompat.STATE_STOPPED);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.w(TAG, "error " + what + " " + extra + " playing " + _streamUrl);
        release();
        setState(PlaybackStateCompat.STATE_ERROR);
        return true;
    }

    // endregion

    private void setState(int state) {
        _state = state;
        for (Listener listener : new ArrayList<>(_listeners)) {
            listener.onPlaybackStateChanged(state);
        }
    }
}
