package com.mivorio.dev391844.app389807;

final class Audio47066Closure18 implements Runnable {
	final Audio47066 outer;
	final AudioItem item;
	Audio47066Closure18(Audio47066 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio47066.access$5300(outer);

		Audio47066.access$5500(outer);

		// Show the item without further track information
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio47066.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
