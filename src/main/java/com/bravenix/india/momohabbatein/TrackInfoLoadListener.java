package com.bravenix.india.momohabbatein;

final class TrackInfoLoadListener implements RemoteInfoLoadTask.Listener {
	TrackInfoLoadListener(Audio544845 audioPlayer, AudioItem item) {
		owner = audioPlayer;
		this.item = item;
	}
	
	final Audio544845 owner;
	final AudioItem item;

	@Override
	public final void onMetadataLoaded(StreamMetadata streamMetadata) {
		owner.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String url, int error) {
		// Only these two errors keep the failing URL on the owner. Every other error code is ignored.
		if (error == RemoteInfoLoadTask.ERROR_BAD_VALUES || error == RemoteInfoLoadTask.ERROR_NO_VALUES) {
			owner.lastBadHtml = url;
		}
	}
}
