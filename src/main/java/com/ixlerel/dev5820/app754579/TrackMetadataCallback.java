/*
 * Receives the result of a track info lookup: it closes the refresh dialog, fills the owner's
 * track info fields and opens the info dialog. Title and description always come from the
 * requested item, while artist, album and year come from the returned metadata.
 */
package com.ixlerel.dev5820.app754579;

final class TrackMetadataCallback implements TrackInfoListener {
    final Audioplayer_1590364594_5113888cba owner;
    final AudioItem item;

    TrackMetadataCallback(Audioplayer_1590364594_5113888cba owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioItem metadata) {
        owner.removeDialog(Audioplayer_1590364594_5113888cba.DIALOG_REFRESH_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, so the dialog still opens
        // with the item's title and description.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared only after every field is filled, just before the dialog is
        // shown.
        owner.trackInfoItem = null;
        owner.showDialog(Audioplayer_1590364594_5113888cba.DIALOG_INFO_TRACK);
    }
}
