/*
 * Runs the blocking ItemLookup.lookup in doInBackground and keeps the URL and error code in
 * fields; onPostExecute then reads them to decide which callbacks to call.
 */
package com.prineRo;

/**
 * Looks up a live stream's status page and hands the result to the item's callback; after an
 * error the callback also gets the empty result, so the dialog still shows the item itself.
 */
class ItemCallbacks extends TrackInfoTask<String, ItemResult> {
    private final ItemLookup.ItemCallback callback;
    private String url;
    private int errorCode;

    ItemCallbacks(ItemLookup.ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        url = urls[0];
        try {
            return ItemLookup.lookup(url);
        } catch (ItemLookup.LookupException e) {
            // Kept for onPostExecute, which runs later on the main thread.
            errorCode = e.code;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        if (result == null) {
            // onError comes first with the URL and code; onResult then always runs.
            callback.onError(url, errorCode);
            result = ItemResult.empty();
        }
        callback.onResult(result);
    }
}
