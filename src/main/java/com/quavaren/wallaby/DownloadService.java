/*
 * Each download runs on one worker thread, while the listeners, _active and the start and finish
 * bookkeeping stay on the main thread. onStartCommand adds the file name to _active, tells the
 * listeners the download started and queues fetch. fetch streams the URL into the file, posts each
 * percent change, and then posts finish. finish asks DownloadManager to complete or forget the
 * download and stops the service once _active is empty. The worker and the main thread share only
 * _canceled: cancelDownload marks a name, the fetch loop polls it, and finish clears it.
 */
package com.quavaren.wallaby;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the files of the downloads that DownloadManager starts, one at a time, and tells its
 * bound listeners when each starts, progresses, completes or is canceled. A download that fails
 * is canceled.
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";

    /**
     * The file name read from this extra keys the DownloadManager lookup as well as the _active
     * and _canceled sets.
     */
    public static final String EXTRA_FILE_NAME = "com.quavaren.wallaby.DOWNLOAD_FILE_NAME";

    /**
     * All four callbacks arrive on the main thread: the start call comes from onStartCommand, and
     * progress and the outcome come through _handler posts.
     */
    public interface DownloadServiceListener {
        void onFileProgressUpdate(int percentComplete, String fileName);

        void onFileDownloadStarted(String fileName);

        void onFileDownloadComplete(String fileName);

        void onFileDownloadCanceled(String fileName);
    }

    /**
     * A client bound in the same process casts the IBinder from onBind to this class, then calls
     * addListener, cancelDownload and getActiveDownloads on the service directly.
     */
    public static class LocalBinder extends Binder {
        public final DownloadService _service;

        public LocalBinder(DownloadService service) {
            _service = service;
        }

        public DownloadService getService() {
            return _service;
        }
    }

    public final LocalBinder _binder = new LocalBinder(this);
    /**
     * fetch reaches progress and finish only through posts to this main-looper handler, so the
     * listeners and _active are never touched from the worker thread.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, queued fetches run one after another in start order.
     */
    public final ExecutorService _executor = Executors.newSingleThreadExecutor();
    /**
     * Callbacks loop over a copy of this list, so a listener can remove itself while it is being
     * called.
     */
    public final List<DownloadServiceListener> _listeners = new ArrayList<>();
    /**
     * The file names started and not yet finished; read and changed on the main thread only.
     */
    public final Set<String> _active = new LinkedHashSet<>();
    /**
     * Synchronized because the worker reads it on every buffer while the main thread adds to it in
     * cancelDownload and removes from it in finish.
     */
    public final Set<String> _canceled = Collections.synchronizedSet(new HashSet<>());

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
        DownloadManager.Download download = DownloadManager.getInstance(this).getDownload(fileName);
        // A name DownloadManager doesn't know gives null and is ignored. A name already in _active
        // makes add return false, so a second start queues no second fetch.
        if (download != null && _active.add(fileName)) {
            for (DownloadServiceListener listener : new ArrayList<>(_listeners)) {
                listener.onFileDownloadStarted(fileName);
            }
            String url = download.mediaLink;
            File file = new File(download.filePath);
            _executor.execute(() -> fetch(fileName, url, file));
        }
        // If the process is killed, the system doesn't recreate the service to resume these
        // downloads.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the running fetch and drops the queued ones, and a dropped fetch
        // never posts finish.
        _executor.shutdownNow();
    }

    public Collection<String> getActiveDownloads() {
        // The live set is returned, not a copy, so it must be read on the main thread.
        return _active;
    }

    public void addListener(DownloadServiceListener listener) {
        _listeners.add(listener);
    }

    public void removeListener(DownloadServiceListener listener) {
        _listeners.remove(listener);
    }

    /**
     * The download stops, and its partial file is dropped.
     */
    public void cancelDownload(String fileName) {
        // Only active names are marked, because only finish removes a mark. A mark left for an
        // inactive name would stop a later download of the same name at once.
        if (_active.contains(fileName)) {
            _canceled.add(fileName);
        }
    }

    /**
     * Runs on the worker thread; the listeners are told on the main thread.
     */
    private void fetch(String fileName, String url, File file) {
        boolean fetched = false;
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // The length is -1 when the server gives none, and every percent is then -1.
                long length = connection.getContentLengthLong();
                long read = 0;
                int lastPercent = -1;
                byte[] buffer = new byte[8192];
                // The loop ends at end of stream, where read returns -1, or at the first check
                // after a cancel, so at most one more 8192-byte chunk is written.
                for (int count; (count = in.read(buffer)) > 0 && !_canceled.contains(fileName); ) {
                    out.write(buffer, 0, count);
                    read += count;
                    // The product is in long so large files don't overflow. Example: 16384 of
                    // 200000 bytes gives 1638400 / 200000 = 8.
                    int percent = length > 0 ? (int)(read * 100 / length) : -1;
                    // Because percent only rises, a 100 MB file sends at most 101 posts instead of
                    // one for each of its 12800 chunks.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        _handler.post(() -> progress(fileName, percent));
                    }
                }
                // Checked again because a cancel can arrive after the last chunk was read.
                fetched = !_canceled.contains(fileName);
            } finally {
                // The resources of the try-with-resources are closed before this finally runs.
                connection.disconnect();
            }
        } catch (IOException e) {
            // After a failure fetched stays false, so finish reports the download as canceled.
            Log.w(TAG, "download of " + url + " failed", e);
        }
        boolean completed = fetched;
        // The finish post is queued after every progress post from this thread, so listeners see
        // the outcome last.
        _handler.post(() -> finish(fileName, completed));
    }

    private void progress(String fileName, int percent) {
        if (_active.contains(fileName)) {
            for (DownloadServiceListener listener : new ArrayList<>(_listeners)) {
                listener.onFileProgressUpdate(percent, fileName);
            }
        }
    }

    /**
     * A cancel asked for before this point wins even over a whole file.
     */
    private void finish(String fileName, boolean completed) {
        // The name is removed before the callbacks, so getActiveDownloads no longer lists it while
        // they run.
        _active.remove(fileName);
        DownloadManager manager = DownloadManager.getInstance(this);
        // remove runs first and clears the mark in every case. Only a download that was not
        // canceled and fetched the whole file completes; a cancel or a failure goes to the else
        // branch.
        if (!_canceled.remove(fileName) && completed) {
            manager.completeDownload(fileName);
            for (DownloadServiceListener listener : new ArrayList<>(_listeners)) {
                listener.onFileDownloadComplete(fileName);
            }
        } else {
            manager.forgetDownload(fileName);
            for (DownloadServiceListener listener : new ArrayList<>(_listeners)) {
                listener.onFileDownloadCanceled(fileName);
            }
        }
        // _active also holds queued downloads, so the service keeps running until the last one
        // finishes.
        if (_active.isEmpty()) {
            stopSelf();
        }
    }
}
