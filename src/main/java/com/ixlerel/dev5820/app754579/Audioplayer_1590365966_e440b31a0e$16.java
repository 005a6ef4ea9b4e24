package com.ixlerel.dev5820.app754579;

/**
 * Forwards stream-info results for one item to the player.
 */
final class Audioplayer_1590365966_e440b31a0e$16
implements StreamInfoTask.DownloadListener {

    final AudioItem item;
    final Audioplayer_1590365966_e440b31a0e outer;

    Audioplayer_1590365966_e440b31a0e$16(Audioplayer_1590365966_e440b31a0e audioPlayer, AudioItem item) {
        outer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {

        // Only codes -3 and -1 record the message. Any other code leaves lastStreamError
        // unchanged.
        switch (errorCode) {
            case -3: {
                outer.lastStreamError = errorMessage;
                break;
            }
            case -1: {
                outer.lastStreamError = errorMessage;
                break;
            }
        }
        return;
    }

    @Override
    public final void onDownloaded(StreamMetadata metadata) {
        Audioplayer_1590365966_e440b31a0e.access$3300(outer, item, metadata);
    }
}
