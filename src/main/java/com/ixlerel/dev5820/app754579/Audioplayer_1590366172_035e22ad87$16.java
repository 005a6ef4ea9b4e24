package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590366172_035e22ad87$16 implements StreamMetadataLoader.DownloadListener {
	final Audioplayer_1590366172_035e22ad87 audioplayer;
	final AudioItem item;
	Audioplayer_1590366172_035e22ad87$16(Audioplayer_1590366172_035e22ad87 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}				

	@Override
	public final void onLoadResult(StreamMetadata metadata) {
		Audioplayer_1590366172_035e22ad87.applyStreamMetadata(this.audioplayer, this.item, metadata);
	}

	@Override
	public final void onLoadError(String html, int station) {
		// Only error codes -1 and -3 keep the returned HTML in lastBadHtml; other codes drop it.
		if ((station == -3) || (station == -1)) {
			this.audioplayer.lastBadHtml = html;
		}
	}
}
