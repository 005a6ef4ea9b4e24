package com.ixlerel.dev5820.app754579;

/**
 * Forwards stream metadata and errors for one item to its owner.
 */
final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
    final Audioplayer_1590364594_5113888cba owner;
    final AudioItem item;

    TrackDownloadListener(Audioplayer_1590364594_5113888cba owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamMetadata(StreamMetadata streamMetadata) {
        owner.updateTrackInfoMetadataUI(item, streamMetadata);
    }

    @Override
    public final void onDownloadError(String html, int errorCode) {
        // Only error codes -3 and -1 record the returned html on the owner. Other codes are
        // ignored.
        if ((errorCode == -3) ||
                (errorCode == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
