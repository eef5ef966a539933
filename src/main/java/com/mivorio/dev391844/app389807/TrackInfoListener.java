package com.mivorio.dev391844.app389807;

/**
 * Receives the result of one track-info lookup.
 */
public interface TrackInfoListener {
    // trackInfo is null if the track has no tags or could not be read.
    void onTrackInfo(TrackInfo trackInfo);
}
