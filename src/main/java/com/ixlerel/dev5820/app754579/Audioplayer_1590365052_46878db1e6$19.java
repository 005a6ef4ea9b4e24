/*
 * Failure path for a track-info request: closes the progress dialog and shows a long toast,
 * leaving the outer activity's track-info fields untouched.
 */
package com.ixlerel.dev5820.app754579;

import android.widget.Toast;

final class Audioplayer_1590365052_46878db1e6$19 implements Runnable {
	final Audioplayer_1590365740_58c4a8c8ce outer;
	Audioplayer_1590365052_46878db1e6$19(Audioplayer_1590365740_58c4a8c8ce outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
