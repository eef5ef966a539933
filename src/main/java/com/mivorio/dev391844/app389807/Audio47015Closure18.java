package com.mivorio.dev391844.app389807;

final class Audio47015Closure18 implements Runnable {
	final Audio47015 owner;
    final AudioItem audioItem;

    Audio47015Closure18(Audio47015 owner, AudioItem audioItem) {
		this.audioItem = audioItem;
		this.owner = owner;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);
        Audio47015.access$5300(owner);
        Audio47015.access$5500(owner);
        
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        
		Audio47015.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}	
}
