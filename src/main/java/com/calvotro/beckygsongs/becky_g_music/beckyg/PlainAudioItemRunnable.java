package com.calvotro.beckygsongs.becky_g_music.beckyg;

/**
 * Fallback that shows the info dialog with only title and location, for when no track info lookup
 * is done.
 */
final class PlainAudioItemRunnable implements Runnable {
    final Audioplayer_1585444085_ddf95e5dde player;
    final AudioItem item;

    PlainAudioItemRunnable(Audioplayer_1585444085_ddf95e5dde p, AudioItem i) {
        player = p;
        item = i;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1585444085_ddf95e5dde.access$5300(player);
        Audioplayer_1585444085_ddf95e5dde.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoLocation = item.location;
        Audioplayer_1585444085_ddf95e5dde.access$5100(player);
        player.infoAvailable = true;
        player.showDialog(2);
    }
}
