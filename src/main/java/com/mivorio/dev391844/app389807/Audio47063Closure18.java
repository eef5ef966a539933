package com.mivorio.dev391844.app389807;

final class Audio47063Closure18
    implements Runnable
{

    final Audio47063 audio;
    final AudioItem item;

    Audio47063Closure18(Audio47063 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio47063.access$5300(audio);
        Audio47063.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio47063.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
