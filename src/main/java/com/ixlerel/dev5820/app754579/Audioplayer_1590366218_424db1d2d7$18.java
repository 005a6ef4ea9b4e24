package com.ixlerel.dev5820.app754579;

/**
 * Fallback that shows dialog 2 with only the title and path, with artist, album and genre left
 * empty.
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
        Audioplayer_1590366218_424db1d2d7.resetTrackInfo(owner);
        // Here the dialog is prepared before the title and path are assigned, unlike the metadata
        // callback.
        Audioplayer_1590366218_424db1d2d7.prepareTrackDialog(owner);
        owner.title = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.extra = "";
        owner.path = item.path;
        Audioplayer_1590366218_424db1d2d7.updateTrackView(owner);
        owner.infoLoaded = true;
        owner.showDialog(2);
    }
}
