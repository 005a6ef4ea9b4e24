/*
 * Fills the owner's track-info fields for one item from fetched metadata, then replaces dialog 3
 * with dialog 2.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590366218_424db1d2d7$17 implements TrackInfoListener {

    final Audioplayer_1590366218_424db1d2d7 owner;

    final AudioItem item;

    Audioplayer_1590366218_424db1d2d7$17(Audioplayer_1590366218_424db1d2d7 audioplayer, AudioItem item)
    {
        owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioItem trackmetadata)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // With no metadata, artist, album and year become empty strings rather than null. Title
        // and description always come from the item itself.
        if(trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call, whether or not metadata arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Fields are set before the dialog is shown, so the dialog reads the new
        // values.
        owner.showingTrackInfo = true;
        owner.gettingTrackInfo = null;
        owner.showDialog(2);
    }
}
