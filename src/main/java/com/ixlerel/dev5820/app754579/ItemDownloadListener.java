/*
 * Forwards a StreamMetadataTask's results for one AudioItem to the outer player object: metadata
 * goes to showTrackInfo together with the item, and the messages of some errors are kept in
 * lastBadHtml.
 */
package com.ixlerel.dev5820.app754579;

final class ItemDownloadListener implements StreamMetadataTask.Listener {
	final Audioplayer_1590365740_58c4a8c8ce outer;
	final AudioItem item;

	ItemDownloadListener(Audioplayer_1590365740_58c4a8c8ce outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 store the message; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = message;
		}
	}
}
