package com.mivorio.dev391844.app389807;

final class Audio47053Closure16 implements OnlineMetadataTask.PlaylistResultListener {
	final Audio47053 owner;
    final AudioItem audioItem;

    Audio47053Closure16(Audio47053 owner, AudioItem audioItem) {
		this.audioItem = audioItem;
		this.owner = owner;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
		Audio47053.access$3300(owner, audioItem, trackInfo2);
	}

	@Override
	public final void onError(String htmlString, int resultCode) {
		switch (resultCode) {
			case -3:
				owner.lastBadHtml = htmlString;
				break;
			case -1:
				owner.lastBadHtml = htmlString;
				break;
			default:
				break;
		}
	}
}
