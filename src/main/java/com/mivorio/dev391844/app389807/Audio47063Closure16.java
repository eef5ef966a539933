package com.mivorio.dev391844.app389807;

final class Audio47063Closure16
    implements OnlineMetadataTask.StatisticsListener
{

    final Audio47063 audio;
    final AudioItem item;

    Audio47063Closure16(Audio47063 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(StreamStatistics result)
    {
        Audio47063.access$3300(audio, item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -1: 
        case -3: 
            audio.lastBadHtml = s;
            break;
        }
    }
}
