/*
 * Shows dialog 2 for an item using only its own title and description. Year, artist, album and the
 * shoutcast field are all set to empty strings.
 */
package com.prineRo;

/**
 * Same steps as the track-info callback but with no metadata. Title, artist, album and comment are
 * cleared; the item's name and description are kept.
 */
final class Audio600274_ShowTrackInfoRunnable
        implements Runnable
{
    final Audio600274 owner;
    final AudioItem item;

    Audio600274_ShowTrackInfoRunnable(Audio600274 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // removeDialog discards the dialog rather than just dismissing it, so a later showDialog
        // creates it anew. Clearing pendingInfoTask and pendingItem marks no lookup as pending.
        owner.removeDialog(3);
        owner.pendingInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoYear = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top instead of at a previous item's position.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
