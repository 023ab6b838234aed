/*
 * Passes a lookup result for one AudioItem to the owner's showTrackInfo; on error code -3 or -1 it
 * stores the HTML in owner.lastBadHtml and ignores other codes.
 */
package com.prineRo;

final class TrackInfoItemCallback implements ItemLookup.ItemCallback {
	final Audio602435 owner;
	final AudioItem item;
	TrackInfoItemCallback(Audio602435 audio602435, AudioItem item) {
		owner = audio602435;
		this.item = item;
	}
	@Override
	public final void onResult(final ItemResult result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(final String html, final int err) {
		switch (err) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
