/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev391844.app389807;

import android.widget.Toast;

final class Audio47067TrackInfoFailure implements Runnable {
    final Audio47067 outer;

    Audio47067TrackInfoFailure(Audio47067 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
