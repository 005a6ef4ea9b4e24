/*
 * Fills the player's track-info fields from a finished lookup for one AudioItem and opens the
 * track info dialog. Title and description come from the captured item, artist, album and year
 * from the returned metadata, and the Shoutcast field is always cleared.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590365966_e440b31a0e$17
implements TrackInfoListener {

    final AudioItem item;
    final Audioplayer_1590365740_58c4a8c8ce outer;

    Audioplayer_1590365966_e440b31a0e$17(Audioplayer_1590365740_58c4a8c8ce audioPlayer, AudioItem item) {
        outer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioItem meta) {
        // The progress dialog is removed and trackInfoTask cleared before the fields are set;
        // showDialog is called only after every field has been assigned.
        outer.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year instead of keeping the previous track's
        // values.
        if (meta != null) {
            outer.trackInfoArtist = meta.artist;
            outer.trackInfoAlbum = meta.album;
            outer.trackInfoYear = meta.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(Audioplayer_1590365740_58c4a8c8ce.TRACK_INFO_DIALOG);
    }
}
