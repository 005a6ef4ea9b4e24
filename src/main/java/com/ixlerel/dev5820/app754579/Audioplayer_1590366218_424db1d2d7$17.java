package com.ixlerel.dev5820.app754579;

/**
 * Handles the metadata result for one item: it closes dialog 3, fills the owner's track fields and
 * opens dialog 2.
 */
final class Audioplayer_1590366218_424db1d2d7$17 implements MetadataCallback {

    final Audioplayer_1590366218_424db1d2d7 owner;

    final AudioItem item;

    Audioplayer_1590366218_424db1d2d7$17(Audioplayer_1590366218_424db1d2d7 audioplayer, AudioItem item)
    {
        owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata trackmetadata)
    {
        owner.removeDialog(3);
        Audioplayer_1590366218_424db1d2d7.resetTrackInfo(owner);
        owner.title = item.title;
        // Null metadata leaves empty strings rather than null, so later display code gets strings
        // in both cases.
        if(trackmetadata != null)
        {
            owner.artist = trackmetadata.artist;
            owner.album = trackmetadata.album;
            owner.genre = trackmetadata.genre;
        } else
        {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.extra = "";
        owner.path = item.path;
        Audioplayer_1590366218_424db1d2d7.updateTrackView(owner);
        // Fields and view are updated before the dialog is prepared, so the dialog reads the new
        // values.
        owner.infoLoaded = true;
        Audioplayer_1590366218_424db1d2d7.prepareTrackDialog(owner);
        owner.showDialog(2);
    }
}
