/*
 * Passes a stream metadata task's results for one item to the owning activity: metadata goes to
 * showTrackInfo, and for failure reasons -3 or -1 the message is kept in lastBadHtml.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590365800_19e2c68f1d$16 implements StreamMetadataTask.Listener {
	final Audioplayer_1590365740_58c4a8c8ce owner;
	final AudioItem item;
	
	@Override
	public final void onMetadata(DownloadResult metadata) {
		owner.showTrackInfo(item, metadata);
	}

	public final void onDownloadFailed(String msg, int reason) {
		if(reason == -3 || reason == -1) {
			owner.lastBadHtml = msg;
		}
	}
	
	Audioplayer_1590365800_19e2c68f1d$16(Audioplayer_1590365740_58c4a8c8ce activity, AudioItem audioitem) {
		owner = activity;
		item = audioitem;
	}
}
