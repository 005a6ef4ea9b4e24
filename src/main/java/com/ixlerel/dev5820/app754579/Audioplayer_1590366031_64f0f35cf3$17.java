package com.ixlerel.dev5820.app754579;

/**
 * Track-info callback. It closes dialog 3, clears the track fields, and fills them from the item
 * and the info before showing dialog 2.
 */
final class Audioplayer_1590366031_64f0f35cf3$17 implements TrackInfoListener {
    final Audioplayer_1590365740_58c4a8c8ce this$0;
    final AudioItem                                                                         val$item;

    Audioplayer_1590366031_64f0f35cf3$17(Audioplayer_1590365740_58c4a8c8ce activity, AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}
    
	@Override
	public final void onTrackInfo(AudioItem info)
	{
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null info leaves artist, album and year empty, the same as the fallback in $18.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoItem = null;
		this.this$0.showDialog(2);
	}
}
