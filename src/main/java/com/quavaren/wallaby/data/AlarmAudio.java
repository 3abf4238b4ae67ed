package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * A sound the alarm can play: its name and the URL of its stream or file.
 */
public class AlarmAudio implements Parcelable {

    public final String name;
    public final String url;

    public AlarmAudio(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * The sounds of a JSON array of {"name", "url"} objects; none for a missing array.
     */
    public static ArrayList<AlarmAudio> fromJson(JSONArray json) {
        ArrayList<AlarmAudio> sounds = new ArrayList<>();
        for (int i = 0; json != null && i < json.length(); i++) {
            sounds.add(new AlarmAudio(json.optJSONObject(i).optString("name"), json.optJSONObject(i).optString("url")));
        }
        return sounds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
    }

    public static final Creator<AlarmAudio> CREATOR = new Creator<AlarmAudio>() {
        @Override
        public AlarmAudio createFromParcel(Parcel source) {
            return new AlarmAudio(source.readString(), source.readString());
        }

        @Override
        public AlarmAudio[] newArray(int size) {
            return new AlarmAudio[size];
        }
    };
}
