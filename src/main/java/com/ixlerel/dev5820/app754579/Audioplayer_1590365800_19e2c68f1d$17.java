package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590365800_19e2c68f1d$17 implements TrackInfoListener {
	final Audioplayer_1590365740_58c4a8c8ce this$0;
	final AudioItem val$item;
	
	/**
	 * All track info fields are reset and refilled before the dialog is shown. That way the dialog never shows values from an earlier item.
	 */
	@Override
	public final void onTrackInfo(AudioItem metadata) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$item.title;
		// With no metadata, artist, album and year are left blank rather than keeping stale
		// values.
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// This path comes from a file's tags, so the Shoutcast field is always cleared.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}
	
	Audioplayer_1590365800_19e2c68f1d$17(Audioplayer_1590365740_58c4a8c8ce activity, AudioItem audioitem) {
		this$0 = activity;
		val$item = audioitem;
	}
}
