/*
 * Runnable that dismisses the owner's dialog 3 and drops its pending track-info request. It then
 * fills the owner's track-info fields from the audio item's title and description alone, blanking
 * artist, album, year and shoutcast, and shows dialog 2.
 */
package com.mivorio.dev391844.app389807;

final class Audio47053BasicTrackInfo implements Runnable {
	final Audio47053 owner;
    final AudioItem audioItem;

    Audio47053BasicTrackInfo(Audio47053 owner, AudioItem audioItem) {
		this.audioItem = audioItem;
		this.owner = owner;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        
		// The scroll position is reset so that the dialog opens at the top for this track.
		owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}	
}
