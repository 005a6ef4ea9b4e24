/*
 * Closes the player's getting-track-info dialog and shows a long toast that track info could not
 * be obtained; it must run on the UI thread.
 */
package com.ixlerel.dev5820.app754579;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
	implements Runnable
{
	final Audioplayer_1590366270_abf8fd935a player;

	ShowTrackInfoErrorRunnable(Audioplayer_1590366270_abf8fd935a player)
	{
		super();
		
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog(Audioplayer_1590366270_abf8fd935a.DIALOG_GETTING_TRACK_INFO);
		
		Toast.makeText(player, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
