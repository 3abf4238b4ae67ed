/*
 * Describes a feature backed by an RSS feed and turns the feed's XML into FeedItem objects. The
 * constructor reads the URL, the flags and the per-field tag settings. getFeedRequest wraps
 * parseItems in a Volley GET, so parsing runs in parseNetworkResponse and the resulting list
 * reaches the listener through deliverResponse. parseItems makes one pass with a pull parser and
 * fills one item at a time between an item's start and end tags.
 */
package com.quavaren.wallaby.feature;

import android.util.Xml;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.wallaby.data.FeedItem;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A feature backed by an RSS feed. Its tag settings name the elements of an item that hold the
 * title, subtitle, date, author and image; the media link is the item's enclosure.
 */
public abstract class RssFeed extends Feature {

    public final String _url;
    public final int _mediaType;
    public final boolean _hasFavorite;
    public final boolean _hasShare;
    public final XmlTagSettings _titleTag;
    public final XmlTagSettings _subtitleTag;
    public final XmlTagSettings _dateTag;
    public final XmlTagSettings _authorTag;
    /**
     * Each tag setting is null when the feature's JSON has none, and a null setting never matches
     * an element.
     */
    public final XmlTagSettings _imageTag;

    public RssFeed(JSONObject json) {
        super(json);
        _url = json.optString("url");
        _mediaType = json.optInt("mediaType");
        _hasFavorite = json.optBoolean("favorite");
        _hasShare = json.optBoolean("share");
        _titleTag = XmlTagSettings.from(json, "titleTag");
        _subtitleTag = XmlTagSettings.from(json, "subtitleTag");
        _dateTag = XmlTagSettings.from(json, "dateTag");
        _authorTag = XmlTagSettings.from(json, "authorTag");
        _imageTag = XmlTagSettings.from(json, "imageTag");
    }

    /**
     * A request for the feed's items, in the feed's order.
     */
    public Request<List<FeedItem>> getFeedRequest(Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
        return new Request<List<FeedItem>>(Request.Method.GET, _url, errorListener) {
            @Override
            protected Response<List<FeedItem>> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The cache headers come from the response, so Volley caches the feed as the
                    // server's headers allow. Any exception thrown while parsing becomes a
                    // ParseError for errorListener.
                    return Response.success(parseItems(response.data), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(List<FeedItem> response) {
                listener.onResponse(response);
            }
        };
    }

    public List<FeedItem> parseItems(byte[] data) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(data), null);
        List<FeedItem> items = new ArrayList<>();
        FeedItem item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // The item's end tag is handled before the START_TAG filter below would skip it. An
            // item is added only if one is open.
            if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                items.add(item);
                item = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Elements outside any item, such as the channel's own title, are skipped because item
            // is still null.
            if ("item".equals(name)) {
                item = new FeedItem();
            } else if (item == null) {
                continue;
            } else if ("enclosure".equals(name)) {
                item._mediaLink = parser.getAttributeValue(null, "url");
            } else if (is(_imageTag, name)) {
                String href = parser.getAttributeValue(null, "href");
                // An href attribute wins over the element's text. nextText needs text-only content
                // and leaves the parser on the end tag, so the loop continues after the element.
                item._imageLink = href != null ? href : parser.nextText().trim();
            } else if (is(_titleTag, name)) {
                item._title = parser.nextText().trim();
            } else if (is(_subtitleTag, name)) {
                item._subtitle = parser.nextText().trim();
            } else if (is(_authorTag, name)) {
                item._author = parser.nextText().trim();
            } else if (is(_dateTag, name)) {
                item._date = parseDate(parser.nextText().trim());
            } else if ("link".equals(name)) {
                item._link = parser.nextText().trim();
            }
        }
        return items;
    }

    private static boolean is(XmlTagSettings tag, String name) {
        return tag != null && tag.name.equals(name);
    }

    private Date parseDate(String text) {
        // Locale.US makes English day and month names parse on any device locale. Without an input
        // pattern, the default reads the usual RSS date layout.
        String pattern = _dateTag.inputFormat != null ? _dateTag.inputFormat : "EEE, dd MMM yyyy HH:mm:ss Z";
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            // A date that won't parse leaves the item's date null instead of failing the whole
            // feed.
            return null;
        }
    }
}
