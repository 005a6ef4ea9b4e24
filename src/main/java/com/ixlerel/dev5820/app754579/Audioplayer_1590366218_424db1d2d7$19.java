/*
 * Handles a failed track-info fetch: it dismisses dialog 3 and shows a long toast, using owner as
 * the Context.
 */
package com.ixlerel.dev5820.app754579;

import android.widget.Toast;

final class Audioplayer_1590366218_424db1d2d7$19 implements Runnable {

    final Audioplayer_1590366218_424db1d2d7 owner;

    Audioplayer_1590366218_424db1d2d7$19(Audioplayer_1590366218_424db1d2d7 audioplayer)
    {
        owner = audioplayer;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
