/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * player as the Toast's Context.
 */
package com.ixlerel.dev5820.app754579;

import android.widget.Toast;

final class Audioplayer_1590366123_b78ff108ae$19 implements Runnable
{
	final Audioplayer_1590366123_b78ff108ae player;
	
	Audioplayer_1590366123_b78ff108ae$19(final Audioplayer_1590366123_b78ff108ae player) {
		super();
		this.player = player;
	}
	
	@Override
	public final void run() {
		this.player.removeDialog(3);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
