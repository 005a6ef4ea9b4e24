/*
 * When run, closes the refresh dialog and opens the track info dialog using only the item's own
 * title and description. It clears the owner's pending task and item references and blanks the
 * artist, album, year and shoutcast fields so no values from an earlier track remain.
 */
package com.ixlerel.dev5820.app754579;

final class TrackInfoRunnable implements Runnable {
    final Audioplayer_1590364594_5113888cba owner;
    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1590364594_5113888cba owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1590364594_5113888cba.DIALOG_REFRESH_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scrolling resets to the top so the dialog does not open at the previous track's
        // position.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1590364594_5113888cba.DIALOG_INFO_TRACK);
    }
}
