/*
 * Forwards stream metadata for one item to the owning player, and stores the error message in
 * owner.lastBadHtml for error codes -3 and -1.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590366218_424db1d2d7$16 implements StreamMetadataTask.Listener {

    final Audioplayer_1590366218_424db1d2d7 owner;

    final AudioItem item;

    Audioplayer_1590366218_424db1d2d7$16(Audioplayer_1590366218_424db1d2d7 audioplayer, AudioItem item)
    {
        owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onMetadata(DownloadResult streammetadata)
    {
        owner.showTrackInfo(item, streammetadata);
    }

    public final void onDownloadError(String message, int errorCode)
    {
        // Any other code is dropped without touching the owner.
        if(errorCode == -3 || errorCode == -1)
        {
            owner.lastBadHtml = message;
            return;
        } else
        {
            return;
        }
    }
}
