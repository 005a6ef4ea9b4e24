/*
 * Forwards the results of a track metadata download to the owning screen: parsed metadata goes to
 * showTrackInfo along with the item given at construction, and page HTML from failures with reason
 * -3 or -1 is kept in lastBadHtml.
 */
package com.ixlerel.dev5820.app754579;

final class TrackInfoDownloadListener implements StreamMetadataTask.Listener {
    final Audioplayer_1590365740_58c4a8c8ce owner;
    final AudioItem item;
    TrackInfoDownloadListener(Audioplayer_1590365740_58c4a8c8ce activity,
            AudioItem audioitem) {
        super();
        owner = activity;
        item = audioitem;
    }
    @Override
    public final void onMetadata(DownloadResult meta) {
        owner.showTrackInfo(item,
            meta);
    }
    public final void onError(String html, int reason) {
        // Other failure reasons leave lastBadHtml unchanged.
        if (reason == -3 || reason == -1)
            owner.lastBadHtml = html;
    }
}
