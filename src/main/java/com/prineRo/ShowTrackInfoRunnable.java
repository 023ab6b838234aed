/*
 * Fills the owner's track-info fields from the item's title and description only, blanking artist,
 * album, year and the shoutcast field and resetting the scroll, then removes dialog 3 and shows
 * dialog 2.
 */
package com.prineRo;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio602432 owner;
    final AudioItem track;
    ShowTrackInfoRunnable(Audio602432 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
            owner.removeDialog(3);
            owner.initializeTrackInfo();
            owner.trackInfoTitle = track.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = track.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
    }
    
}
