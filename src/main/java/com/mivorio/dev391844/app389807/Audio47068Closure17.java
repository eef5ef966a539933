package com.mivorio.dev391844.app389807;

final class Audio47068Closure17
  implements TrackInfoListener
{
  final Audio47068 owner;
  final AudioItem item;
  
  Audio47068Closure17(Audio47068 paramAudio47068, AudioItem paramAudioItem)
  {
    this.owner = paramAudio47068;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    Audio47068.access$5300(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    
    TrackInfo localTrackInfo = paramTrackInfo;
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = localTrackInfo.artist;
      this.owner.trackInfoAlbum = localTrackInfo.album;
      this.owner.trackInfoYear = localTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio47068.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio47068.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
