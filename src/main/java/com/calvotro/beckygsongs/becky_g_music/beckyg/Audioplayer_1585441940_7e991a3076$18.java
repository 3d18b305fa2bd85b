package com.calvotro.beckygsongs.becky_g_music.beckyg;

/**
 * Fallback used when no track info is available. It fills the same fields as $17, leaving
 * everything except the title and path empty.
 */
final class Audioplayer_1585441940_7e991a3076$18
  implements Runnable
{
  final Audioplayer_1585441940_7e991a3076 outer;

  final AudioItem audioItem;

  Audioplayer_1585441940_7e991a3076$18(Audioplayer_1585441940_7e991a3076 player, AudioItem item)
  {
    this.outer = player;
    this.audioItem = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1585441940_7e991a3076.access$5300(this.outer);
    // This runs before the fields are set, which is the reverse of the order in $17.
    Audioplayer_1585441940_7e991a3076.access$5500(this.outer);
    this.outer.trackTitle = this.audioItem.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackLink = "";
    this.outer.trackComment = "";
    this.outer.trackPath = this.audioItem.path;
    Audioplayer_1585441940_7e991a3076.access$5100(this.outer);
    this.outer.trackDialogPending = true;
    this.outer.showDialog(2);
  }
}
