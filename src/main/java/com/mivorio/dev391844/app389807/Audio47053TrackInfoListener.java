/*
 * Receives looked-up track info for one audio item, clears the owner's running task and pending
 * item, copies the results into the owner's track-info fields with a scroll reset, then replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev391844.app389807;

final class Audio47053TrackInfoListener implements TrackInfoListener {
	final Audio47053 owner;
    final AudioItem audioItem;

    Audio47053TrackInfoListener(Audio47053 owner, AudioItem audioItem) {
		this.audioItem = audioItem;
		this.owner = owner;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		owner.trackInfoTask = null;
		
		owner.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, showing blank artist, album and year instead of
		// nulls.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
        }
        else {
			owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
		// Shoutcast text is always blank here, and the description always comes from the audio
		// item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
        
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}	
}
