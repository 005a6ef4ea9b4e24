/*
 * When track info arrives, dismisses dialog 3, fills the owner's track-info fields from the item
 * and the metadata, clears the pending item and shows dialog 2 scrolled to the top.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590365431_d0527e5e0d$17 implements TrackInfoListener {
    final Audioplayer_1590365431_d0527e5e0d owner;
    final AudioItem item;

    Audioplayer_1590365431_d0527e5e0d$17(Audioplayer_1590365431_d0527e5e0d activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioItem metadata) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings, so the dialog still
        // shows the item's title and description.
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
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
