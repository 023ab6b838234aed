package com.prineRo;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be read.
 */
final class Audio600274$19
        implements Runnable
{
    final Audio600274 this$0;

    Audio600274$19(Audio600274 paramAudio) {
        this.this$0 = paramAudio;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
