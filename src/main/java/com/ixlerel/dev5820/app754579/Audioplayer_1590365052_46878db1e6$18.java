package com.ixlerel.dev5820.app754579;

/**
 * Same fields as the null-metadata case of $17, but the pending item is cleared here before the
 * fields are set rather than after.
 */
final class Audioplayer_1590365052_46878db1e6$18 implements Runnable {
	final Audioplayer_1590365740_58c4a8c8ce outer;
	final AudioItem item;
	Audioplayer_1590365052_46878db1e6$18(Audioplayer_1590365740_58c4a8c8ce outer,
			final AudioItem pItem) {
		this.outer = outer;
		this.item = pItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audioplayer_1590365740_58c4a8c8ce.TRACK_INFO_DIALOG);
	}
}
