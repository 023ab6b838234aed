package com.prineRo;

/**
 * Same steps as the track-info callback but with no metadata. Title, artist, album and comment are
 * cleared; the item's name and description are kept.
 */
final class Audio602430$18
        implements Runnable
{
    final Audio602430 this$0;
    final AudioItem val$a;

    Audio602430$18(Audio602430 paramAudio, AudioItem paramAudioItem) {
        this.this$0 = paramAudio;
        this.val$a = paramAudioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackTitle = this.val$a.title;
        this.this$0.trackYear = "";
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
