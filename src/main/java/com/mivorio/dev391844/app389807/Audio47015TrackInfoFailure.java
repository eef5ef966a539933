/*
 * Runnable that dismisses the owner's dialog 3 and shows a long toast saying track info could not
 * be fetched, using the owner as the toast's Context.
 */
package com.mivorio.dev391844.app389807;

import android.widget.Toast;

final class Audio47015TrackInfoFailure implements Runnable {
	final Audio47015 owner;

	Audio47015TrackInfoFailure(Audio47015 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
