package com.ixlerel.dev5820.app754579;

/**
 * Fills the track-info fields from the item alone, with every metadata field blank.
 */
final class Audioplayer_1590365966_e440b31a0e$18
implements Runnable {

    final AudioItem item;
    final Audioplayer_1590365966_e440b31a0e outer;

    Audioplayer_1590365966_e440b31a0e$18(Audioplayer_1590365966_e440b31a0e audioPlayer, AudioItem item) {
        outer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1590365966_e440b31a0e.access$5300(outer);
        Audioplayer_1590365966_e440b31a0e.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.location;
        Audioplayer_1590365966_e440b31a0e.access$5100(outer);
        outer.trackInfoChanged = true;
        outer.showDialog(2);
    }
}
