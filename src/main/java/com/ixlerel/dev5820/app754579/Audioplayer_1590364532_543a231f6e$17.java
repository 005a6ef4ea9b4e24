package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590364532_543a231f6e$17
    implements MetadataCallback
{

    Audioplayer_1590364532_543a231f6e$17(Audioplayer_1590364532_543a231f6e activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        owner.removeDialog(3);
        Audioplayer_1590364532_543a231f6e.access$5300(owner);
        owner.trackInfoTitle = item.title;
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
        owner.trackInfoGenre = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1590364532_543a231f6e.access$5100(owner);
        // This is set before showDialog(2) is called.
        owner.trackInfoRequested = true;
        Audioplayer_1590364532_543a231f6e.access$5500(owner);
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1590364532_543a231f6e owner;
}
