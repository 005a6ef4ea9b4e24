/*
 * On a track-info result for one AudioItem, closes the loading dialog, clears the pending task,
 * fills the player's track-info fields and opens the show-track-info dialog. Title and description
 * always come from the item given to the constructor, and the other fields from the result.
 */
package com.ixlerel.dev5820.app754579;

final class ShowTrackInfoMetadataCallback
	implements TrackInfoListener
{
	final Audioplayer_1590366270_abf8fd935a player;
	final AudioItem item;
	
	ShowTrackInfoMetadataCallback(Audioplayer_1590366270_abf8fd935a player, AudioItem item)
	{
		super();

		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(AudioItem track)
	{
		player.removeDialog(Audioplayer_1590366270_abf8fd935a.DIALOG_GETTING_TRACK_INFO);
		player.trackInfoTask = null;
		player.trackInfoTitle = item.title;
		if(track != null)
		{
			player.trackInfoArtist = track.artist;
			player.trackInfoAlbum = track.album;
			player.trackInfoYear = track.year;
		}
		else
		{
			// A null result still opens the dialog, with empty artist, album and year.
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		// Resets scrolling so the dialog opens at the top.
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.pendingTrackItem = null;
		player.showDialog(Audioplayer_1590366270_abf8fd935a.DIALOG_SHOW_TRACK_INFO);
	}
}
