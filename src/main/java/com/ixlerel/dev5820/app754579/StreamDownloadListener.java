/*
 * Passes stream metadata results for one item on to the activity and keeps the message for certain
 * download statuses.
 */
package com.ixlerel.dev5820.app754579;

final class StreamDownloadListener implements StreamMetadataTask.Listener {
    final Audioplayer_1590366348_67750a683b activity;
    final AudioItem item;

    StreamDownloadListener(final Audioplayer_1590366348_67750a683b activity, AudioItem posAudioItem) {
        this.activity = activity;
        this.item = posAudioItem;
    }

    @Override
    public final void onMetadata(final DownloadResult dlMetadata) {
        activity.showTrackInfo(item, dlMetadata);
    }

    public final void onDownloadStatus(final String message, final int status) {
        // Only statuses -3 and -1 store the message in lastBadHtml; any other code is ignored.
        if (status == -3 || status == -1) {
            activity.lastBadHtml = message;
        }
    }
}
