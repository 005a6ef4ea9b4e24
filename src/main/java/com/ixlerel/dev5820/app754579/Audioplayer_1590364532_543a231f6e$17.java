/*
 * Handles a finished track-info lookup: it removes the progress dialog, clears the pending task,
 * fills the owner's track-info fields from the item and the returned metadata, then opens the
 * track-info dialog.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590364532_543a231f6e$17
    implements TrackInfoListener
{

    Audioplayer_1590364532_543a231f6e$17(Audioplayer_1590365740_58c4a8c8ce activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(AudioItem trackmetadata)
    {
        owner.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and only the
        // item's own title and description filled in.
        if (trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoYear = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll resets to the top and showingTrackInfo is set, so each new result starts
        // unscrolled.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(Audioplayer_1590365740_58c4a8c8ce.TRACK_INFO_DIALOG);
    }

    final AudioItem item;
    final Audioplayer_1590365740_58c4a8c8ce owner;
}
