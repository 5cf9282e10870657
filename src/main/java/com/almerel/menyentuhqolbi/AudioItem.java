package com.almerel.menyentuhqolbi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

// One track of a playlist.
public class AudioItem implements Parcelable {

    // The kind of track. Its word is what R.array.Audio524960_track_types holds for it:
    // "asset"    a file shipped in the app's assets (read from the playlist's folder),
    // "file"     a remote file, played and downloaded by its URL,
    // "stream"   a live stream, played by its URL,
    // "playlist" a playlist file (m3u) that the playlist manager expands into tracks.
    public enum Type {
        ASSET("asset"), FILE("file"), LIVE_STREAM("stream"), PLAYLIST("playlist");

        public final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public static Type fromWord(String word) {
            for (Type type : values()) {
                if (type.word.equalsIgnoreCase(word))
                    return type;
            }
            throw new IllegalArgumentException("Unknown track type: " + word);
        }
    }

    public String url;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    // An asset path means nothing outside the app; a remote URL can be shared.
    public boolean isUrlShareable() {
        return !isAsset();
    }

    public static String normalizeUrl(String url) {
        String normalized = Uri.decode(url.trim());
        while (normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    // The same track: the same URL once normalized.
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b)
            return true;
        return a != null && b != null && a.url != null && b.url != null &&
                normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return Equality.equal(url, other.url) && Equality.equal(title, other.title)
                && Equality.equal(album, other.album) && Equality.equal(artist, other.artist)
                && Equality.equal(year, other.year) && Equality.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {url, title, album, artist, year, description, type});
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
