/*
 * Runnable that closes the getting-info dialog and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev391844.app389807;

import android.widget.Toast;

final class Audio47063TrackInfoFailure
    implements Runnable
{

    final Audio47063 audio;

    Audio47063TrackInfoFailure(Audio47063 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio47063.DIALOG_GETTING_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
