package com.ixlerel.dev5820.app754579;

final class ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1590366074_0fa6c3de5d outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Audioplayer_1590366074_0fa6c3de5d outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1590366074_0fa6c3de5d.clearTrackInfo(outer);
		Audioplayer_1590366074_0fa6c3de5d.prepareTrackDialog(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = ""; //$NON-NLS-1$
		outer.trackAlbum = ""; //$NON-NLS-1$
		outer.trackDescription = "";
		outer.trackNotes = ""; //$NON-NLS-1$
		outer.trackLocation = item.location;
		Audioplayer_1590366074_0fa6c3de5d.updateTrackView(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
