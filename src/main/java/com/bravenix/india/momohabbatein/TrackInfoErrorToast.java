/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying track info could not be
 * loaded.
 */
package com.bravenix.india.momohabbatein;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	TrackInfoErrorToast(Audio544845 player) {
		this.owner = player;
	}
	
	private final Audio544845 owner;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
