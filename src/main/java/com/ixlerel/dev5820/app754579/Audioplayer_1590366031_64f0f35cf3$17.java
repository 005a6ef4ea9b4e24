package com.ixlerel.dev5820.app754579;

/**
 * Track-info callback. It closes dialog 3, clears the track fields, and fills them from the item
 * and the info before showing dialog 2.
 */
final class Audioplayer_1590366031_64f0f35cf3$17 implements InfoCallback {
    final Audioplayer_1590366031_64f0f35cf3 this$0;
    final AudioItem                                                                         val$item;

    Audioplayer_1590366031_64f0f35cf3$17(Audioplayer_1590366031_64f0f35cf3 activity, AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}
    
	@Override
	public final void onInfo(TrackInfo info)
	{
		this.this$0.removeDialog(3);
		Audioplayer_1590366031_64f0f35cf3.clearTrackInfo(this.this$0);
		this.this$0.title = this.val$item.title;
		// A null info leaves artist, album and genre empty, the same as the fallback in $18.
		if (info != null) {
			this.this$0.artist = info.artist;
			this.this$0.album = info.album;
			this.this$0.genre = info.genre;
		} else {
			this.this$0.artist = "";
			this.this$0.album = "";
			this.this$0.genre = "";
		}
		
		this.this$0.comment = "";
		this.this$0.path = val$item.path;
		Audioplayer_1590366031_64f0f35cf3.updateTrackView(this.this$0);
		this.this$0.infoReady = true;
		Audioplayer_1590366031_64f0f35cf3.prepareDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
