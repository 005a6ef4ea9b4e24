/*
 * Removes the getting-track-info dialog from the player and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixlerel.dev5820.app754579;

import android.widget.Toast;

final class Audioplayer_1590366172_035e22ad87$19 implements Runnable {
	final Audioplayer_1590365740_58c4a8c8ce audioplayer;
	Audioplayer_1590366172_035e22ad87$19(Audioplayer_1590365740_58c4a8c8ce audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		this.audioplayer.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
