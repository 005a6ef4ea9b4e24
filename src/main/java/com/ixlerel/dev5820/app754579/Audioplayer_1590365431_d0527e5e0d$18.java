/*
 * Shows dialog 2 with only the item's title and description after dismissing dialog 3; artist,
 * album, year and shoutcast fields are emptied and infoTask and pendingItem are cleared, as in the
 * null-metadata path of the track-info listener.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590365431_d0527e5e0d$18 implements Runnable {
    final Audioplayer_1590365431_d0527e5e0d owner;
    final AudioItem item;

    Audioplayer_1590365431_d0527e5e0d$18(Audioplayer_1590365431_d0527e5e0d activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
