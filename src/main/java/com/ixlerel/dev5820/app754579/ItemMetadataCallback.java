/*
 * Fills the outer player's track-info fields for one item when its track info arrives, then opens
 * the track-info dialog. The progress dialog is removed and the pending task cleared first; title
 * and description come from the item, while artist, album and year come from the result, or are
 * blank when the result is null.
 */
package com.ixlerel.dev5820.app754579;

final class ItemMetadataCallback implements TrackInfoListener {
	final Audioplayer_1590365740_58c4a8c8ce outer;
	final AudioItem item;

	ItemMetadataCallback(Audioplayer_1590365740_58c4a8c8ce outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioItem result) {
		outer.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = ""; //$NON-NLS-1$
			outer.trackInfoAlbum = ""; //$NON-NLS-1$
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is blanked in both cases.
		outer.trackInfoShoutcast = ""; //$NON-NLS-1$
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// Set after the scroll reset and before the dialog is shown.
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(Audioplayer_1590365740_58c4a8c8ce.TRACK_INFO_DIALOG);
	}
}
