/*
 * Forwards a lookup result together with its item to owner.showTrackInfo.
 */
package com.prineRo;

final class TrackInfoLoadCallback implements ItemLookup.ItemCallback {
    final Audio602432 owner;
    final AudioItem item;
    TrackInfoLoadCallback(Audio602432 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result) {

        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String content, int statusCode) {
        // Only status codes -3 and -1 keep the error content in lastMetadataHtml; any other error
        // is ignored.
        if(statusCode == -3 || statusCode == -1)
        {
            owner.lastMetadataHtml = content;
        }
    }
}
