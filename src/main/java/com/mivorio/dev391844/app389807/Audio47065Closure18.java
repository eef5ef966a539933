package com.mivorio.dev391844.app389807;

// Shows the track info popup with only the item's own title and description
final class Audio47065Closure18 implements Runnable {
    final Audio47065 activity;
    final AudioItem item;

    Audio47065Closure18(Audio47065 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio47065.access$5300(activity);
        Audio47065.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio47065.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
