/*
 * Passes stream metadata for the captured AudioItem to the player's showTrackInfo. On a load
 * error, it stores the returned HTML on the player only for error codes -3 and -1.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590366172_035e22ad87$16 implements StreamMetadataTask.Listener {
	final Audioplayer_1590365740_58c4a8c8ce audioplayer;
	final AudioItem item;
	Audioplayer_1590366172_035e22ad87$16(Audioplayer_1590365740_58c4a8c8ce audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}				

	@Override
	public final void onMetadata(DownloadResult metadata) {
		this.audioplayer.showTrackInfo(this.item, metadata);
	}

	public final void onLoadError(String html, int errorCode) {
		// Any other error code leaves lastBadHtml unchanged.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.audioplayer.lastBadHtml = html;
		}
	}
}
