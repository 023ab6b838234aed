package com.prineRo;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio602432 owner;
    TrackInfoErrorRunnable(Audio602432 owner2) {
        owner = owner2;
    }
    @Override
    public final void run()
    {
            owner.removeDialog(3);
        
        // owner serves as the Context for the Toast. Dialog 3 is removed before the message is
        // shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
