package com.ixlerel.dev5820.app754579;

final class ItemMetadataCallback implements MetadataCallback {
	final Audioplayer_1590366074_0fa6c3de5d outer;
	final AudioItem item;

	ItemMetadataCallback(Audioplayer_1590366074_0fa6c3de5d outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata result) {
		outer.removeDialog(3);
		Audioplayer_1590366074_0fa6c3de5d.clearTrackInfo(outer);
		outer.trackTitle = item.title;
		if (result != null) {
			outer.trackArtist = result.artist;
			outer.trackAlbum = result.album;
			outer.trackDescription = result.description;
		} else {
			outer.trackArtist = ""; //$NON-NLS-1$
			outer.trackAlbum = ""; //$NON-NLS-1$
			outer.trackDescription = "";
		}
		outer.trackNotes = ""; //$NON-NLS-1$
		outer.trackLocation = item.location;
		Audioplayer_1590366074_0fa6c3de5d.updateTrackView(outer);
		// Set after updateTrackView and before the dialog is prepared and shown.
		outer.trackInfoLoaded = true;
		Audioplayer_1590366074_0fa6c3de5d.prepareTrackDialog(outer);
		outer.showDialog(2);
	}
}
