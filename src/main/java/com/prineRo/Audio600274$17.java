package com.prineRo;

/**
 * Removes dialog 3, fills the info fields for the item, then shows dialog 2.
 */
final class Audio600274$17 implements DialogCallback
{
    final Audio600274 this$0;
    final AudioItem val$a;

    Audio600274$17(Audio600274 paramAudio, AudioItem paramAudioItem) {
        this.this$0 = paramAudio;
        this.val$a = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        this.this$0.removeDialog(3);
        Audio600274.access$4500(this.this$0);
        this.this$0.infoName = this.val$a.name;
        // With no track info, title, artist and album become empty strings rather than null.
        if (paramTrackInfo != null)
        {
            this.this$0.infoTitle = paramTrackInfo.title;
            this.this$0.infoArtist = paramTrackInfo.artist;
            this.this$0.infoAlbum = paramTrackInfo.album;
        }
        else
        {
            this.this$0.infoTitle = "";
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$a.description;
        Audio600274.access$4300(this.this$0);
        // The flag is set before showDialog, so it is already true when the dialog is created.
        this.this$0.infoDialogRequested = true;
        Audio600274.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
