/*
 * Receives the result of a stream metadata lookup for one AudioItem on behalf of the player held
 * in outer: metadata is shown for that item, and two error codes keep the error message on the
 * player.
 */
package com.ixlerel.dev5820.app754579;

final class Audioplayer_1590365966_e440b31a0e$16
implements StreamMetadataTask.Listener {

    final AudioItem item;
    final Audioplayer_1590365740_58c4a8c8ce outer;

    Audioplayer_1590365966_e440b31a0e$16(Audioplayer_1590365740_58c4a8c8ce audioPlayer, AudioItem item) {
        outer = audioPlayer;
        this.item = item;
    }

    public final void onError(String errorMessage, int errorCode) {

        // Only codes -3 and -1 record the message. Any other code leaves lastBadHtml
        // unchanged.
        switch (errorCode) {
            case -3: {
                outer.lastBadHtml = errorMessage;
                break;
            }
            case -1: {
                outer.lastBadHtml = errorMessage;
                break;
            }
        }
        return;
    }

    @Override
    public final void onMetadata(DownloadResult metadata) {
        outer.showTrackInfo(item, metadata);
    }
}
