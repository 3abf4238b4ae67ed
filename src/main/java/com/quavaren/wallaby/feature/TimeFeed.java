/*
 * Describes the schedule feature and turns its XML feed into TimeItem shows. The constructor reads
 * the display flags and per-field tag settings, and fragmentForContainer hands this feature to
 * TimeFeedListFragment. getFeedRequest wraps parseItems in a Volley GET. parseItems first gathers
 * each item's child elements into a map from name to text, then newItem picks fields from that map
 * by the tags' names, so the order of elements within an item doesn't matter. When loading fails,
 * the cached body is parsed again so the error can carry the last fetched shows.
 */
package com.quavaren.wallaby.feature;

import android.os.Bundle;
import android.util.Xml;

import androidx.fragment.app.Fragment;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.TimeFeedListFragment;
import com.quavaren.wallaby.data.TimeItem;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The station's schedule: a feed whose items are shows. Its tag settings name the elements of an
 * item that hold the start and stop times (read with their input patterns), the title, subtitle
 * and image; the day, start and stop settings also give the patterns the list shows them with.
 */
public class TimeFeed extends Feature {

    public final String _url;
    public final int _scheduleDisplayType;
    public final boolean _hasFavorite;
    public final boolean _hasShare;
    public final boolean _showDays;
    public final int _imageType;
    public final boolean _isImageScaleFill;
    public final boolean _isImageSquare;
    public final String _defaultImage;
    public final XmlTagSettings _imageTag;
    public final XmlTagSettings _dayTag;
    public final XmlTagSettings _startTag;
    public final XmlTagSettings _stopTag;
    public final XmlTagSettings _titleTag;
    public final XmlTagSettings _subtitleTag;

    public TimeFeed(JSONObject json) {
        super(json);
        _url = json.optString("url");
        _scheduleDisplayType = json.optInt("scheduleDisplayType");
        _hasFavorite = json.optBoolean("favorite");
        _hasShare = json.optBoolean("share");
        _showDays = json.optBoolean("showDays");
        _imageType = json.optInt("imageType");
        _isImageScaleFill = json.optBoolean("imageScaleFill");
        _isImageSquare = json.optBoolean("imageSquare");
        // A null fallback here, so a missing default image is null rather than an empty string.
        _defaultImage = json.optString("defaultImage", null);
        _imageTag = XmlTagSettings.from(json, "imageTag");
        _dayTag = XmlTagSettings.from(json, "dayTag");
        _startTag = XmlTagSettings.from(json, "startTag");
        _stopTag = XmlTagSettings.from(json, "stopTag");
        _titleTag = XmlTagSettings.from(json, "titleTag");
        _subtitleTag = XmlTagSettings.from(json, "subtitleTag");
    }

    @Override
    public Fragment fragmentForContainer(FeatureSupportInterface support, boolean inScroller) {
        Bundle args = new Bundle();
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        // Tells the list fragment whether it sits inside a scroller.
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", inScroller);
        Fragment fragment = new TimeFeedListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A request for the schedule's shows, in the feed's order. When the load fails and the feed is
     * still cached, the error carries the cached shows.
     */
    public Request<List<TimeItem>> getFeedRequest(Response.Listener<List<TimeItem>> listener, Response.ErrorListener errorListener) {
        return new Request<List<TimeItem>>(Request.Method.GET, _url, errorListener) {
            @Override
            protected Response<List<TimeItem>> parseNetworkResponse(NetworkResponse response) {
                try {
                    // A parse failure of any kind, including a start time that doesn't match its
                    // pattern, becomes a ParseError.
                    return Response.success(parseItems(response.data), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                // The cache entry Volley attached to this request. It is null when nothing is
                // cached, and then the plain error is returned.
                Cache.Entry cached = getCacheEntry();
                if (cached == null) {
                    return error;
                }
                try {
                    // If the cached body fails to parse too, the original error is returned
                    // unchanged.
                    return new VolleyErrorWithCachedResponse(error, parseItems(cached.data));
                } catch (Exception e) {
                    return error;
                }
            }

            @Override
            protected void deliverResponse(List<TimeItem> response) {
                listener.onResponse(response);
            }
        };
    }

    /**
     * Reads each item's elements by name, then makes its show from those the tags name.
     */
    public List<TimeItem> parseItems(byte[] data) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(data), null);
        List<TimeItem> items = new ArrayList<>();
        Map<String, String> elements = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // getName is null on text events, so isItem is false for them.
            boolean isItem = "item".equals(parser.getName());
            if (event == XmlPullParser.START_TAG && isItem) {
                elements = new HashMap<>();
            } else if (event == XmlPullParser.START_TAG && elements != null) {
                // Every element inside an item is stored under its name. A repeated name
                // overwrites the earlier one, so with two title elements the last one wins.
                elements.put(parser.getName(), parser.nextText().trim());
            } else if (event == XmlPullParser.END_TAG && isItem && elements != null) {
                // The show is built at the item's end tag. Clearing the map means elements between
                // items are ignored.
                items.add(newItem(elements));
                elements = null;
            }
        }
        return items;
    }

    /**
     * A missing element leaves its field null. The image and stop tags are optional, while the
     * title, subtitle and start tags are read directly.
     */
    private TimeItem newItem(Map<String, String> elements) throws ParseException {
        TimeItem item = new TimeItem();
        item._title = elements.get(_titleTag.name);
        item._subtitle = elements.get(_subtitleTag.name);
        item._link = elements.get("link");
        item._imageLink = _imageTag != null ? elements.get(_imageTag.name) : null;
        item._startTime = parseDate(_startTag, elements.get(_startTag.name));
        item._stopTime = _stopTag != null ? parseDate(_stopTag, elements.get(_stopTag.name)) : null;
        return item;
    }

    /**
     * Null for a show without the element.
     */
    private static Date parseDate(XmlTagSettings tag, String text) throws ParseException {
        // Locale.US makes English month and day names parse on any device locale. A text that
        // doesn't match the tag's input pattern throws and ends the whole parse.
        return text != null ? new SimpleDateFormat(tag.inputFormat, Locale.US).parse(text) : null;
    }
}
