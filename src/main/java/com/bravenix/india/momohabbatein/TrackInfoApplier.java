/*
 * Copies an item's title and description plus any loaded artist, album and year into the owner's
 * track info fields, then closes dialog 3, stops the info tasks and shows dialog 2.
 */
package com.bravenix.india.momohabbatein;

final class TrackInfoApplier implements TrackInfoCallback {
	TrackInfoApplier(Audio544845 audioPlayer, AudioItem item) {
		owner = audioPlayer;
		this.item = item;
	}

	final Audio544845 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfoLoaded(TrackInfo meta) {
		owner.removeDialog(3);
		owner.killTrackInfoTasks();

		owner.trackInfoTitle = item.title;

		// A null meta still shows the dialog, with artist, album and year set to empty strings.
		if (meta != null) {
			owner.trackInfoArtist = meta.artist;
			owner.trackInfoAlbum = meta.album;
			owner.trackInfoYear = meta.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		// The cache is flushed before showingTrackInfo is set and the dialog is shown.
		owner.flushTrackInfoCache();
		owner.showingTrackInfo = true;
		owner.setTimeOutTasks();
		owner.showDialog(2);
	}
}
