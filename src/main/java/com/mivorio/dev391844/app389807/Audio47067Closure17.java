package com.mivorio.dev391844.app389807;

final class Audio47067Closure17 implements TrackInfoListener {
    final Audio47067 outer;
    final AudioItem item;

    Audio47067Closure17(Audio47067 audio47067, AudioItem audioItem) {
        this.outer = audio47067;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);

        Audio47067.access$5300(this.outer);

        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio47067.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio47067.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
