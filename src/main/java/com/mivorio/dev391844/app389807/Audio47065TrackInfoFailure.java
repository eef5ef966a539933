package com.mivorio.dev391844.app389807;

import android.widget.Toast;

// Closes the wait dialog and reports that the track info couldn't be fetched
final class Audio47065TrackInfoFailure implements Runnable {
    final Audio47065 activity;

    Audio47065TrackInfoFailure(Audio47065 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only the wait dialog goes here; on failure the track info dialog is never opened.
        activity.removeDialog(Audio47065.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
