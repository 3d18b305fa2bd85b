/*
 * Closes dialog 3 and shows a long toast telling the user that track info could not be retrieved.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.widget.Toast;

final class Audioplayer_1585441940_7e991a3076$19
  implements Runnable
{
  final Audioplayer_1585444085_ddf95e5dde outer;

  Audioplayer_1585441940_7e991a3076$19(Audioplayer_1585444085_ddf95e5dde player)
  {
    this.outer = player;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
