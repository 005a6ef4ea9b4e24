package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590365800_19e2c68f1d$17 implements TrackInfoListener {
	final Audioplayer_1590365740_58c4a8c8ce owner;
	final AudioItem item;
	
	/**
	 * All track info fields are reset and refilled before the dialog is shown. That way the dialog never shows values from an earlier item.
	 */
	@Override
	public final void onTrackInfo(AudioItem metadata) {
		owner.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// With no metadata, artist, album and year are left blank rather than keeping stale
		// values.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This path comes from a file's tags, so the Shoutcast field is always cleared.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(Audioplayer_1590365740_58c4a8c8ce.TRACK_INFO_DIALOG);
	}
	
	Audioplayer_1590365800_19e2c68f1d$17(Audioplayer_1590365740_58c4a8c8ce activity, AudioItem audioitem) {
		owner = activity;
		item = audioitem;
	}
}
