package com.prineRo;

/**
 * Removes dialog 3, fills the info fields for the item, then shows dialog 2.
 */
final class Audio602430$17
        implements DialogCallback
{
    final Audio602430 this$0;
    final AudioItem val$a;

    Audio602430$17(Audio602430 paramAudio, AudioItem paramAudioItem) {
        this.this$0 = paramAudio;
        this.val$a = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackTitle = this.val$a.title;
        // With no track info, year, artist and album become empty strings rather than null.
        if (paramTrackInfo != null)
        {
            this.this$0.trackYear = paramTrackInfo.year;
            this.this$0.trackArtist = paramTrackInfo.artist;
            this.this$0.trackAlbum = paramTrackInfo.album;
        }
        else
        {
            this.this$0.trackYear = "";
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog, so it is already true when the dialog is created.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
