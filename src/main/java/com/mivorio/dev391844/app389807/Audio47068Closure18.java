package com.mivorio.dev391844.app389807;

final class Audio47068Closure18
    implements Runnable {
  final Audio47068 owner;
  final AudioItem item;

  Audio47068Closure18(Audio47068 paramAudio47068, AudioItem paramAudioItem)
  {
    this.owner = paramAudio47068;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio47068.access$5300(this.owner);
    Audio47068.access$5500(this.owner);
    
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio47068.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
