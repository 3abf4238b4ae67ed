package com.quavaren.stubs;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Stand-in for the voice-ad service and its SDK, which InstreamaticUtil asks for a preroll (no
 * registry serves them): the ad of a zone is the audio that the ad server's address answers for
 * that zone, played here; the listener hears whether an ad played.
 */
public class VoiceAdService implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public interface Listener {
        void onAdFinished(boolean played);
    }

    public MediaPlayer _player;
    public Listener _listener;

    public void requestAd(String url, String zone, Listener listener) {
        release();
        _listener = listener;
        _player = new MediaPlayer();
        _player.setOnPreparedListener(this);
        _player.setOnCompletionListener(this);
        _player.setOnErrorListener(this);
        try {
            _player.setDataSource(Uri.parse(url).buildUpon().appendQueryParameter("zone", zone).toString());
            _player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            finish(false);
        }
    }

    /**
     * Stops an ad that plays; its listener hears nothing more.
     */
    public void release() {
        _listener = null;
        if (_player != null) {
            _player.release();
            _player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        finish(true);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        finish(false);
        return true;
    }

    private void finish(boolean played) {
        Listener listener = _listener;
        release();
        if (listener != null) {
            listener.onAdFinished(played);
        }
    }
}
