/*
 * Fills the owner's track-info fields and swaps dialog 3 for dialog 2, like ShowTrackInfoRunnable,
 * but takes artist, album and year from the received TrackInfo.
 */
package com.prineRo;

final class TrackInfoDialogCallback implements DialogCallback {
    final Audio602432 owner;
    final AudioItem track;

    TrackInfoDialogCallback(Audio602432 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo clip) {
        owner.removeDialog(3);
        owner.initializeTrackInfo();
        owner.trackInfoTitle = track.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left empty.
        if(clip != null)
        {
            owner.trackInfoArtist = clip.artist;
            owner.trackInfoAlbum = clip.album;
            owner.trackInfoYear = clip.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
