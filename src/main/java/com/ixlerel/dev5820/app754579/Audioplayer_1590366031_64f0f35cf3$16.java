package com.ixlerel.dev5820.app754579;

/**
 * Listener bound to one activity and item. Finished downloads are handed to showTrackInfo.
 */
final class Audioplayer_1590366031_64f0f35cf3$16 implements StreamMetadataTask.Listener {
    final Audioplayer_1590365740_58c4a8c8ce owner;
    final AudioItem                                                                         item;

    Audioplayer_1590366031_64f0f35cf3$16(Audioplayer_1590365740_58c4a8c8ce activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}
    
	@Override
	public final void onMetadata(DownloadResult dlr)
	{
		this.owner.showTrackInfo(this.item, dlr);
	}
	
	public final void onDownloadError(String path, int errorCode)
	{
		// Only codes -3 and -1 record the path in lastBadHtml. Other error codes are ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.owner.lastBadHtml = path;
		}
	}
}
