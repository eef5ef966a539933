/*
 * Shows the owner's track-info dialog using only the item's own title and description, with the
 * artist, album, year and shoutcast fields left blank. Before that, it removes the progress dialog
 * and clears the owner's pending task and item.
 */
package com.mivorio.dev391844.app389807;

final class Audio47068BasicTrackInfo
    implements Runnable {
  final Audio47068 owner;
  final AudioItem item;

  Audio47068BasicTrackInfo(Audio47068 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio47068.GETTING_INFO_DIALOG);
    this.owner.pendingTask = null;
    this.owner.pendingItem = null;
    
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio47068.TRACK_INFO_DIALOG);
  }
}
