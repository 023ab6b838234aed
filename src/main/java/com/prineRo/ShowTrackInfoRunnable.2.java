package com.prineRo;

/**
 * Shows track info from the item alone, without lookup data. Only title and description are
 * filled; the other fields are cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio602435 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio602435 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio602435.resetTrackInfo(owner);
		Audio602435.prepareTrackInfoDialog(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio602435.populateTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
