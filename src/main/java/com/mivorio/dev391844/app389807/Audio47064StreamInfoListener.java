/*
 * Listener for one item's stream statistics lookup; a loaded result is forwarded with that item to
 * the activity's showTrackInfo.
 */
package com.mivorio.dev391844.app389807;

final class Audio47064StreamInfoListener implements OnlineMetadataTask.StatisticsListener {
    final Audio47064 activity;
    final AudioItem item;

    Audio47064StreamInfoListener(Audio47064 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(StreamStatistics result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Codes -3 and -1 record the failing URL in s_lastBadUrl; every other code is ignored, and
        // no message is shown either way.
        switch (code) {
            case -3:
            case -1:
                // Keep the stream whose statistics page failed
                this.activity.s_lastBadUrl = url;
                return;
            default:
                return;
        }
    }
}
