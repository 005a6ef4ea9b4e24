package com.ixlerel.dev5820.app754579;

final class NoMetadataRunnable implements Runnable {
    final Audioplayer_1590366348_67750a683b activity;
    final AudioItem item;

    NoMetadataRunnable(final Audioplayer_1590366348_67750a683b activity, AudioItem posAudioItem) {
        this.activity = activity;
        this.item = posAudioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoViews();
        activity.hideTrackInfoSpinner();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;

        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
