package com.ixlerel.dev5820.app754579;

final class MetadataLoadedCallback implements TrackInfoListener {
    final Audioplayer_1590366348_67750a683b activity;
    final AudioItem item;

    MetadataLoadedCallback(final Audioplayer_1590366348_67750a683b activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final AudioItem retrieved) {
        // Fields are filled before the dialog is shown so the views show them. With null
        // metadata, artist, album and year become empty rather than keeping old values.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if (retrieved != null) {
            activity.trackInfoArtist = retrieved.artist;
            activity.trackInfoAlbum = retrieved.album;
            activity.trackInfoYear = retrieved.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;
        // Set before showDialog, so the dialog code sees track info as showing.
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
