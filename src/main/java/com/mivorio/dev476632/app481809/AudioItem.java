/*
 * Holds immutable track fields, built through a mutable Builder whose defaults are empty strings,
 * duration 0 and REMOTE. The predicates classify a track partly by its type and partly by its url
 * scheme, and AudioService uses them to choose a data source. The url alone identifies a track,
 * through isSameTrack, while equals compares every field. writeToParcel and CREATOR must list the
 * fields in the same order.
 */
package com.mivorio.dev476632.app481809;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a podcast episode, a bundled asset, a local file or a stream. It is put
 * in intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The resource array Podcast13121_track_types holds these names.
     */
    public enum Type {
        ASSET, FILE, CACHED, REMOTE, STREAM, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built from the Builder defaults once and shared, so any comparison against it compares with
     * those defaults.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String url;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    /** As the source wrote it; DateParser reads it. */
    public final String date;
    /** In seconds; 0 when unknown. */
    public final int duration;
    public final Type type;

    public static final class Builder {
        public String url = "";
        public String title = "";
        public String description = "";
        public String album = "";
        public String artist = "";
        public String date = "";
        public int duration;
        public Type type = Type.REMOTE;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    private AudioItem(Builder builder) {
        // Only url and type are replaced when null. title and the other strings can stay null, for
        // example after a parcel carried a null.
        url = builder.url != null ? builder.url : "";
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        date = builder.date;
        duration = builder.duration;
        type = builder.type != null ? builder.type : Type.REMOTE;
    }

    /** The shared instance that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are the same track (same url); two nulls are not. */
    public static boolean same(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && url.equals(other.url);
    }

    public boolean isRemote() {
        // This is decided by the url scheme, not the type, so a STREAM with an https url is remote
        // too.
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public boolean isLocalFile() {
        return type == Type.FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocal() {
        return isAsset() || isLocalFile();
    }

    public boolean isCached() {
        return type == Type.CACHED;
    }

    public boolean isStreamOnly() {
        return type == Type.STREAM || type == Type.LIVE_STREAM;
    }

    public boolean isDownloadable() {
        // For example, a REMOTE item with an https url is downloadable. The same url as STREAM,
        // LIVE_STREAM or PODCAST is not, and neither is a REMOTE item whose url has another
        // scheme.
        return isRemote() && !isStreamOnly() && type != Type.PODCAST;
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
        // Two items with the same url and different titles are the same track but not equal.
        return duration == other.duration && type == other.type && url.equals(other.url)
                && EqualityUtils.equal(title, other.title)
                && EqualityUtils.equal(description, other.description)
                && EqualityUtils.equal(album, other.album)
                && EqualityUtils.equal(artist, other.artist)
                && EqualityUtils.equal(date, other.date);
    }

    @Override
    public int hashCode() {
        // Only url and type are used here, and equals compares both, so equal items always have
        // the same hash.
        return url.hashCode() * 31 + type.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR must read the fields back in exactly this order.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            // A null url read back becomes "" in the constructor.
            builder.url = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.album = in.readString();
            builder.artist = in.readString();
            builder.date = in.readString();
            builder.duration = in.readInt();
            // The type travels as its name. valueOf throws on a name it does not know.
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
