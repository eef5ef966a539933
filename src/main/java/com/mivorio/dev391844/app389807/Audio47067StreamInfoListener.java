/*
 * Receives the result of an online metadata request for one item: statistics go to the outer
 * object's showTrackInfo, and a failing URL is remembered only for error codes -3 and -1.
 */
package com.mivorio.dev391844.app389807;

final class Audio47067StreamInfoListener implements OnlineMetadataTask.StatisticsListener {
    final Audio47067 outer;
    final AudioItem item;

    Audio47067StreamInfoListener(Audio47067 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(StreamStatistics trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public void onError(String url, int code) {
        // Any other error code leaves lastBadUrl unchanged.
        if (code == -3 || code == -1) {
            this.outer.lastBadUrl = url;
        }
    }
}
