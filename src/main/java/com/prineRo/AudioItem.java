/*
 * Carries a track between components as a Parcelable; writeToParcel and CREATOR must keep the same
 * field order. isSameAs treats two items as the same track when type, url and title match,
 * ignoring description and tags.
 */
package com.prineRo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a file name in the playlist's asset folder for an ASSET,
 * otherwise an HTTP URL; a PODCAST_FEED stands for the episodes that expanding its feed gives.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in the screens' *_track_types arrays.
     */
    public enum TrackType {
        ASSET, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST_FEED;
        }
    }

    /**
     * isSameAs compares against EMPTY by reference, so a different item with the same empty fields
     * is not EMPTY.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    /**
     * The tags start as empty strings rather than null, since the constructor doesn't set them.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String url;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item that stands for "no track"; it is the same as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        // Every type except ASSET counts as remote, live streams and podcast feeds included.
        return type != TrackType.ASSET;
    }

    /**
     * Only a remote track has a URL worth sharing; an asset's url is a file name inside the app.
     */
    public boolean shouldShareUrl() {
        return isRemote() && url != null && url.length() > 0;
    }

    public boolean isSameAs(AudioItem other) {
        // EMPTY matches nothing, not even itself. Example: two REMOTE_FILE items with the same url
        // and title but different descriptions do match.
        return other != null && other != EMPTY && this != EMPTY && type == other.type
                && equal(url, other.url) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item gives false instead of a NullPointerException.
        return a != null && a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // The type is written by name, so valueOf in createFromParcel needs a constant of that
        // name to exist.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
