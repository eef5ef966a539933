/*
 * Passes a finished online metadata lookup to activity.showTrackInfo along with the item this
 * listener was made for. On error it records the URL in activity.lastBadUrl only for codes -3 and
 * -1, and ignores any other code.
 */
package com.mivorio.dev391844.app389807;

// Receives the result of an online metadata lookup for a track
final class Audio47065StreamInfoListener implements OnlineMetadataTask.StatisticsListener {
    final Audio47065 activity;
    final AudioItem item;

    Audio47065StreamInfoListener(Audio47065 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(StreamStatistics trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            activity.lastBadUrl = url;
        }
    }
}
