package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590365800_19e2c68f1d$18 implements Runnable {
	final Audioplayer_1590365740_58c4a8c8ce this$0;
	final AudioItem val$item;
	
	/**
	 * This is the fallback when no metadata is available. Only the item's own title and
	 * description are shown, and every metadata field is blank.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
	Audioplayer_1590365800_19e2c68f1d$18(Audioplayer_1590365740_58c4a8c8ce activity, AudioItem audioitem) {
		this$0 = activity;
		val$item = audioitem;
	}
}
