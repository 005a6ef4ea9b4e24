/*
 * Shows the track info dialog for one AudioItem with only its title and description, blanking
 * artist, album, year and the Shoutcast field. Like the listener in $17, it first removes the
 * progress dialog and clears the pending task and item, but uses no metadata.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590365966_e440b31a0e$18
implements Runnable {

    final AudioItem item;
    final Audioplayer_1590365740_58c4a8c8ce outer;

    Audioplayer_1590365966_e440b31a0e$18(Audioplayer_1590365740_58c4a8c8ce audioPlayer, AudioItem item) {
        outer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer_1590365740_58c4a8c8ce.TRACK_INFO_DIALOG);
    }
}
