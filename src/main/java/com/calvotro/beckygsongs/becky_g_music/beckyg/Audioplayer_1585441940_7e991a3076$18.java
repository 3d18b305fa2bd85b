/*
 * Shows the same info as the listener above, but the artist, album and year are always empty. The
 * downloader is released before the fields are filled, and infoAvailable is set before dialog 2
 * opens.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

final class Audioplayer_1585441940_7e991a3076$18
  implements Runnable
{
  final Audioplayer_1585444085_ddf95e5dde outer;

  final AudioItem audioItem;

  Audioplayer_1585441940_7e991a3076$18(Audioplayer_1585444085_ddf95e5dde player, AudioItem item)
  {
    this.outer = player;
    this.audioItem = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1585444085_ddf95e5dde.removeTrackInfoDialog(this.outer);
    Audioplayer_1585444085_ddf95e5dde.releaseDownloader(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoLocation = this.audioItem.location;
    Audioplayer_1585444085_ddf95e5dde.formatTrackInfo(this.outer);
    this.outer.infoAvailable = true;
    this.outer.showDialog(2);
  }
}
