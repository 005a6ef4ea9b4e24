/*
 * Fills the player's track-info fields when metadata arrives for one AudioItem, then replaces
 * dialog 3 with dialog 2. Title and description always come from the item; artist, album and year
 * come from the metadata, or become empty strings when it is null. The shoutcast field is cleared,
 * scroll reset to 0, and the pending item cleared.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590366123_b78ff108ae$17 implements TrackInfoListener
{
	final Audioplayer_1590366123_b78ff108ae player;
	final AudioItem item;
	
	Audioplayer_1590366123_b78ff108ae$17(final Audioplayer_1590366123_b78ff108ae player, final AudioItem item) {
		super();
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final AudioItem trackMetadata) {
		this.player.removeDialog(3);
		this.player.metadataTask = null;
		this.player.trackInfoTitle = this.item.title;
		if (trackMetadata != null) {
			this.player.trackInfoArtist = trackMetadata.artist;
			this.player.trackInfoAlbum = trackMetadata.album;
			this.player.trackInfoYear = trackMetadata.year;
		}
		else {
			this.player.trackInfoArtist = "";
			this.player.trackInfoAlbum = "";
			this.player.trackInfoYear = "";
		}
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.item.description;
		this.player.trackInfoScrollY = 0;
		this.player.showingTrackInfo = true;
		this.player.pendingItem = null;
		this.player.showDialog(2);
	}
}
