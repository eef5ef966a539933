package com.mivorio.dev391844.app389807;

final class Audio47015Closure17 implements TrackInfoListener {
	final Audio47015 owner;
    final AudioItem audioItem;

    Audio47015Closure17(Audio47015 owner, AudioItem audioItem) {
		this.audioItem = audioItem;
		this.owner = owner;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		Audio47015.access$5300(owner);
		
		owner.trackInfoTitle = audioItem.title;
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
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
        
		Audio47015.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio47015.access$5500(owner);
		owner.showDialog(2);
	}	
}
