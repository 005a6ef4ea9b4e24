package com.ixlerel.dev5820.app754579;

/**
 * Shows the track-info dialog with only the item's title and description, and clears the artist,
 * album, year and Shoutcast fields.
 */
final class Audioplayer_1590366123_b78ff108ae$18 implements Runnable
{
	final Audioplayer_1590366123_b78ff108ae player;
	final AudioItem item;
	
	Audioplayer_1590366123_b78ff108ae$18(final Audioplayer_1590366123_b78ff108ae player, final AudioItem item) {
		super();
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.player.removeDialog(3);
		this.player.metadataTask = null;
		// In this path the pending item is cleared before the fields are filled, while $17 clears
		// it after them.
		this.player.pendingItem = null;
		this.player.trackInfoTitle = this.item.title;
		this.player.trackInfoArtist = "";
		this.player.trackInfoAlbum = "";
		this.player.trackInfoYear = "";
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.item.description;
		this.player.trackInfoScrollY = 0;
		this.player.showingTrackInfo = true;
		this.player.showDialog(2);
	}
}
