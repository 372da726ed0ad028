package com.melrolio.BillyGrahamFreeApp;

/**
 * The figures a live stream's server reports: whether it is on the air, its listeners, its
 * bitrate and the title it is playing.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("");

    /** Non-zero while the stream is on the air. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String streamTitle;

    public TrackInfo(String streamTitle) {
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /**
     * The one instance that stands for "nothing to show"; compared by identity.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
