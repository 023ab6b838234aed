/*
 * Receives the tags read for an item, which may be null, and shows them through the owner's dialog
 * 2. Only year, artist and album come from the tags; the title and description always come from
 * the item.
 */
package com.prineRo;

/**
 * Removes dialog 3, fills the info fields for the item, then shows dialog 2.
 */
final class Audio602430_TrackInfoDialogCallback
        implements DialogCallback
{
    final Audio602430 owner;
    final AudioItem item;

    Audio602430_TrackInfoDialogCallback(Audio602430 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        // trackInfoTask and pendingItem are cleared before the fields are filled, so the owner
        // treats the lookup as finished.
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        // With no track info, year, artist and album become empty strings rather than null.
        if (trackInfo != null)
        {
            owner.trackYear = trackInfo.year;
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
        }
        else
        {
            owner.trackYear = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Any scroll position left from an earlier item is reset to the top.
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog, so it is already true when the dialog is created.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
