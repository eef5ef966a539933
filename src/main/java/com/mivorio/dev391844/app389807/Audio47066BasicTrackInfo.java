/*
 * Runnable that closes the getting-info dialog, clears outer's pending task and item, fills the
 * track-info fields from the item's title and description only, blanks the other fields, and shows
 * the track-info dialog.
 */
package com.mivorio.dev391844.app389807;

final class Audio47066BasicTrackInfo implements Runnable {
	final Audio47066 outer;
	final AudioItem item;
	Audio47066BasicTrackInfo(Audio47066 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio47066.DIALOG_GETTING_INFO);
		outer.trackInfoTask = null;

		outer.pendingTrackInfoItem = null;

		// Show the item without further track information
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio47066.DIALOG_TRACK_INFO);
	}
}
