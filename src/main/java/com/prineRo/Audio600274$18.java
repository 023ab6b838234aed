package com.prineRo;

/**
 * Same steps as the track-info callback but with no metadata. Title, artist, album and comment are
 * cleared; the item's name and description are kept.
 */
final class Audio600274$18
        implements Runnable
{
    final Audio600274 this$0;
    final AudioItem val$a;

    Audio600274$18(Audio600274 paramAudio, AudioItem paramAudioItem) {
        this.this$0 = paramAudio;
        this.val$a = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.pendingInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
