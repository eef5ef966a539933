/*
 * Handles a track-info result by closing the getting-info dialog, clearing the task and pending
 * item, filling outer's fields from the item and the result, and showing the track-info dialog.
 */
package com.mivorio.dev391844.app389807;

final class Audio47066TrackInfoListener implements TrackInfoListener {
	final Audio47066 outer;
	final AudioItem item;
	Audio47066TrackInfoListener(Audio47066 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audio47066.DIALOG_GETTING_INFO);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of leaving the values from an
		// earlier track.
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
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;

		outer.pendingTrackInfoItem = null;
		outer.showDialog(Audio47066.DIALOG_TRACK_INFO);
	}
}
