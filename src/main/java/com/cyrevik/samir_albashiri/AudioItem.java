/*
 * Describes one playlist track by its URI, display texts and TrackType, and answers how the track
 * is reached: FILE items are assets, REMOTE items with an http(s) URL can be downloaded, and
 * STREAM marks a live stream. Two identity notions exist: equals compares uri, title, description
 * and type, while sameTrack compares only normalized URIs. Items cross component boundaries as
 * Parcelables.
 */
package com.cyrevik.samir_albashiri;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. FILE tracks are assets under the playlist's folder; the other types
 * name an http(s) URL.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        FILE, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Reads an entry of a `_track_types` array; unknown or empty names give FILE. */
        public static TrackType fromString(String name) {
            for (TrackType type : values()) {
                // The match ignores case, so "remote" gives REMOTE; a null name matches no
                // constant and gives FILE.
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * Every empty() call returns this one instance; its null uri makes isRemote false and hashCode
     * 0.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.FILE;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return isRemote() && type == TrackType.REMOTE;
    }

    /** Trimmed, and for an http(s) URL without a trailing slash. */
    public static String normalizeUri(String uri) {
        String trimmed = uri.trim();
        String lower = trimmed.toLowerCase();
        if ((lower.startsWith("http://") || lower.startsWith("https://")) && trimmed.endsWith("/")) {
            return trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // artist, album and year play no part in equality.
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in createFromParcel.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are read left to right, so the first three strings fill uri, title and
            // description; the null type is replaced below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
