/*
 * Immutable holder of one reading of a stream server's listener counts, bitrate and song title.
 */
package com.mivorio.dev391844.app389807;

// A live stream server's Shoutcast statistics (its /7.html page).
public class StreamStatistics {
    /**
     * The value empty() hands out: every count zero and an empty title.
     */
    private static final StreamStatistics EMPTY = new StreamStatistics(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so only this package builds readings; values are stored as given, with no
     * range checks.
     */
    StreamStatistics(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    // No statistics.
    public static StreamStatistics empty() {
        // Returns the same shared object on every call.
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
