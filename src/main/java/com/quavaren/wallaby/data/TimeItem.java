/*
 * Holds one schedule entry and sorts entries by start time. It reads and writes JSON with the same
 * keys, so the JSON constructor can rebuild an item saved by toJson.
 */
package com.quavaren.wallaby.data;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One show of the station's schedule, ordered by its start time.
 */
public class TimeItem implements Comparable<TimeItem>, Shareable {

    public String _title;
    public String _subtitle;
    public String _link;
    public String _imageLink;
    public Date _startTime;
    public Date _stopTime;

    public TimeItem() {
    }

    public TimeItem(JSONObject json) throws JSONException {
        _title = json.getString("title");
        _subtitle = json.optString("subtitle", null);
        _link = json.optString("link", null);
        _imageLink = json.optString("imageLink", null);
        _startTime = new Date(json.getLong("start"));
        // Stop is optional; toJson writes it only when it is present, which matches this has
        // check.
        _stopTime = json.has("stop") ? new Date(json.getLong("stop")) : null;
    }

    /**
     * The key a favourite is kept under: the same show at the same time.
     */
    public String getKey() {
        // A show titled "News" starting at 1000 ms gives "News@1000", so two airings of one show
        // get different keys.
        return _title + "@" + _startTime.getTime();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", _title);
        // org.json's put with a null value removes the key, so null optional fields are left out
        // and read back as null.
        json.put("subtitle", _subtitle);
        json.put("link", _link);
        json.put("imageLink", _imageLink);
        json.put("start", _startTime.getTime());
        if (_stopTime != null) {
            json.put("stop", _stopTime.getTime());
        }
        return json;
    }

    @Override
    public int compareTo(@NonNull TimeItem other) {
        return _startTime.compareTo(other._startTime);
    }

    @Override
    public String getShareText() {
        return _link != null ? _title + " " + _link : _title;
    }
}
