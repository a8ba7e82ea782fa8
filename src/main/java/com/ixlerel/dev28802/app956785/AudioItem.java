/*
 * Holds one track's uri, texts and kind, with the checks the player and the cache use. isSame
 * compares uri, type and title only, and isDownloadable accepts FILE tracks with web uris.
 * Parcelable lets items travel in intents and bundles; writeToParcel and CREATOR must keep the
 * same field order.
 */
package com.ixlerel.dev28802.app956785;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A track of a playlist: a bundled asset under the playlist's folder, a file (remote or local) or
 * a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track.
     */
    public enum Type {
        ASSET,
        FILE,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder item with no track behind it.
     */
    public static AudioItem empty() {
        // The type is FILE, never null, so isAsset and type checks work on an empty item.
        return new AudioItem("", "", "", Type.FILE);
    }

    /**
     * Null-safe: two null items are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // e.g. areSame(null, null) is true, areSame(null, x) is false, and areSame(x, null) is
        // false through isSame.
        return a == null ? b == null : a.isSame(b);
    }

    /**
     * The same track: same uri, kind and title.
     */
    public boolean isSame(AudioItem other) {
        // description, artist, album, year and genre are not compared, so changed tags leave a
        // track the same.
        return other != null && TextUtils.equals(uri, other.uri) && type == other.type
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Whether the uri is a web address, which a share may carry.
     */
    public boolean isUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A remote file, which can be downloaded; live streams cannot.
     */
    public boolean isDownloadable() {
        // An ASSET or STREAM item with a web uri gives false.
        return type == Type.FILE && isUrl();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
        // The enum is written by name and read back with valueOf.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // type is passed as null and set after the tag fields, following the write order: uri,
            // title, description, artist, album, year, genre, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
