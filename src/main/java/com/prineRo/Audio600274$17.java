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
        this.this$0.pendingInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        // With no track info, year, artist and album become empty strings rather than null.
        if (paramTrackInfo != null)
        {
            this.this$0.trackInfoYear = paramTrackInfo.year;
            this.this$0.trackInfoArtist = paramTrackInfo.artist;
            this.this$0.trackInfoAlbum = paramTrackInfo.album;
        }
        else
        {
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog, so it is already true when the dialog is created.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
