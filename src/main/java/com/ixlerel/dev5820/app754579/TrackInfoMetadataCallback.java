/*
 * Receives metadata for one item and copies it, together with the item's own title and
 * description, into the owner's track-info fields, then opens the track-info dialog in place of
 * the progress dialog.
 */
package com.ixlerel.dev5820.app754579;

/**
 * Fills the owner's track-info fields and shows dialog 2. Unlike TrackInfoRunnable, the pending
 * item is cleared after the fields are set.
 */
final class TrackInfoMetadataCallback implements TrackInfoListener {
    final Audioplayer_1590365740_58c4a8c8ce owner;
    final AudioItem item;
    TrackInfoMetadataCallback(Audioplayer_1590365740_58c4a8c8ce activity,
            AudioItem audioitem) {
        super();
        owner = activity;
        item = audioitem;
    }
    @Override
    public final void onTrackInfo(AudioItem trackmetadata) {
        owner.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from a previously shown track
        // never carry over.
        if (trackmetadata != null) {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked on this path, and the scroll position starts at
        // the top.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(Audioplayer_1590365740_58c4a8c8ce.TRACK_INFO_DIALOG);
    }
}
