/*
 * Fills the activity's track-info fields from the item alone: the title and description come from
 * the item, while artist, album, year and shoutcast are blanked. It then clears the pending
 * lookup, removes the wait dialog and shows the track-info dialog with its scroll position reset
 * to the top.
 */
package com.mivorio.dev391844.app389807;

// Shows the track info popup with only the item's own title and description
final class Audio47065BasicTrackInfo implements Runnable {
    final Audio47065 activity;
    final AudioItem item;

    Audio47065BasicTrackInfo(Audio47065 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio47065.DIALOG_GETTING_TRACK_INFO);
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio47065.DIALOG_TRACK_INFO);
    }
}
