/*
 * Track-info callback that closes the progress dialog, copies the item's title and description and
 * the info's artist, album and year into the owner's track-info fields, then opens the track-info
 * dialog.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590366031_64f0f35cf3$17 implements TrackInfoListener {
    final Audioplayer_1590365740_58c4a8c8ce owner;
    final AudioItem                                                                         item;

    Audioplayer_1590366031_64f0f35cf3$17(Audioplayer_1590365740_58c4a8c8ce activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}
    
	@Override
	public final void onTrackInfo(AudioItem info)
	{
		this.owner.removeDialog(Audioplayer_1590365740_58c4a8c8ce.GETTING_TRACK_INFO_DIALOG);
		// Drops the owner's reference to the finished lookup task.
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null info leaves artist, album and year empty, the same as the fallback in $18.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoItem = null;
		this.owner.showDialog(Audioplayer_1590365740_58c4a8c8ce.TRACK_INFO_DIALOG);
	}
}
