/*
 * Runnable that removes the getting-track-info progress dialog and shows a long toast saying the
 * track info could not be obtained.
 */
package com.ixlerel.dev5820.app754579;

import android.widget.Toast;

final class Audioplayer_1590365966_e440b31a0e$19
implements Runnable {

    final Audioplayer_1590365740_58c4a8c8ce outer;

    Audioplayer_1590365966_e440b31a0e$19(Audioplayer_1590365740_58c4a8c8ce audioPlayer) {
        outer = audioPlayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
