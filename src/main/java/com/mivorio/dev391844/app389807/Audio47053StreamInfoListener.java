/*
 * Passes stream statistics for one audio item on to the owner's showTrackInfo. On error it stores
 * the failing URL in the owner's lastBadUrl for result codes -3 and -1 only.
 */
package com.mivorio.dev391844.app389807;

final class Audio47053StreamInfoListener implements OnlineMetadataTask.StatisticsListener {
	final Audio47053 owner;
    final AudioItem audioItem;

    Audio47053StreamInfoListener(Audio47053 owner, AudioItem audioItem) {
		this.audioItem = audioItem;
		this.owner = owner;
	}
	
	@Override
	public final void onTrackInfoLoaded(StreamStatistics trackInfo) {
		owner.showTrackInfo(audioItem, trackInfo);
	}

	@Override
	public final void onError(String url, int resultCode) {
		// Any other result code leaves lastBadUrl unchanged.
		switch (resultCode) {
			case -3:
				owner.lastBadUrl = url;
				break;
			case -1:
				owner.lastBadUrl = url;
				break;
			default:
				break;
		}
	}
}
