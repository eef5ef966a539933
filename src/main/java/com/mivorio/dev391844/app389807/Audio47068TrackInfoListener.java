package com.mivorio.dev391844.app389807;

final class Audio47068TrackInfoListener
  implements TrackInfoListener
{
  final Audio47068 owner;
  final AudioItem item;
  
  Audio47068TrackInfoListener(Audio47068 paramAudio47068, AudioItem paramAudioItem)
  {
    this.owner = paramAudio47068;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.pendingTask = null;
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
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.pendingItem = null;
    this.owner.showDialog(2);
  }
}
