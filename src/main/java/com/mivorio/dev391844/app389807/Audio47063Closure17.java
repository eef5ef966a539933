package com.mivorio.dev391844.app389807;

final class Audio47063Closure17
    implements TrackInfoListener
{

    final Audio47063 audio;
    final AudioItem item;

    Audio47063Closure17(Audio47063 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio47063.access$5300(audio);
        audio.trackInfoTitle = item.title;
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
        Audio47063.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio47063.access$5500(audio);
        audio.showDialog(2);
    }
}
