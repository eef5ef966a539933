/*
 * Receives stream statistics for one item, passing results to Audio47063.showTrackInfo and
 * recording the URL in lastBadUrl for error codes -1 and -3.
 */
package com.mivorio.dev391844.app389807;

final class Audio47063StreamInfoListener
    implements OnlineMetadataTask.StatisticsListener
{

    final Audio47063 audio;
    final AudioItem item;

    Audio47063StreamInfoListener(Audio47063 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(StreamStatistics result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch (code)
        {
        // Any other error code leaves lastBadUrl unchanged.
        default:
            return;

        case -1: 
        case -3: 
            audio.lastBadUrl = url;
            break;
        }
    }
}
