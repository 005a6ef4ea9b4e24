/*
 * Receives stream metadata results for one AudioItem and hands them to the owning
 * Audioplayer_1590364594_5113888cba, which shows the track info.
 */
package com.ixlerel.dev5820.app754579;

final class TrackDownloadListener implements StreamMetadataTask.Listener {
    final Audioplayer_1590364594_5113888cba owner;
    final AudioItem item;

    TrackDownloadListener(Audioplayer_1590364594_5113888cba owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(DownloadResult streamMetadata) {
        owner.showTrackInfo(item, streamMetadata);
    }

    public final void onDownloadError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML in owner.lastBadHtml; any other code is
        // ignored.
        if ((errorCode == -3) ||
                (errorCode == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
