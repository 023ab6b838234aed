/*
 * Bridges an ItemLookup for one item back to the owner. A result goes to owner.loadTrackInfo
 * together with the item it was requested for.
 */
package com.prineRo;

/**
 * Passes an item result on to the owning activity. Status text is kept only for codes -3 and -1;
 * other codes are ignored.
 */
final class Audio602430_TrackInfoItemCallback
        implements ItemLookup.ItemCallback
{
    final Audio602430 owner;
    final AudioItem item;

    Audio602430_TrackInfoItemCallback(Audio602430 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result)
    {
        owner.loadTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code)
    {
        if ((code == -3) || (code == -1)) {
            // Any other code leaves lastBadHtml holding its earlier value.
            owner.lastBadHtml = html;
        }
    }
}
