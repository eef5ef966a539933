/*
 * Takes track info for one item, removes the progress dialog, fills the owner's track-info fields
 * from the result and the item, clears the pending task and item, and then opens the track-info
 * dialog.
 */
package com.mivorio.dev391844.app389807;

final class Audio47068TrackInfoListener
  implements TrackInfoListener
{
  final Audio47068 owner;
  final AudioItem item;
  
  Audio47068TrackInfoListener(Audio47068 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(Audio47068.GETTING_INFO_DIALOG);
    this.owner.pendingTask = null;
    this.owner.trackInfoTitle = this.item.title;
    
    // A null result still opens the dialog, with the artist, album and year blank and only the
    // item's title and description filled in.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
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
    this.owner.showDialog(Audio47068.TRACK_INFO_DIALOG);
  }
}
