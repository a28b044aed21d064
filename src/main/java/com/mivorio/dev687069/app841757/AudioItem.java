package com.mivorio.dev687069.app841757;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its address (an asset name in the playlist's folder, or a web
 * address), its texts and its type. It travels in intents and saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track. The track_types arrays name it by its token: asset, remote_file,
     * live_stream or podcast_feed.
     */
    public enum TrackType {
        ASSET, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType of(String token) {
            return valueOf(token.trim().toUpperCase(Locale.US));
        }

        String token() {
            return name().toLowerCase(Locale.US);
        }
    }

    /** Matches no track, not even itself. */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE_FILE);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.comment = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist;
    public String album;
    public String comment;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or a is the same track as b. */
    public static boolean equal(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** The same address, type and texts. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type
                && same(title, other.title) && same(description, other.description);
    }

    /** Has a web address that others can open. */
    public boolean isShareable() {
        return type != TrackType.ASSET;
    }

    /** Is a file on the web that can be kept offline. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /** Is opened from the app's assets, under the playlist's folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(comment);
        out.writeString(year);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
