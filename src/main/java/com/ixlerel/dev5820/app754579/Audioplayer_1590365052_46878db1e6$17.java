/*
 * Takes a track-info result for one AudioItem and copies it into the outer activity's track-info
 * fields, then swaps the progress dialog for the track-info dialog; title and description always
 * come from the stored item, not from the metadata.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590365052_46878db1e6$17 implements TrackInfoListener {
    final Audioplayer_1590365740_58c4a8c8ce outer;
    final AudioItem item;
    Audioplayer_1590365052_46878db1e6$17(Audioplayer_1590365740_58c4a8c8ce outer, final AudioItem pItem) {
        this.outer = outer;
        this.item = pItem;
    }
    @Override
    public final void onTrackInfo(final AudioItem metadata) {
        outer.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = this.item.title;
        if (metadata != null) {

            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;

        } else {

            // A null result still opens the dialog, with these three fields blank rather than left
            // over from an earlier track.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";

        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(Audioplayer_1590365740_58c4a8c8ce.TRACK_INFO_DIALOG);
    }
}
