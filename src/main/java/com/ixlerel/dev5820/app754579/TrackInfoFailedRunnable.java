/*
 * When run, takes down the owner's track-info progress dialog and shows a long toast saying track
 * info could not be fetched.
 */
package com.ixlerel.dev5820.app754579;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1590365740_58c4a8c8ce owner;
    TrackInfoFailedRunnable(Audioplayer_1590365740_58c4a8c8ce activity) {
        super();
        owner = activity;
    }
    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
        // Dialog 3 is removed first.
        Toast.makeText(owner,
            R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
