/*
 * Runs when a track info lookup finishes: it removes the wait dialog, clears the metadata task and
 * pending item, and shows the track-info dialog from the top. The title and description always
 * come from the item, while artist, album and year come from the lookup result.
 */
package com.mivorio.dev391844.app389807;

// Shows the track info popup once the track info has been looked up
final class Audio47065TrackInfoListener implements TrackInfoListener {
    final Audio47065 activity;
    final AudioItem item;

    Audio47065TrackInfoListener(Audio47065 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio47065.DIALOG_GETTING_TRACK_INFO);
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(Audio47065.DIALOG_TRACK_INFO);
    }
}
