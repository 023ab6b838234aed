package com.prineRo;

final class TrackInfoDialogCallback implements DialogCallback {
	final Audio602435 owner;
	final AudioItem item;

	TrackInfoDialogCallback(Audio602435 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. Every field is reset so nothing from a
		// previous track carries over.
		owner.removeDialog(3);
		Audio602435.resetTrackInfo(owner);

		owner.trackInfoTitle = item.title;
		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio602435.populateTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio602435.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
