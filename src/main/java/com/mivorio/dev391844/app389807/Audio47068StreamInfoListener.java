package com.mivorio.dev391844.app389807;

final class Audio47068StreamInfoListener
    implements OnlineMetadataTask.StatisticsListener {
  final Audio47068 owner;
  final AudioItem item;
  
  Audio47068StreamInfoListener(Audio47068 paramAudio47068, AudioItem paramAudioItem)
  {
    this.owner = paramAudio47068;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(StreamStatistics statistics)
  {
    this.owner.showTrackInfo(this.item, statistics);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    case -2: 
    default: 
      break;
    case -3: 
    case -1: 
      this.owner.lastBadUrl = paramString;
    }
  }
}
