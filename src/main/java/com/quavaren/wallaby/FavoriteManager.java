/*
 * Keeps one manager per feature id, each backed by its own preferences file named "favorites_"
 * plus the id, which is loaded into memory when the manager is built. A feed manager stores media
 * links with the value true. A time manager stores item keys with the item's JSON, which is read
 * back into TimeItems. Each add or remove updates memory first, writes through apply, and then
 * broadcasts the feature's action. The isTimeFavorites flag of the first getInstance call for an
 * id fixes the mode, and later calls get that instance whatever flag they pass.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.TimeItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The favourites of one feature, kept in shared preferences across restarts. Feed items are kept
 * by media link; schedule items whole, so that the favourites tab can list them offline. Each
 * change is broadcast locally with the feature's action.
 */
public class FavoriteManager {

    /**
     * Touched only inside the synchronized getInstance, so concurrent first calls for one id still
     * make a single manager.
     */
    private static final Map<String, FavoriteManager> _instances = new HashMap<>();

    public final Context _context;
    public final String _id;
    public final boolean _isTimeFavorites;
    public final SharedPreferences _preferences;
    public final Set<String> _feedFavorites = new HashSet<>();
    public final Map<String, TimeItem> _timeFavorites = new LinkedHashMap<>();

    public static synchronized FavoriteManager getInstance(Context context, String id, boolean isTimeFavorites) {
        FavoriteManager manager = _instances.get(id);
        if (manager == null) {
            // The application context is kept so that this long-lived instance holds no activity.
            manager = new FavoriteManager(context.getApplicationContext(), id, isTimeFavorites);
            _instances.put(id, manager);
        }
        return manager;
    }

    public static String getIntentActionForId(String id) {
        return "com.quavaren.wallaby.FAVORITES_CHANGED." + id;
    }

    private FavoriteManager(Context context, String id, boolean isTimeFavorites) {
        _context = context;
        _id = id;
        _isTimeFavorites = isTimeFavorites;
        _preferences = context.getSharedPreferences("favorites_" + id, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : _preferences.getAll().entrySet()) {
            // In feed mode only the keys matter, and the stored value is ignored.
            if (!isTimeFavorites) {
                _feedFavorites.add(entry.getKey());
                continue;
            }
            try {
                // An entry whose JSON fails to parse is skipped with a warning, but it stays in
                // the preferences file.
                _timeFavorites.put(entry.getKey(), new TimeItem(new JSONObject((String)entry.getValue())));
            } catch (JSONException e) {
                Log.w("FavoriteManager", "dropping unreadable favourite " + entry.getKey());
            }
        }
    }

    public boolean isFavorite(FeedItem item) {
        return _feedFavorites.contains(item.getMediaLink());
    }

    public void setItemSelected(FeedItem item, boolean selected) {
        if (selected) {
            addFavorite(item);
        } else {
            removeFavorite(item);
        }
    }

    public void addFavorite(FeedItem item) {
        _feedFavorites.add(item.getMediaLink());
        // apply writes in the background. The in-memory set is already updated, so isFavorite sees
        // the change at once.
        _preferences.edit().putBoolean(item.getMediaLink(), true).apply();
        changed();
    }

    public void removeFavorite(FeedItem item) {
        _feedFavorites.remove(item.getMediaLink());
        _preferences.edit().remove(item.getMediaLink()).apply();
        changed();
    }

    public boolean isFavorite(TimeItem item) {
        return _timeFavorites.containsKey(item.getKey());
    }

    public void addFavorite(TimeItem item) {
        // The JSON is built before anything changes, so a failure throws IllegalArgumentException
        // and leaves memory, preferences and listeners untouched.
        try {
            _preferences.edit().putString(item.getKey(), item.toJson().toString()).apply();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        _timeFavorites.put(item.getKey(), item);
        changed();
    }

    public void removeFavorite(TimeItem item) {
        _timeFavorites.remove(item.getKey());
        _preferences.edit().remove(item.getKey()).apply();
        changed();
    }

    private void changed() {
        // The action carries the id, so receivers of one feature don't react to another feature's
        // favourites.
        LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent(getIntentActionForId(_id)));
    }
}
