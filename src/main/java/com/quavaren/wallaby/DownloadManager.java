/*
 * Keeps one Download record per episode in a map keyed by file name. Each record is mirrored in
 * the "downloads" shared preferences as a JSON string under that key, so the records survive
 * restarts. The constructor reloads the map and removes any stored entry that fails to parse.
 * newDownload saves a record before starting DownloadService with its file name. completeDownload,
 * forgetDownload and clean update the map and the preferences together, and deleteDownload also
 * announces the removal locally. The percent is not stored, so every reloaded record starts at -1,
 * even a completed one.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.Feature;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The downloaded episodes: one Download per item, kept in shared preferences across restarts, its
 * file in the app's podcasts folder. DownloadService fetches the files; deleting one is broadcast
 * locally with {@link #ACTION_DOWNLOAD_DELETED}.
 */
public class DownloadManager {

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get it; the
     * file name is in EXTRA_DOWNLOAD_FILENAME.
     */
    public static final String ACTION_DOWNLOAD_DELETED = "com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED";
    public static final String EXTRA_DOWNLOAD_FILENAME = "com.quavaren.wallaby.DOWNLOAD_FILENAME";

    public static class Download {
        /**
         * Also serves as the map key, the preferences key and the file's name inside the podcasts
         * folder.
         */
        public String fileName;
        public String filePath;
        public String episodeName;
        public String mediaLink;
        /**
         * Negative until the download reports progress.
         */
        public int percent = -1;
        public boolean completed;

        /**
         * fileName is left out because it is the preferences key, and percent is left out so it is
         * not persisted.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("filePath", filePath).put("episodeName", episodeName)
                    .put("mediaLink", mediaLink).put("completed", completed);
        }
    }

    private static DownloadManager _instance;

    public final Context _context;
    public final SharedPreferences _preferences;
    public final Map<String, Download> _downloads = new HashMap<>();

    /**
     * The manager of the context's application, which it works with.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        // A new instance, which reloads from preferences, is created on the first call and
        // whenever the caller's application context differs from the one held.
        if (_instance == null || _instance._context != context.getApplicationContext()) {
            _instance = new DownloadManager(context.getApplicationContext());
        }
        return _instance;
    }

    private DownloadManager(Context application) {
        _context = application;
        _preferences = application.getSharedPreferences("downloads", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : _preferences.getAll().entrySet()) {
            try {
                // Each stored value is expected to be the JSON string written by save.
                JSONObject json = new JSONObject((String)entry.getValue());
                Download download = new Download();
                download.fileName = entry.getKey();
                download.filePath = json.getString("filePath");
                // A missing episode name becomes an empty string. A missing path, link or
                // completed flag throws instead, and the entry is removed below.
                download.episodeName = json.optString("episodeName");
                download.mediaLink = json.getString("mediaLink");
                download.completed = json.getBoolean("completed");
                _downloads.put(download.fileName, download);
            } catch (JSONException e) {
                // Drops the unreadable entry so it is not parsed again on the next load.
                _preferences.edit().remove(entry.getKey()).apply();
            }
        }
    }

    /**
     * A screen hands its context over while it lives and null when it goes; the manager works with
     * the application's context, and so keeps none of a screen's.
     */
    public void setContext(Context context) {
    }

    /**
     * Combines the hex hash of the whole link with its last path segment, so two links ending in
     * the same file name still get different names. For example, a link ending "/ep1.mp3" gives
     * "<hash hex>-ep1.mp3"; a negative hash is written as eight hex digits with no minus sign.
     */
    public static String fileNameFor(FeedItem item) {
        String link = item.getMediaLink();
        return Integer.toHexString(link.hashCode()) + "-" + Uri.parse(link).getLastPathSegment();
    }

    public Download getDownload(FeedItem item) {
        // An item without a media link has no download, and no file name is computed for it.
        return item.getMediaLink() != null ? _downloads.get(fileNameFor(item)) : null;
    }

    public Download getDownload(String fileName) {
        return _downloads.get(fileName);
    }

    public boolean isNetworkConnected() {
        NetworkInfo network = ((ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the download of the item in DownloadService; null when it cannot start.
     */
    public Download newDownload(Feature feature, FeedItem item, EventTrackerInterface eventTracker) {
        // This is null when external storage is not available; no record is created in that case.
        File folder = _context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (item.getMediaLink() == null || folder == null) {
            return null;
        }
        Download download = new Download();
        download.fileName = fileNameFor(item);
        download.filePath = new File(folder, download.fileName).getPath();
        download.episodeName = item.getTitle();
        download.mediaLink = item.getMediaLink();
        // The record is saved first because DownloadService receives only the file name and looks
        // the record up by it.
        save(download);
        Intent intent = new Intent(_context, DownloadService.class).putExtra(DownloadService.EXTRA_FILE_NAME, download.fileName);
        // startService returns null when the service cannot be found. The record just saved is
        // then removed again, along with any file at its path.
        if (_context.startService(intent) == null) {
            forgetDownload(download.fileName);
            return null;
        }
        // The event is tracked only after the service has started.
        eventTracker.trackFeatureEvent(EventTrackerInterface.CATEGORY_AUDIO_RSS_FEED, feature, EventTrackerInterface.EVENT_FEATURE_DOWNLOAD, item.getTitle());
        return download;
    }

    private void save(Download download) {
        try {
            _preferences.edit().putString(download.fileName, download.toJson().toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Replaces any earlier record with the same file name.
        _downloads.put(download.fileName, download);
    }

    /**
     * DownloadService fetched the whole file.
     */
    public void completeDownload(String fileName) {
        // An unknown file name is ignored.
        Download download = _downloads.get(fileName);
        if (download != null) {
            download.completed = true;
            download.percent = 100;
            save(download);
        }
    }

    /**
     * Drops the download and its file, whole or partial.
     */
    public void forgetDownload(String fileName) {
        Download download = _downloads.remove(fileName);
        // The preferences entry is removed even when the map has no record, but the file is
        // deleted only when the record, and so its path, is known.
        _preferences.edit().remove(fileName).apply();
        if (download != null) {
            new File(download.filePath).delete();
        }
    }

    public void deleteDownload(String fileName) {
        // The broadcast is sent even when no record had that file name.
        forgetDownload(fileName);
        Intent intent = new Intent(ACTION_DOWNLOAD_DELETED).putExtra(EXTRA_DOWNLOAD_FILENAME, fileName);
        LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
    }

    /**
     * Forgets the finished downloads whose files were removed outside the app.
     */
    public void clean() {
        // Removing through the iterator avoids a ConcurrentModificationException while walking the
        // map.
        for (Iterator<Download> i = _downloads.values().iterator(); i.hasNext(); ) {
            Download download = i.next();
            // Only completed downloads are checked, because the file of a download still in
            // progress may not exist yet.
            if (download.completed && !new File(download.filePath).exists()) {
                i.remove();
                _preferences.edit().remove(download.fileName).apply();
            }
        }
    }
}
