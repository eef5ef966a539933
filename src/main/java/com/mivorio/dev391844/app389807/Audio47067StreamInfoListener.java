package com.mivorio.dev391844.app389807;

final class Audio47067StreamInfoListener implements OnlineMetadataTask.StatisticsListener {
    final Audio47067 outer;
    final AudioItem item;

    Audio47067StreamInfoListener(Audio47067 audio47067, AudioItem audioItem) {
        this.outer = audio47067;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfoLoaded(StreamStatistics statistics) {
        this.outer.showTrackInfo(this.item, statistics);
    }

    @Override
    public void onError(String str, int i) {
        if (i == -3 || i == -1) {
            this.outer.lastBadHtml = str;
        }
    }
}
