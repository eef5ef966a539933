/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched, with the owner as the toast's Context.
 */
package com.mivorio.dev391844.app389807;

import android.widget.Toast;

final class Audio47053TrackInfoFailure implements Runnable {
	final Audio47053 owner;

	Audio47053TrackInfoFailure(Audio47053 owner) {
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
