/*
 * Holds one page post read from a Graph API JSON object and carries it between components as a
 * Parcelable. The JSON constructor reads the post fields, takes the author from the nested "from"
 * object, parses the creation time and reads the two counts from edge summaries. writeToParcel and
 * the Parcel constructor must write and read the same eight fields in the same order, with the
 * date carried as epoch milliseconds.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One post of a Facebook page, as the Graph API gives it: message, picture, author, time, and
 * its like and comment counts.
 */
public class FacebookPost implements Parcelable {

    public final String _id;
    public final String _message;
    public final String _picture;
    public final String _userId;
    public final String _userName;
    public final Date _date;
    public final int _numLikes;
    public final int _numComments;

    /**
     * Reads a post of the "posts" edge; the Graph API gives times as "2024-05-01T12:00:00+0000".
     */
    public FacebookPost(JSONObject json) throws ParseException {
        _id = json.optString("id");
        _message = json.optString("message");
        // A missing picture stays null, while a missing id or message becomes an empty string.
        _picture = json.optString("full_picture", null);
        JSONObject from = json.optJSONObject("from");
        _userId = from != null ? from.optString("id") : null;
        _userName = from != null ? from.optString("name") : null;
        // The Z pattern letter accepts the "+0000" offset form. A missing created_time parses the
        // empty string and throws ParseException, so every post built here has a non-null date.
        _date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(json.optString("created_time"));
        _numLikes = totalCount(json, "likes");
        _numComments = totalCount(json, "comments");
    }

    /**
     * Reads edge.summary.total_count, so {"likes":{"summary":{"total_count":12}}} gives 12. A
     * missing edge or summary gives 0.
     */
    private static int totalCount(JSONObject json, String edgeName) {
        JSONObject edge = json.optJSONObject(edgeName);
        JSONObject summary = edge != null ? edge.optJSONObject("summary") : null;
        return summary != null ? summary.optInt("total_count") : 0;
    }

    protected FacebookPost(Parcel in) {
        _id = in.readString();
        _message = in.readString();
        _picture = in.readString();
        _userId = in.readString();
        _userName = in.readString();
        _date = new Date(in.readLong());
        _numLikes = in.readInt();
        _numComments = in.readInt();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_message);
        dest.writeString(_picture);
        dest.writeString(_userId);
        dest.writeString(_userName);
        dest.writeLong(_date.getTime());
        dest.writeInt(_numLikes);
        dest.writeInt(_numComments);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FacebookPost> CREATOR = new Creator<FacebookPost>() {
        @Override
        public FacebookPost createFromParcel(Parcel in) {
            return new FacebookPost(in);
        }

        @Override
        public FacebookPost[] newArray(int size) {
            return new FacebookPost[size];
        }
    };
}
