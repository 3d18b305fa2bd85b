package com.calvotro.beckygsongs.becky_g_music.beckyg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The app's start: launches the player screen, runs the services it starts and prints the titles
 * its grid shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTheTracks() throws Exception {
        // First start: no playlist file, so it is built from the track arrays and saved.
        AppRunner run = new AppRunner();
        run.start();
        List<String> titles = run.titles();
        for (String title : titles) {
            System.out.println(title);
        }
        List<String> expected = Arrays.asList("Track One", "Track Two", "Live Stream");
        assertEquals(expected, titles);
        // The first start ends with the playlist built from the arrays and saved.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1585444085_ddf95e5dde_PlaylistManager.readStatus(run.app));
        run.stop();

        // Second start: the saved file is loaded.
        Audioplayer_1585444085_ddf95e5dde_PlaylistManager.setCurrentPlaylist(null);
        run = new AppRunner();
        run.start();
        assertEquals(expected, run.titles());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1585444085_ddf95e5dde_PlaylistManager.readStatus(run.app));
        run.stop();
    }
}
