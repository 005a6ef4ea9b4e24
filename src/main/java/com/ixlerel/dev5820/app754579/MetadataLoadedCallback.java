package com.ixlerel.dev5820.app754579;

final class MetadataLoadedCallback implements MetadataCallback {
    final Audioplayer_1590366348_67750a683b activity;
    final AudioItem item;

    MetadataLoadedCallback(final Audioplayer_1590366348_67750a683b activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata retrieved) {
        // Fields are filled before refreshTrackInfoViews so the views show them. With null
        // metadata, artist, album and year become empty rather than keeping old values.
        activity.removeDialog(3);
        activity.clearTrackInfoViews();
        activity.trackTitle = item.title;
        if (retrieved != null) {
            activity.trackArtist = retrieved.artist;
            activity.trackAlbum = retrieved.album;
            activity.trackYear = retrieved.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";

        activity.trackDescription = item.description;

        activity.refreshTrackInfoViews();
        // Set before showDialog, so the dialog code sees track info as showing.
        activity.showingTrackInfo = true;
        activity.hideTrackInfoSpinner();
        activity.showDialog(2);
    }
}
