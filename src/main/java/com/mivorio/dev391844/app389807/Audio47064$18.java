package com.mivorio.dev391844.app389807;

final class Audio47064$18 implements Runnable {
    final Audio47064 activity;
    final AudioItem item;

    Audio47064$18(Audio47064 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio47064.resetTitleBlink(this.activity);
        Audio47064.stopRefreshAnimation(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio47064.refreshTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
