package com.ixlerel.dev5820.app754579;

/**
 * Listener bound to the outer instance and to the item that was current when it was created.
 */
final class Audioplayer_1590365800_19e2c68f1d$16 implements StreamMetadataTask.Listener {
	final Audioplayer_1590365740_58c4a8c8ce this$0;
	final AudioItem val$item;
	
	@Override
	public final void onMetadata(DownloadResult metadata) {
		this$0.showTrackInfo(val$item, metadata);
	}

	public final void onDownloadFailed(String msg, int reason) {
		// Only these two reasons keep the message in lastBadHtml. Other failures are ignored.
		if(reason == -3 || reason == -1) {
			this$0.lastBadHtml = msg;
		}
	}
	
	Audioplayer_1590365800_19e2c68f1d$16(Audioplayer_1590365740_58c4a8c8ce activity, AudioItem audioitem) {
		this$0 = activity;
		val$item = audioitem;
	}
}
