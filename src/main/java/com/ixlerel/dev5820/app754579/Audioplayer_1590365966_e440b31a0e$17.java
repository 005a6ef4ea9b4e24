package com.ixlerel.dev5820.app754579;

/**
 * Fills the track-info fields from loaded metadata and then shows dialog 2.
 */
final class Audioplayer_1590365966_e440b31a0e$17
implements MetadataCallback {

    final AudioItem item;
    final Audioplayer_1590365966_e440b31a0e outer;

    Audioplayer_1590365966_e440b31a0e$17(Audioplayer_1590365966_e440b31a0e audioPlayer, AudioItem item) {
        outer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata meta) {
        outer.removeDialog(3);
        Audioplayer_1590365966_e440b31a0e.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and genre instead of keeping the previous track's
        // values.
        if (meta != null) {
            outer.trackInfoArtist = meta.artist;
            outer.trackInfoAlbum = meta.album;
            outer.trackInfoGenre = meta.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.location;
        Audioplayer_1590365966_e440b31a0e.access$5100(outer);
        // Set before showDialog so the dialog is built from the new fields.
        outer.trackInfoChanged = true;
        Audioplayer_1590365966_e440b31a0e.access$5500(outer);
        outer.showDialog(2);
    }
}
