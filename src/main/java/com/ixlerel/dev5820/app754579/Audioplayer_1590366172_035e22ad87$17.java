package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590366172_035e22ad87$17 implements MetadataCallback {
	final Audioplayer_1590366172_035e22ad87 audioplayer;
	final AudioItem item;
	Audioplayer_1590366172_035e22ad87$17(Audioplayer_1590366172_035e22ad87 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set before the dialog is
	 * prepared and shown.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata result) {
		this.audioplayer.removeDialog(3);
		Audioplayer_1590366172_035e22ad87.resetTrackInfoState(this.audioplayer);
		this.audioplayer.trackInfoTitle = this.item.title;
		if (result != null) {
			this.audioplayer.trackInfoArtist = result.artist;
			this.audioplayer.trackInfoAlbum = result.album;
			this.audioplayer.trackInfoYear = result.year;
		} else {
			this.audioplayer.trackInfoArtist = "";
			this.audioplayer.trackInfoAlbum = "";
			this.audioplayer.trackInfoYear = "";
		}						
		// The Shoutcast field is always cleared, whatever the result.
		this.audioplayer.trackInfoShoutcast = "";
		this.audioplayer.trackInfoDescription = this.item.description;
		Audioplayer_1590366172_035e22ad87.refreshTrackInfoViews(this.audioplayer);
		this.audioplayer.showingTrackInfo = true;
		Audioplayer_1590366172_035e22ad87.prepareTrackInfoDialog(this.audioplayer);
		this.audioplayer.showDialog(2);			
	}
}
