/*
 * Fills the player's track-info fields for an item from only its title and location, blanking
 * artist, album, year and comment. It first removes dialog 3 and the track info dialog and
 * releases the downloader, then formats the fields, marks the info available and shows dialog 2.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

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
        Audioplayer_1585444085_ddf95e5dde.removeTrackInfoDialog(player);
        Audioplayer_1585444085_ddf95e5dde.releaseDownloader(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoLocation = item.location;
        Audioplayer_1585444085_ddf95e5dde.formatTrackInfo(player);
        player.infoAvailable = true;
        player.showDialog(2);
    }
}
