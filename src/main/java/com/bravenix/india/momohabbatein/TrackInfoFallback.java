/*
 * Shows track info from the item alone: closes dialog 3, stops the info tasks, takes the title and
 * description from the item, blanks the other fields, then shows dialog 2.
 */
package com.bravenix.india.momohabbatein;

final class TrackInfoFallback implements Runnable {
	TrackInfoFallback(Audio544845 audioPlayer, AudioItem item) {
		owner = audioPlayer;
		this.item = item;
	}

	final Audio544845 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.killTrackInfoTasks();
		owner.setTimeOutTasks();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		owner.flushTrackInfoCache();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
