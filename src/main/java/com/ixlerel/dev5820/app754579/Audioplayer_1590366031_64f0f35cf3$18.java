package com.ixlerel.dev5820.app754579;

/**
 * Fallback used when no track info is available. It shows dialog 2 with only the title and
 * description set. Here the pending item is cleared before the fields are set, unlike in $17.
 */
final class Audioplayer_1590366031_64f0f35cf3$18 implements Runnable {
    final Audioplayer_1590365740_58c4a8c8ce this$0;
    final AudioItem                                                                         val$item;

    Audioplayer_1590366031_64f0f35cf3$18(Audioplayer_1590365740_58c4a8c8ce activity, AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoItem = null;
		this.this$0.trackInfoTitle = val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
