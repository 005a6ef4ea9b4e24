/*
 * Shows the track-info dialog for an item using only its title and description: the progress
 * dialog is removed, the pending task and item are cleared, and artist, album, year and Shoutcast
 * fields are blanked.
 */
package com.ixlerel.dev5820.app754579;

final class ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1590365740_58c4a8c8ce outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Audioplayer_1590365740_58c4a8c8ce outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = ""; //$NON-NLS-1$
		outer.trackInfoAlbum = ""; //$NON-NLS-1$
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = ""; //$NON-NLS-1$
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// The flag is set before showDialog, after every field the dialog reads has been filled.
		outer.showingTrackInfo = true;
		outer.showDialog(Audioplayer_1590365740_58c4a8c8ce.TRACK_INFO_DIALOG);
	}
}
