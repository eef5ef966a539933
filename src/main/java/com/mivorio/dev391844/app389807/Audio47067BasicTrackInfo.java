/*
 * Runnable that shows the track-info dialog using only the item's own title and description, with
 * artist, album, year and the shoutcast field left empty.
 */
package com.mivorio.dev391844.app389807;

final class Audio47067BasicTrackInfo implements Runnable {
    final Audio47067 outer;
    final AudioItem item;

    Audio47067BasicTrackInfo(Audio47067 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        // Dialog 3 is removed and the pending task and item are cleared before dialog 2 is shown
        // with the new values.
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
