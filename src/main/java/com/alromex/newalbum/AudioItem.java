package com.alromex.newalbum;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is a file name in the playlist's asset folder, an absolute
 * file path or content uri, or a remote http(s) address; a live stream is a remote item of type
 * STREAM.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.AUDIO;

    /** The track types of the playlist arrays: "audio" for a file, "stream" for a live stream. */
    public enum Type {
        AUDIO,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type parse(String name) {
            return "stream".equalsIgnoreCase(name == null ? "" : name.trim()) ? STREAM : AUDIO;
        }
    }

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item with no fields set. */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isRemote() {
        String lower = uri == null ? "" : uri.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** An item that names a file of the playlist's asset folder: no scheme, not an absolute path. */
    boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    /** A remote track is shared with its address; a file of the app is not. */
    boolean shouldShareUrl() {
        return isRemote();
    }

    /** The uri without surrounding blanks or a trailing slash, for comparing uris. */
    static String normalizeUri(String uri) {
        String normalized = uri == null ? "" : uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** True when both are null, or both are equal items. */
    static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && ObjectUtils.equal(artist, item.artist)
                && ObjectUtils.equal(album, item.album) && ObjectUtils.equal(year, item.year) && type == item.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(uri);
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
        parcel.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            AudioItem item = new AudioItem();
            item.title = parcel.readString();
            item.description = parcel.readString();
            item.uri = parcel.readString();
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            item.type = Type.valueOf(parcel.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
