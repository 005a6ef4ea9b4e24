/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ixlerel.dev5820.app754579;

import android.widget.Toast;

final class Audioplayer_1590365431_d0527e5e0d$19 implements Runnable {
    final Audioplayer_1590365431_d0527e5e0d owner;

    Audioplayer_1590365431_d0527e5e0d$19(Audioplayer_1590365431_d0527e5e0d activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
