/*
 * Passes loaded stream statistics for one item on to its owner. On an error, only codes -1 and -3
 * record the url as the owner's last bad url; -2 and any other code are ignored.
 */
package com.mivorio.dev391844.app389807;

final class Audio47068StreamInfoListener
    implements OnlineMetadataTask.StatisticsListener {
  final Audio47068 owner;
  final AudioItem item;
  
  Audio47068StreamInfoListener(Audio47068 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(StreamStatistics trackInfo)
  {
    this.owner.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    switch (code)
    {
    case -2: 
    default: 
      break;
    case -3: 
    case -1: 
      this.owner.lastBadUrl = url;
    }
  }
}
