/*
 * Runnable that removes the getting-info dialog and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev391844.app389807;

import android.widget.Toast;

final class Audio47066TrackInfoFailure implements Runnable {
	final Audio47066 outer;
	Audio47066TrackInfoFailure(Audio47066 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio47066.DIALOG_GETTING_INFO);
			
		Toast.makeText(outer,
		R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
	}
}
