package com.ixlerel.dev5820.app754579;

final class ItemDownloadListener implements StreamMetadataDownloader.DownloadListener {
	final Audioplayer_1590366074_0fa6c3de5d outer;
	final AudioItem item;

	ItemDownloadListener(Audioplayer_1590366074_0fa6c3de5d outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata result) {
		Audioplayer_1590366074_0fa6c3de5d.handleDownloadResult(outer, item, result);
	}

	@Override
	public final void onError(String result, int id) {
		// Only ids -3 and -1 store the message; other errors are ignored.
		if (id == -3 || id == -1) {
			outer.streamErrorMessage = result;
		}
	}
}
