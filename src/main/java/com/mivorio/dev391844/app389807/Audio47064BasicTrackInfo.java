/*
 * Runnable that shows the track-info dialog using only the item's own title and description. It
 * closes the progress dialog, clears the pending task and item, blanks artist, album, year and
 * Shoutcast fields, resets scrolling and marks info as shown before opening the dialog.
 */
package com.mivorio.dev391844.app389807;

final class Audio47064BasicTrackInfo implements Runnable {
    final Audio47064 activity;
    final AudioItem item;

    Audio47064BasicTrackInfo(Audio47064 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio47064.DIALOG_GET_TRACK_INFO);
        this.activity.m_pendingTask = null;
        this.activity.m_pendingItem = null;
        this.activity.s_trackInfo_Title = this.item.title;
        this.activity.s_trackInfo_Artist = "";
        this.activity.s_trackInfo_Album = "";
        this.activity.s_trackInfo_Year = "";
        this.activity.s_trackInfo_Shoutcast = "";
        this.activity.s_trackInfo_Description = this.item.description;
        this.activity.s_scrollY = 0;
        this.activity.s_showingTrackInfo = true;
        this.activity.showDialog(Audio47064.DIALOG_TRACK_INFO);
    }
}
