package com.mivorio.dev391844.app389807;

import android.widget.Toast;

final class Audio47064TrackInfoFailure implements Runnable {
    final Audio47064 activity;

    Audio47064TrackInfoFailure(Audio47064 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
