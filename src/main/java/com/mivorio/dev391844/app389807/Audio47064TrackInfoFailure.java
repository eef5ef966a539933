/*
 * Runnable for a failed track-info lookup: closes the progress dialog and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev391844.app389807;

import android.widget.Toast;

final class Audio47064TrackInfoFailure implements Runnable {
    final Audio47064 activity;

    Audio47064TrackInfoFailure(Audio47064 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio47064.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
