/*
 * Listener bound to one AudioItem: stream metadata goes to the player's fetchTrackMetadata for
 * that item, and on error the returned HTML is stored in player.lastBadHtml only for codes -3 and
 * -1; other codes are ignored.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590366123_b78ff108ae$16 implements StreamMetadataTask.Listener
{
	final Audioplayer_1590366123_b78ff108ae player;
	final AudioItem item;
	
	Audioplayer_1590366123_b78ff108ae$16(final Audioplayer_1590366123_b78ff108ae player, final AudioItem item) {
		super();
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final DownloadResult metadata) {
		this.player.fetchTrackMetadata(this.item, metadata);
	}
	
	public final void onError(final String badHtml, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.player.lastBadHtml = badHtml;
		}
	}
}
