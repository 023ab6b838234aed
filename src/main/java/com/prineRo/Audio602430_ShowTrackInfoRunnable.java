/*
 * Shows dialog 2 for an item using only its own title and description. trackYear, trackArtist,
 * trackAlbum and trackShoutcast are all set to empty strings.
 */
package com.prineRo;

/**
 * Same steps as the track-info callback but with no metadata. Title, artist, album and comment are
 * cleared; the item's name and description are kept.
 */
final class Audio602430_ShowTrackInfoRunnable
        implements Runnable
{
    final Audio602430 owner;
    final AudioItem item;

    Audio602430_ShowTrackInfoRunnable(Audio602430 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // removeDialog discards the dialog, so a later showDialog creates it anew. Clearing
        // trackInfoTask and pendingItem marks no lookup as pending.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        owner.trackYear = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The dialog opens scrolled to the top instead of at a previous item's position.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
