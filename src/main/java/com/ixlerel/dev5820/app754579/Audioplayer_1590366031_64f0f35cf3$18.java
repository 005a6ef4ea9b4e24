package com.ixlerel.dev5820.app754579;

/**
 * Fallback used when no track info is available. It shows dialog 2 with only the title and path
 * set. Here prepareDialog runs before the fields are set, unlike in $17.
 */
final class Audioplayer_1590366031_64f0f35cf3$18 implements Runnable {
    final Audioplayer_1590366031_64f0f35cf3 this$0;
    final AudioItem                                                                         val$item;

    Audioplayer_1590366031_64f0f35cf3$18(Audioplayer_1590366031_64f0f35cf3 activity, AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audioplayer_1590366031_64f0f35cf3.clearTrackInfo(this.this$0);
		Audioplayer_1590366031_64f0f35cf3.prepareDialog(this.this$0);
		this.this$0.title = val$item.title;
		this.this$0.artist = "";
		this.this$0.album = "";
		this.this$0.genre = "";
		this.this$0.comment = "";
		this.this$0.path = val$item.path;
		Audioplayer_1590366031_64f0f35cf3.updateTrackView(this.this$0);
		this.this$0.infoReady = true;
		this.this$0.showDialog(2);
	}
}
