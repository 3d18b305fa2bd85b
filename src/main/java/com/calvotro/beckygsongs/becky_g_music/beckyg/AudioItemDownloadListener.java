/*
 * Receives the outcome of a download for one AudioItem on behalf of the player: a finished result
 * goes to the player's track lookup, and an error with cause -3 or -1 stores the failed address on
 * the player.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

final class AudioItemDownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1585444085_ddf95e5dde player;
    final AudioItem item;

    AudioItemDownloadListener(Audioplayer_1585444085_ddf95e5dde p, AudioItem i) {
        player = p;
        item = i;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        Audioplayer_1585444085_ddf95e5dde.lookUpTrackInfo(player, item, result);
    }

    @Override
    public final void onDownloadError(String uri, int cause) {
        // only these two codes keep the address for later
        if (cause == -3
            || cause == -1) {
            player.failedDownloadUri = uri;
        }
    }
}
