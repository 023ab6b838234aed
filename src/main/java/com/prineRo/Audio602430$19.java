package com.prineRo;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be read.
 */
final class Audio602430$19 implements Runnable {
    final Audio602430 this$0;

    Audio602430$19(Audio602430 paramAudio) {
        this.this$0 = paramAudio;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
