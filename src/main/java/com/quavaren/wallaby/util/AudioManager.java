package com.quavaren.wallaby.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A fragment's client of the app's {@link PlaybackService}: binds to it while the fragment is
 * started, passes the commands on (those given while it is not bound wait for the binding) and
 * hands the service's news to the hooks that subclasses override.
 */
public class AudioManager implements ServiceConnection, PlaybackService.Listener {

    public final Context _context;
    public PlaybackService _service;
    /**
     * True once the service is bound.
     */
    public boolean connected;
    public final List<Consumer<PlaybackService>> _pending = new ArrayList<>();

    /**
     * The service is bound while the fragment is started: a stopped fragment, whose views may be
     * gone, hears nothing, and onConnected tells it the state when it starts again.
     */
    public AudioManager(Context context, Fragment fragment) {
        _context = context.getApplicationContext();
        if (fragment == null) {
            // A client with no screen (the alarm going off, the voice ad) binds at once and stays
            // bound until it disconnects.
            _context.bindService(new Intent(_context, PlaybackService.class), this, Context.BIND_AUTO_CREATE);
            return;
        }
        fragment.getLifecycle().addObserver((LifecycleEventObserver)(source, event) -> {
            if (event == Lifecycle.Event.ON_START) {
                _context.bindService(new Intent(_context, PlaybackService.class), this, Context.BIND_AUTO_CREATE);
            } else if (event == Lifecycle.Event.ON_STOP) {
                disconnect();
            }
        });
    }

    // region Hooks

    /**
     * The service is bound: its state can be read.
     */
    public void onConnected() {
    }

    /**
     * The service's state, a PlaybackStateCompat state, changed.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
    }

    /**
     * The service went on to another item, whose media link getStreamUrl now gives.
     */
    @Override
    public void onMediaIdChanged() {
    }

    // endregion

    // region ServiceConnection

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        _service = ((PlaybackService.LocalBinder)binder).getService();
        connected = true;
        _service.addListener(this);
        for (Consumer<PlaybackService> command : _pending) {
            command.accept(_service);
        }
        _pending.clear();
        onConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        connected = false;
        _service = null;
    }

    public void disconnect() {
        if (_service != null) {
            _service.removeListener(this);
        }
        _context.unbindService(this);
        onServiceDisconnected(null);
    }

    private void send(Consumer<PlaybackService> command) {
        if (connected) {
            command.accept(_service);
        } else {
            _pending.add(command);
        }
    }

    // endregion

    // region State

    /**
     * The media link of the item, or the URI, that plays or last played; null before anything.
     */
    public String getStreamUrl() {
        return connected ? _service._streamUrl : null;
    }

    private int getState() {
        return connected ? _service._state : PlaybackStateCompat.STATE_NONE;
    }

    /**
     * Playing or getting ready to.
     */
    public boolean isPlaying() {
        return getState() == PlaybackStateCompat.STATE_PLAYING || isBuffering();
    }

    public boolean isBuffering() {
        return getState() == PlaybackStateCompat.STATE_BUFFERING;
    }

    public boolean isPaused() {
        return getState() == PlaybackStateCompat.STATE_PAUSED;
    }

    public long getPosition() {
        return connected ? _service.getPosition() : 0;
    }

    public long getDuration() {
        return connected ? _service.getDuration() : 0;
    }

    // endregion

    // region Commands

    public void playPodcast(Feature feature, FeedItem item, ArrayList<FeedItem> items) {
        send(service -> service.playPodcast(feature, item, items));
    }

    public void playFile(Uri uri, String title, Object artwork) {
        send(service -> service.playFile(uri, title, artwork));
    }

    public void play() {
        send(PlaybackService::play);
    }

    public void stop() {
        send(PlaybackService::stop);
    }

    public void seekTo(long position) {
        send(service -> service.seekTo(position));
    }

    public void seekRewind(int seconds) {
        send(service -> service.seekRewind(seconds));
    }

    public void seekForward(int seconds) {
        send(service -> service.seekForward(seconds));
    }

    public void setPlaybackSpeed(float speed) {
        send(service -> service.setPlaybackSpeed(speed));
    }

    public void setAutoplay(boolean autoplay) {
        send(service -> service._autoplay = autoplay);
    }

    /**
     * The file names still downloading, whose partial files are not played.
     */
    public void setActiveDownloads(Set<String> activeDownloads) {
        send(service -> service._activeDownloads = activeDownloads);
    }

    // endregion
}
