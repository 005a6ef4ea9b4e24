package com.ixlerel.dev5820.app754579;

/**
 * Stream-info listener for one AudioItem; found metadata goes back to the outer class through
 * showTrackInfo.
 */
final class Audioplayer_1590365052_46878db1e6$16 implements StreamMetadataTask.Listener {
	final Audioplayer_1590365740_58c4a8c8ce outer;
	final AudioItem item;
	Audioplayer_1590365052_46878db1e6$16(Audioplayer_1590365740_58c4a8c8ce outer,
			final AudioItem pItem) {
		this.outer = outer;
		this.item = pItem;
	}

	@Override
	public final void onMetadata(DownloadResult result) {
		outer.showTrackInfo(item, result); // pass metadata found to callback
	}

	public final void onError(String errorDescription, int errorCode) {
		// Only codes -1 and -3 store the description in lastBadHtml; -2 and all others leave it
		// unchanged.
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastBadHtml = errorDescription;
			break;

		case -2:
		default:
			break;
		}
	}
}
