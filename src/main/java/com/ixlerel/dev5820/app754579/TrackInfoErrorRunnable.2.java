package com.ixlerel.dev5820.app754579;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1590366074_0fa6c3de5d outer;

	TrackInfoErrorRunnable(Audioplayer_1590366074_0fa6c3de5d outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
