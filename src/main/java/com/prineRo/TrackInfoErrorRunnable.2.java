package com.prineRo;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast. Toast and dialog calls need the main thread.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio602435 owner;

	TrackInfoErrorRunnable(Audio602435 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
