package com.ixlerel.dev5820.app754579;

/**
 * Listener bound to one activity and item. Finished downloads are handed to handleDownloadResult.
 */
final class Audioplayer_1590366031_64f0f35cf3$16 implements Downloader.DownloadListener {
    final Audioplayer_1590366031_64f0f35cf3 this$0;
    final AudioItem                                                                         val$item;

    Audioplayer_1590366031_64f0f35cf3$16(Audioplayer_1590366031_64f0f35cf3 activity, AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}
    
	@Override
	public final void onDownloadFinished(DownloadResult dlr)
	{
		Audioplayer_1590366031_64f0f35cf3.handleDownloadResult(this.this$0, this.val$item, dlr);
	}
	
	@Override
	public final void onDownloadError(String path, int errorCode)
	{
		// Only codes -3 and -1 record the path in downloadError. Other error codes are ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.this$0.downloadError = path;
		}
	}
}
