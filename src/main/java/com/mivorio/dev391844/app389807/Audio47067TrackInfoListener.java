/*
 * Callback that fills the outer object's track-info fields from a lookup result, then shows dialog
 * 2 in place of dialog 3.
 */
package com.mivorio.dev391844.app389807;

final class Audio47067TrackInfoListener implements TrackInfoListener {
    final Audio47067 outer;
    final AudioItem item;

    Audio47067TrackInfoListener(Audio47067 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);

        this.outer.pendingTask = null;

        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null, the same
        // values the basic track-info path uses.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field and scroll position are reset so nothing from a previously shown
        // track remains in the dialog.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // pendingItem is cleared only after the fields are filled, just before the dialog is
        // shown.
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
