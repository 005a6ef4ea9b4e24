/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying the track
 * information could not be retrieved.
 */
package com.ixlerel.dev5820.app754579;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audioplayer_1590366348_67750a683b activity;

    ErrorToastRunnable(final Audioplayer_1590366348_67750a683b activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
