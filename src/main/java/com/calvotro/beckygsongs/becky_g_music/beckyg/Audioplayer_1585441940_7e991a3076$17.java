package com.calvotro.beckygsongs.becky_g_music.beckyg;

final class Audioplayer_1585441940_7e991a3076$17
  implements TrackInfoListener
{
  final Audioplayer_1585441940_7e991a3076 outer;

  final AudioItem audioItem;

  Audioplayer_1585441940_7e991a3076$17(Audioplayer_1585441940_7e991a3076 player, AudioItem item)
  {
    this.outer = player;
    this.audioItem = item;
  }

  @Override
  public final void trackInfoListener(TrackInfo trackinfo)
  {
    // Dialog 3 is dismissed before the track fields are filled in, and dialog 2 is shown only
    // after they are all set.
    this.outer.removeDialog(3);
    Audioplayer_1585441940_7e991a3076.access$5300(this.outer);
    this.outer.trackTitle = this.audioItem.title;
    if (trackinfo != null)
    {
      this.outer.trackArtist = trackinfo.artist;
      this.outer.trackAlbum = trackinfo.album;
      this.outer.trackLink = trackinfo.link;
    }
    else
    {
      // Missing track info gives empty strings rather than null, so the fields are always
      // non-null.
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackLink = "";
    }
    this.outer.trackComment = "";
    this.outer.trackPath = this.audioItem.path;
    Audioplayer_1585441940_7e991a3076.access$5100(this.outer);
    this.outer.trackDialogPending = true;
    Audioplayer_1585441940_7e991a3076.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
