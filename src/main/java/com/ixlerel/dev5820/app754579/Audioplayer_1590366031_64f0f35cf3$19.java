/*
 * Failure path for a track-info lookup: it closes the progress dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ixlerel.dev5820.app754579;

import android.widget.Toast;

final class Audioplayer_1590366031_64f0f35cf3$19 implements Runnable {
    final Audioplayer_1590365740_58c4a8c8ce owner;

    Audioplayer_1590366031_64f0f35cf3$19(Audioplayer_1590365740_58c4a8c8ce activity)
	{
		this.owner = activity;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
