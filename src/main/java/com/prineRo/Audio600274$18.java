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
        Audio600274.access$4500(this.this$0);
        Audio600274.access$4700(this.this$0);
        this.this$0.infoName = this.val$a.name;
        this.this$0.infoTitle = "";
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$a.description;
        Audio600274.access$4300(this.this$0);
        this.this$0.infoDialogRequested = true;
        this.this$0.showDialog(2);
    }
}
