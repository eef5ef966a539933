package com.mivorio.dev391844.app389807;

final class Audio47053Closure18 implements Runnable {
	final Audio47053 owner;
    final AudioItem audioItem;

    Audio47053Closure18(Audio47053 owner, AudioItem audioItem) {
		this.audioItem = audioItem;
		this.owner = owner;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);
        Audio47053.access$5300(owner);
        Audio47053.access$5500(owner);
        
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        
		Audio47053.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}	
}
