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
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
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

    final AudioItem item;
    final Audioplayer_1590365740_58c4a8c8ce owner;
}
