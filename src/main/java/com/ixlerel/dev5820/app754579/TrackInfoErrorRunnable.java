/*
 * When run, closes the track info refresh dialog on the owner and shows a long toast saying the
 * track info could not be fetched.
 */
package com.ixlerel.dev5820.app754579;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1590364594_5113888cba owner;

    TrackInfoErrorRunnable(Audioplayer_1590364594_5113888cba owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1590364594_5113888cba.DIALOG_REFRESH_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
