package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590364532_543a231f6e$18
    implements Runnable
{

    Audioplayer_1590364532_543a231f6e$18(Audioplayer_1590364532_543a231f6e activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1590364532_543a231f6e.access$5300(owner);
        Audioplayer_1590364532_543a231f6e.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoGenre = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1590364532_543a231f6e.access$5100(owner);
        owner.trackInfoRequested = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1590364532_543a231f6e owner;
}
