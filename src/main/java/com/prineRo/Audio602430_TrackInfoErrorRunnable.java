/*
 * Ends the owner's track-info lookup with a message instead of dialog 2. The owner's track fields
 * are left as they were.
 */
package com.prineRo;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be read.
 */
final class Audio602430_TrackInfoErrorRunnable implements Runnable {
    final Audio602430 owner;

    Audio602430_TrackInfoErrorRunnable(Audio602430 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
