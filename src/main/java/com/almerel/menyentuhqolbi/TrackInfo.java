package com.almerel.menyentuhqolbi;

// What the track-info dialog shows about a stream or a file (SHOUTcast status or the file's tags).
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    TrackInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    // The one shared "nothing found" value.
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
