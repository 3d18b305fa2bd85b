package com.calvotro.beckygsongs.becky_g_music.beckyg;

/**
 * Fills the player's track-info fields from a lookup result for one item, then formats them, marks
 * the info available, releases the downloader and shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1585444085_ddf95e5dde player;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1585444085_ddf95e5dde p, AudioItem i) {
        player = p;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        Audioplayer_1585444085_ddf95e5dde.removeTrackInfoDialog(player);
        player.infoTitle = item.title;
        // A null result still produces the dialog, with empty strings in place of artist, album
        // and year, so the player never gets null in those fields from this path.
        if (info != null) {
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoYear = info.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoLocation = item.location;
        Audioplayer_1585444085_ddf95e5dde.formatTrackInfo(player);
        player.infoAvailable = true;
        Audioplayer_1585444085_ddf95e5dde.releaseDownloader(player);
        player.showDialog(2);
    }
}
