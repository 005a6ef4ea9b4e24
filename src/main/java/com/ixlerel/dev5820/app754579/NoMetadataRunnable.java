/*
 * Runnable that opens dialog 2 for a track without metadata: it closes dialog 3, clears the
 * pending task and item, and fills the title and description from the item.
 */
package com.ixlerel.dev5820.app754579;

final class NoMetadataRunnable implements Runnable {
    final Audioplayer_1590366348_67750a683b activity;
    final AudioItem item;

    NoMetadataRunnable(final Audioplayer_1590366348_67750a683b activity, AudioItem posAudioItem) {
        this.activity = activity;
        this.item = posAudioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and stream fields are blanked so that values from an earlier track
        // do not show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
