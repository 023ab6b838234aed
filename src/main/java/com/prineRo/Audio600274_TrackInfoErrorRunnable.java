/*
 * Ends the owner's track-info lookup with a message instead of dialog 2. The owner's track-info
 * fields are left as they were.
 */
package com.prineRo;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be read.
 */
final class Audio600274_TrackInfoErrorRunnable
        implements Runnable
{
    final Audio600274 owner;

    Audio600274_TrackInfoErrorRunnable(Audio600274 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
