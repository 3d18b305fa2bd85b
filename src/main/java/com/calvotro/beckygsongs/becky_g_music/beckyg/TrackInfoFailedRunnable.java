/*
 * Reports a failed track-info lookup by removing the player's dialog 3 and showing a long toast,
 * with the player as the toast's Context.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1585444085_ddf95e5dde player;

    TrackInfoFailedRunnable(Audioplayer_1585444085_ddf95e5dde p) {
        player = p;
    } // end ctor

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    } // end run()
}
