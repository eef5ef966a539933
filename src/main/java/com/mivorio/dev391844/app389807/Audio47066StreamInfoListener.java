/*
 * Passes loaded stream statistics to outer.showTrackInfo for its item; an error with reason -3 or
 * -1 records the URL in outer.lastBadUrl, and other reasons are ignored.
 */
package com.mivorio.dev391844.app389807;

final class Audio47066StreamInfoListener implements OnlineMetadataTask.StatisticsListener {
	final Audio47066 outer;
	final AudioItem item;
	Audio47066StreamInfoListener(Audio47066 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(StreamStatistics trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int reason) {
		if (reason == -3 || reason == -1)
			outer.lastBadUrl = url;
	}
}
