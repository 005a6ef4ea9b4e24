/*
 * Runnable that closes the track-info progress dialog and shows a long toast with the
 * unable_to_get_track_info message; no other field of the owner is changed.
 */
package com.ixlerel.dev5820.app754579;

import android.widget.Toast;

final class Audioplayer_1590365800_19e2c68f1d$19 implements Runnable {
	final Audioplayer_1590365740_58c4a8c8ce owner;
	
	@Override
	public final void run() {
		owner.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Audioplayer_1590365800_19e2c68f1d$19(Audioplayer_1590365740_58c4a8c8ce activity) {
		owner = activity;
	}
}
