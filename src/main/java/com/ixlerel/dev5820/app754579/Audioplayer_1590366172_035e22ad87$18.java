package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590366172_035e22ad87$18 implements Runnable {
	final Audioplayer_1590366172_035e22ad87 audioplayer;
	final AudioItem item;
	Audioplayer_1590366172_035e22ad87$18(Audioplayer_1590366172_035e22ad87 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}						

	@Override
	public final void run() {
		this.audioplayer.removeDialog(3);
		Audioplayer_1590366172_035e22ad87.resetTrackInfoState(this.audioplayer);
		Audioplayer_1590366172_035e22ad87.prepareTrackInfoDialog(this.audioplayer);
		this.audioplayer.trackInfoTitle = this.item.title;
		this.audioplayer.trackInfoArtist = "";
		this.audioplayer.trackInfoAlbum = "";
		this.audioplayer.trackInfoYear = "";
		this.audioplayer.trackInfoShoutcast = "";
		this.audioplayer.trackInfoDescription = this.item.description;
		Audioplayer_1590366172_035e22ad87.refreshTrackInfoViews(this.audioplayer);
		this.audioplayer.showingTrackInfo = true;
		this.audioplayer.showDialog(2);							
	}
}
