/*
 * Holds one playlist track's uri, title, description, source and tag fields, and parcels them so a
 * track can travel in an Intent or Bundle. Two items match in isSameAs and areSame by uri and
 * source only, so different titles still match. Only a FILE source with an http or https uri
 * counts as cacheable.
 */
package com.brirolia.meliavideoshot;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (uri relative to the playlist's folder), a remote
 * file, or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * empty() returns this same object on every call, and its public fields can be changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String uri;
    public String title;
    public String description;
    public Source source;
    public String album = "";
    public String artist = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** A remote file, which can be downloaded to the cache. */
    public boolean isCacheable() {
        return source == Source.FILE && hasUrl();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean hasUrl() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri) && source == other.source;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; areSame(null, item) and areSame(item, null) both give
        // false.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // createFromParcel reads the fields back in this exact order, so the two methods must
        // change together.
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Source.valueOf throws IllegalArgumentException when the parcel holds a name that is
            // not a Source.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
