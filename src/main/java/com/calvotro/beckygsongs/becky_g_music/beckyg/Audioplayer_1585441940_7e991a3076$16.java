package com.calvotro.beckygsongs.becky_g_music.beckyg;

/**
 * Download callback for a single item. It keeps the URI of a refused or failed download on the
 * player and passes the final result back to it.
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
  public final void onDownloadError(String uri, int cause)
  {
    // Only causes -1 and -3 update the URI; other values are ignored.
    if (cause == -1)
    {
      this.outer.failedDownloadUri = uri;
    }
    else
    {
      if (cause == -3)
      {
        this.outer.failedDownloadUri = uri;
      }
    }
  }

  @Override
  public final void onDownloadFinished(DownloadResult result)
  {
    Audioplayer_1585444085_ddf95e5dde.lookUpTrackInfo(this.outer, this.audioItem, result);
  }
}
