package com.ixlerel.dev5820.app754579;

/**
 * Shows dialog 2 with only title and description. Artist, album, year and shoutcast are always
 * empty, and access$5500 runs before the fields are set.
 */
final class TrackInfoRunnable implements Runnable {
    final Audioplayer_1590365740_58c4a8c8ce owner;
    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1590365740_58c4a8c8ce audioplayer_1590365740_58c4a8c8ce1,
            AudioItem audioitem) {
        super();
        owner = audioplayer_1590365740_58c4a8c8ce1;
        item = audioitem;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1590365740_58c4a8c8ce.access$5300(owner);
        Audioplayer_1590365740_58c4a8c8ce.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1590365740_58c4a8c8ce.access$5100(
            owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
