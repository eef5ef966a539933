package com.mivorio.dev391844.app389807;

final class Audio47064StreamInfoListener implements OnlineMetadataTask.StatisticsListener {
    final Audio47064 activity;
    final AudioItem item;

    Audio47064StreamInfoListener(Audio47064 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(StreamStatistics result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int failure) {
        switch (failure) {
            case -3:
            case -1:
                // Keep the page returned by the failed lookup
                this.activity.s_lastBad7Html = html;
                return;
            default:
                return;
        }
    }
}
