package com.prineRo;

final class TrackInfoLoadCallback implements ItemLookup.ItemCallback {
    final Audio602432 owner;
    final AudioItem item;
    TrackInfoLoadCallback(Audio602432 owner2, AudioItem item2) {
        owner = owner2;
        item = item2;
    }

    @Override
    public final void onResult(ItemResult result) {

        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String content, int statusCode) {
        // Only responses with status code -3 or -1 keep their content in owner.lastMetadataHtml.
        // All other responses are ignored here.
        if(statusCode == -3 || statusCode == -1)
        {
            owner.lastMetadataHtml = content;
        }
    }
}
