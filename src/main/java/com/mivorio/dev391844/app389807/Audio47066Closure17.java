package com.mivorio.dev391844.app389807;

final class Audio47066Closure17 implements TrackInfoListener {
	final Audio47066 outer;
	final AudioItem item;
	Audio47066Closure17(Audio47066 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio47066.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio47066.access$5100(outer);
		outer.showingTrackInfo = true;

		Audio47066.access$5500(outer);
		outer.showDialog(2);
	}
}
