package com.ixlerel.dev5820.app754579;

final class ShowTrackInfoRunnable
	implements Runnable
{
	final Audioplayer_1590366270_abf8fd935a player;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audioplayer_1590366270_abf8fd935a player, AudioItem item)
	{
		super();
		
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Used when no metadata is available: the title and description come from the item, and
		// every metadata field is blank.
		player.removeDialog(3);
		player.getTrackMetadata();
		player.clearSleepTimer();
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.updateTrackInfoButton();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
