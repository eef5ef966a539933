package com.mivorio.dev391844.app389807;

// Shows the track info popup once the track info has been looked up
final class Audio47065Closure17 implements TrackInfoListener {
    final Audio47065 activity;
    final AudioItem item;

    Audio47065Closure17(Audio47065 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio47065.access$5300(activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio47065.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio47065.access$5500(activity);
        activity.showDialog(2);
    }
}
