/*
 * Forwards stream metadata for one AudioItem to the player's track-info display, and keeps the raw
 * response text on the player when the response code is -3 or -1.
 */
package com.ixlerel.dev5820.app754579;

final class ShowTrackInfoDownloadListener
	implements StreamMetadataTask.Listener
{
	final Audioplayer_1590366270_abf8fd935a player;
	final AudioItem item;
	
	ShowTrackInfoDownloadListener(Audioplayer_1590366270_abf8fd935a player, AudioItem item)
	{
		super();
		
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(DownloadResult streamMetadata)
	{
		player.showTrackInfo(item, streamMetadata);
	}

	public final void onResponse(String html, int responseCode)
	{
		if(responseCode == -3 || responseCode == -1)
		{
			player.lastBadHtml = html;
		}
	}
}
