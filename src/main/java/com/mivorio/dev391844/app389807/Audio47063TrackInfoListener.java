/*
 * Listener that fills Audio47063's track-info fields from a TrackInfo result plus the item's title
 * and description, then closes the getting-info dialog and shows the track-info dialog.
 */
package com.mivorio.dev391844.app389807;

final class Audio47063TrackInfoListener
    implements TrackInfoListener
{

    final Audio47063 audio;
    final AudioItem item;

    Audio47063TrackInfoListener(Audio47063 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(Audio47063.DIALOG_GETTING_INFO);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of left from an earlier track.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The pending item is cleared before showDialog, so the dialog is not tied to a pending
        // request.
        audio.pendingTrackInfoItem = null;
        audio.showDialog(Audio47063.DIALOG_TRACK_INFO);
    }
}
