/*
 * Forwards stream metadata to the owner activity's showTrackInfo together with the audio item
 * given at construction, and keeps the message from status calls with certain codes.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590364532_543a231f6e$16 implements StreamMetadataTask.Listener {
    final Audioplayer_1590365740_58c4a8c8ce owner;

    Audioplayer_1590364532_543a231f6e$16(Audioplayer_1590365740_58c4a8c8ce activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadata(DownloadResult metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 keep the message in owner.lastBadHtml, replacing any earlier one;
        // any other code is dropped.
        if (code == -3 || code == -1)
        {
            owner.lastBadHtml = message;
            return;
        } else
        {
            return;
        }
    }

    final AudioItem item;
}
