/*
 * Runnable that shows the track-info dialog from the item's title and description alone, clearing
 * artist, album, year and shoutcast fields after closing the getting-info dialog.
 */
package com.mivorio.dev391844.app389807;

final class Audio47063BasicTrackInfo
    implements Runnable
{

    final Audio47063 audio;
    final AudioItem item;

    Audio47063BasicTrackInfo(Audio47063 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio47063.DIALOG_GETTING_INFO);
        // Clears the task and pending item so a later track-info request starts afresh.
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio47063.DIALOG_TRACK_INFO);
    }
}
