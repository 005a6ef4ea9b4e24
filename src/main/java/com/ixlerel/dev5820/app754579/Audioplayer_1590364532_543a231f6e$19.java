/*
 * Ends a failed track-info request: it removes the progress dialog from the owner activity and
 * shows a long toast saying the track info couldn't be fetched.
 */
package com.ixlerel.dev5820.app754579;

import android.widget.Toast;

final class Audioplayer_1590364532_543a231f6e$19
    implements Runnable
{

    Audioplayer_1590364532_543a231f6e$19(Audioplayer_1590365740_58c4a8c8ce activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        // Unlike the other track-info paths, trackInfoTask and trackInfoItem are left unchanged
        // here.
        owner.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
        // Dialog 3 is removed first, so only the message remains.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1590365740_58c4a8c8ce owner;
}
