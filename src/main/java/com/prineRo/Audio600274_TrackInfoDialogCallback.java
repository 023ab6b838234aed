/*
 * Receives the tags read for an item, which may be null, and shows them through the owner's dialog
 * 2. Only year, artist and album come from the tags; the title and description always come from
 * the item.
 */
package com.prineRo;

/**
 * Removes dialog 3, fills the info fields for the item, then shows dialog 2.
 */
final class Audio600274_TrackInfoDialogCallback implements DialogCallback
{
    final Audio600274 owner;
    final AudioItem item;

    Audio600274_TrackInfoDialogCallback(Audio600274 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The pending task and item are cleared before the fields are filled, so the owner treats
        // the lookup as finished.
        owner.removeDialog(3);
        owner.pendingInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // With no track info, year, artist and album become empty strings rather than null.
        if (trackInfo != null)
        {
            owner.trackInfoYear = trackInfo.year;
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
        }
        else
        {
            owner.trackInfoYear = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Any scroll position left from an earlier item is reset to the top.
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog, so it is already true when the dialog is created.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
