/*
 * Receives a track-info lookup result for one audio item and copies it into the player's info
 * fields, using blanks when no info came back. It then closes dialog 3 and the track-info dialog,
 * formats the info, releases the downloader and shows dialog 2.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

final class Audioplayer_1585441940_7e991a3076$17
  implements TrackInfoListener
{
  final Audioplayer_1585444085_ddf95e5dde outer;

  final AudioItem audioItem;

  Audioplayer_1585441940_7e991a3076$17(Audioplayer_1585444085_ddf95e5dde player, AudioItem item)
  {
    this.outer = player;
    this.audioItem = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this.outer.removeDialog(3);
    Audioplayer_1585444085_ddf95e5dde.removeTrackInfoDialog(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    // A null result still shows the dialog, with only title and location filled in.
    if (trackinfo != null)
    {
      this.outer.infoArtist = trackinfo.artist;
      this.outer.infoAlbum = trackinfo.album;
      this.outer.infoYear = trackinfo.year;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoComment = "";
    this.outer.infoLocation = this.audioItem.location;
    Audioplayer_1585444085_ddf95e5dde.formatTrackInfo(this.outer);
    this.outer.infoAvailable = true;
    Audioplayer_1585444085_ddf95e5dde.releaseDownloader(this.outer);
    this.outer.showDialog(2);
  }
}
