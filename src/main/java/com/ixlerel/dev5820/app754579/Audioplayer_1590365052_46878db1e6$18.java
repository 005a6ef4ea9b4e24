package com.ixlerel.dev5820.app754579;

/**
 * Same fields as the null-metadata case of $17, but access$5500 runs here before the fields are
 * set rather than after.
 */
final class Audioplayer_1590365052_46878db1e6$18 implements Runnable {
	final Audioplayer_1590365052_46878db1e6 outer;
	final AudioItem item;
	Audioplayer_1590365052_46878db1e6$18(Audioplayer_1590365052_46878db1e6 outer,
			final AudioItem pItem) {
		this.outer = outer;
		this.item = pItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1590365052_46878db1e6.access$5300(outer);
		Audioplayer_1590365052_46878db1e6.access$5500(outer);
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		Audioplayer_1590365052_46878db1e6.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
