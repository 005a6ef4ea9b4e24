package com.ixlerel.dev5820.app754579;

/**
 * Fallback used when no track info is available. It shows dialog 2 with only the title and
 * description set. Here the pending item is cleared before the fields are set, unlike in $17.
 */
final class Audioplayer_1590366031_64f0f35cf3$18 implements Runnable {
    final Audioplayer_1590365740_58c4a8c8ce owner;
    final AudioItem                                                                         item;

    Audioplayer_1590366031_64f0f35cf3$18(Audioplayer_1590365740_58c4a8c8ce activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audioplayer_1590365740_58c4a8c8ce.TRACK_INFO_DIALOG);
	}
}
