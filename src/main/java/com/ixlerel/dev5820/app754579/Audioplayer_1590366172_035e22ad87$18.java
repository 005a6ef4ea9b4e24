/*
 * Shows the track info dialog for the captured item with only its title and description. It first
 * removes the getting-track-info dialog and clears the task and pending-item fields.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590366172_035e22ad87$18 implements Runnable {
	final Audioplayer_1590365740_58c4a8c8ce audioplayer;
	final AudioItem item;
	Audioplayer_1590366172_035e22ad87$18(Audioplayer_1590365740_58c4a8c8ce audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}						

	@Override
	public final void run() {
		this.audioplayer.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
		this.audioplayer.trackInfoTask = null;
		this.audioplayer.trackInfoItem = null;
		this.audioplayer.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier track are not
		// shown.
		this.audioplayer.trackInfoArtist = "";
		this.audioplayer.trackInfoAlbum = "";
		this.audioplayer.trackInfoYear = "";
		this.audioplayer.trackInfoShoutcast = "";
		this.audioplayer.trackInfoDescription = this.item.description;
		// Reset so the dialog opens scrolled to the top.
		this.audioplayer.trackInfoScrollY = 0;
		this.audioplayer.showingTrackInfo = true;
		this.audioplayer.showDialog(Audioplayer_1590365740_58c4a8c8ce.TRACK_INFO_DIALOG);							
	}
}
