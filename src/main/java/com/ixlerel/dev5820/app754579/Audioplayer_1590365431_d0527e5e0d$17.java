package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590365431_d0527e5e0d$17 implements MetadataCallback {
    final Audioplayer_1590365431_d0527e5e0d owner;
    final /* synthetic */ AudioItem item;

    Audioplayer_1590365431_d0527e5e0d$17(Audioplayer_1590365431_d0527e5e0d audioplayer_1590365431_d0527e5e0d, AudioItem audioItem) {
        this.owner = audioplayer_1590365431_d0527e5e0d;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before the track info is filled in.
        this.owner.removeDialog(3);
        Audioplayer_1590365431_d0527e5e0d.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Null metadata empties artist, album and year, so no values from an earlier track remain.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audioplayer_1590365431_d0527e5e0d.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audioplayer_1590365431_d0527e5e0d.access$5500(this.owner);
        // Shown last, after every field and showingTrackInfo are set.
        this.owner.showDialog(2);
    }
}
