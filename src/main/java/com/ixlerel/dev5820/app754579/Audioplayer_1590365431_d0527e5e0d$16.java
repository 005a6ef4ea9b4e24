/*
 * Forwards the metadata result for one audio item to the owning activity, which shows the track
 * info; on error responses -3 and -1 it keeps the returned HTML on the owner.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590365431_d0527e5e0d$16 implements StreamMetadataTask.Listener {
    final Audioplayer_1590365431_d0527e5e0d owner;
    final AudioItem item;

    Audioplayer_1590365431_d0527e5e0d$16(Audioplayer_1590365431_d0527e5e0d activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(DownloadResult metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    public final void onError(String html, int responseCode) {
        // Other response codes leave lastBadHtml unchanged.
        if (responseCode == -3 || responseCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
