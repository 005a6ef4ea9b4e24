/*
 * Shows the track-info dialog with only the item's title and description, after removing the
 * progress dialog and clearing the pending task and item.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590364532_543a231f6e$18
    implements Runnable
{

    Audioplayer_1590364532_543a231f6e$18(Audioplayer_1590365740_58c4a8c8ce activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked, the same end state as the null-metadata
        // case of the TrackInfoListener callback, reached without any lookup.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1590365740_58c4a8c8ce.TRACK_INFO_DIALOG);
    }

    final AudioItem item;
    final Audioplayer_1590365740_58c4a8c8ce owner;
}
