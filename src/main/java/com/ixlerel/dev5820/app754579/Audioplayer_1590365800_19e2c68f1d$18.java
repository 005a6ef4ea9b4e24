/*
 * Runnable that closes the progress dialog, clears the pending track-info task and item, and fills
 * the owner's track-info fields from the item's title and description alone, with artist, album,
 * year and Shoutcast blanked, before showing the track info dialog scrolled to the top.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590365800_19e2c68f1d$18 implements Runnable {
	final Audioplayer_1590365740_58c4a8c8ce owner;
	final AudioItem item;
	
	@Override
	public final void run() {
		owner.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1590365740_58c4a8c8ce.TRACK_INFO_DIALOG);
	}
	
	Audioplayer_1590365800_19e2c68f1d$18(Audioplayer_1590365740_58c4a8c8ce activity, AudioItem audioitem) {
		owner = activity;
		item = audioitem;
	}
}
