package com.ixlerel.dev5820.app754579;

/**
 * Fills the owner's track-info fields and shows dialog 2. Unlike TrackInfoRunnable, access$5500
 * runs after the fields are set.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audioplayer_1590365740_58c4a8c8ce owner;
    final AudioItem item;
    TrackInfoMetadataCallback(Audioplayer_1590365740_58c4a8c8ce audioplayer_1590365740_58c4a8c8ce1,
            AudioItem audioitem) {
        super();
        owner = audioplayer_1590365740_58c4a8c8ce1;
        item = audioitem;
    }
    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        owner.removeDialog(3);
        Audioplayer_1590365740_58c4a8c8ce.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // Null metadata clears artist, album and year to empty strings, so values from an earlier
        // track are not kept.
        if (trackmetadata != null) {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1590365740_58c4a8c8ce.access$5100(
            owner);
        owner.showingTrackInfo = true;
        Audioplayer_1590365740_58c4a8c8ce.access$5500(owner);
        owner.showDialog(2);
    }
}
