/*
 * Fills the player's track info fields from a TrackInfoListener result for the captured item, then
 * shows the track info dialog.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590366172_035e22ad87$17 implements TrackInfoListener {
	final Audioplayer_1590365740_58c4a8c8ce audioplayer;
	final AudioItem item;
	Audioplayer_1590366172_035e22ad87$17(Audioplayer_1590365740_58c4a8c8ce audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set before the pending
	 * item is cleared and the dialog shown.
	 */
	@Override
	public final void onTrackInfo(AudioItem result) {
		this.audioplayer.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
		this.audioplayer.trackInfoTask = null;
		this.audioplayer.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so values from an earlier track never show.
		// Title and description always come from the captured item, not from the result.
		if (result != null) {
			this.audioplayer.trackInfoArtist = result.artist;
			this.audioplayer.trackInfoAlbum = result.album;
			this.audioplayer.trackInfoYear = result.year;
		} else {
			this.audioplayer.trackInfoArtist = "";
			this.audioplayer.trackInfoAlbum = "";
			this.audioplayer.trackInfoYear = "";
		}						
		// Shoutcast text is cleared in both cases, since this path never supplies any.
		this.audioplayer.trackInfoShoutcast = "";
		this.audioplayer.trackInfoDescription = this.item.description;
		// Reset so the dialog opens scrolled to the top.
		this.audioplayer.trackInfoScrollY = 0;
		this.audioplayer.showingTrackInfo = true;
		this.audioplayer.trackInfoItem = null;
		this.audioplayer.showDialog(Audioplayer_1590365740_58c4a8c8ce.TRACK_INFO_DIALOG);			
	}
}
