/*
 * Holds one feed entry as plain mutable fields filled in by whoever builds it, formats its date
 * for display, and travels between components as a Parcelable. The Parcel constructor reads the
 * fields back in the same order writeToParcel writes them, and the two must stay in step.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One item of an RSS feed: an episode or a video.
 */
public class FeedItem implements Parcelable, Shareable {

    public String _title;
    public String _subtitle;
    public String _author;
    public String _link;
    public String _mediaLink;
    public String _imageLink;
    public Date _date;

    public FeedItem() {
    }

    protected FeedItem(Parcel in) {
        _title = in.readString();
        _subtitle = in.readString();
        _author = in.readString();
        _link = in.readString();
        _mediaLink = in.readString();
        _imageLink = in.readString();
        long date = in.readLong();
        // Long.MIN_VALUE is the marker writeToParcel writes for a null date, so an item without a
        // date comes back without one.
        _date = date != Long.MIN_VALUE ? new Date(date) : null;
    }

    public String getTitle() {
        return _title;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getAuthor() {
        return _author;
    }

    public String getMediaLink() {
        return _mediaLink;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getDateString() {
        // Builds a new format on each call, in the device's locale, giving the abbreviated month,
        // the day and the year.
        return getDateString(new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()));
    }

    public String getDateString(SimpleDateFormat format) {
        // An item without a date gives an empty string rather than throwing.
        return _date != null ? format.format(_date) : "";
    }

    @Override
    public String getShareText() {
        // Shares the item's page link, falling back to the media link when the item has none.
        return _title + " " + (_link != null ? _link : _mediaLink);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(_title);
        dest.writeString(_subtitle);
        dest.writeString(_author);
        dest.writeString(_link);
        dest.writeString(_mediaLink);
        dest.writeString(_imageLink);
        dest.writeLong(_date != null ? _date.getTime() : Long.MIN_VALUE);
    }

    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}
