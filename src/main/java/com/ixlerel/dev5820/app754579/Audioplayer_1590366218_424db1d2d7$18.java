package com.ixlerel.dev5820.app754579;

/**
 * Fallback that shows dialog 2 with only the title and description, with artist, album and year
 * left empty.
 */
final class Audioplayer_1590366218_424db1d2d7$18 implements Runnable {

    final Audioplayer_1590366218_424db1d2d7 owner;

    final AudioItem item;

    Audioplayer_1590366218_424db1d2d7$18(Audioplayer_1590366218_424db1d2d7 audioplayer, AudioItem item)
    {
        owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Here the pending item is cleared before the title and description are assigned, unlike the
        // metadata callback.
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
