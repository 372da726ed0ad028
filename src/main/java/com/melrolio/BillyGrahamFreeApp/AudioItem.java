package com.melrolio.BillyGrahamFreeApp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is where the audio is (an asset path under the playlist's
 * folder, a file path or a URL) and is also its key in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry the track arrays name in their types array.
     */
    public enum StreamType {
        /** Bundled with the app, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A file on a server, streamed or downloaded. */
        REMOTE,
        /** A live stream: never cached, never a ringtone. */
        LIVE,
        /** A podcast feed that expansion turns into its episodes. */
        FEED;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The types array writes the names in lower case; anything unknown counts as remote.
         */
        static StreamType of(String type) {
            for (StreamType value : values()) {
                if (value.name().equalsIgnoreCase(type == null ? "" : type.trim())) {
                    return value;
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String pubDate = "";
    public String author = "";
    public int durationSeconds;
    public StreamType streamType;

    public AudioItem(String uri, String title, String description, StreamType streamType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    /**
     * The shared item that matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    public boolean isLocal() {
        return streamType == StreamType.ASSET || streamType == StreamType.FILE;
    }

    /**
     * Played from its server only, never downloaded: a live stream.
     */
    public boolean isRemote() {
        return streamType == StreamType.LIVE;
    }

    /**
     * An entry that still has to be expanded has no audio of its own yet.
     */
    public boolean isPending() {
        return streamType == StreamType.FEED;
    }

    public boolean isDownloadable() {
        return streamType == StreamType.REMOTE && uri != null && uri.length() > 0;
    }

    /**
     * Shared text names the address only of what a listener can open: a server's file or stream.
     */
    public boolean showUrl() {
        return streamType == StreamType.REMOTE || streamType == StreamType.LIVE;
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeString(author);
        out.writeInt(durationSeconds);
        out.writeString(streamType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.pubDate = in.readString();
            item.author = in.readString();
            item.durationSeconds = in.readInt();
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
