package com.calvotro.beckygsongs.becky_g_music.beckyg;

/**
 * Download callback for a single item. It stores progress messages on the player and passes the
 * final result back to it.
 */
final class Audioplayer_1585441940_7e991a3076$16
  implements Downloader.DownloadListener
{
  final Audioplayer_1585444085_ddf95e5dde outer;

  final AudioItem audioItem;

  Audioplayer_1585441940_7e991a3076$16(Audioplayer_1585444085_ddf95e5dde player, AudioItem item)
  {
    this.outer = player;
    this.audioItem = item;
  }

  @Override
  public final void onDownloadError(String msg, int flags)
  {
    // Only flags -1 and -3 update the message; other values are ignored.
    if (flags == -1)
    {
      this.outer.failedDownloadUri = msg;
    }
    else
    {
      if (flags == -3)
      {
        this.outer.failedDownloadUri = msg;
      }
    }
  }

  @Override
  public final void onDownloadFinished(DownloadResult result)
  {
    Audioplayer_1585444085_ddf95e5dde.access$3300(this.outer, this.audioItem, result);
  }
}
