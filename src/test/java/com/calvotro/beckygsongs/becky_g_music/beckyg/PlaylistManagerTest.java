/*
 * Exercises three playlist manager services under Robolectric by calling their onHandleIntent
 * directly and reading back three things: the local broadcasts each request sends, the static
 * playlist each manager keeps, and the status it stores. setUp registers one receiver for the
 * result broadcasts of all three managers and builds the ddf service. broadcasts() idles the main
 * looper, turns the collected intents into short strings and empties the list, so each assertion
 * sees only what the latest requests sent. Because the playlists are static, tearDown clears every
 * one of them and hands AudioService a null loaded playlist, so no test starts with another's
 * playlist.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key; the tests use it with all three managers, so the managers share
     * these keys.
     */
    private static final String X = "com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.";
    /**
     * Action prefix of the ddf manager: requests are DDF + "action." + name and results are DDF +
     * "broadcast." + name; with its last character dropped it is also the name of the manager's
     * preferences file.
     */
    private static final String DDF = Audioplayer_1585444085_ddf95e5dde_PlaylistManager.getActionPrefix();

    /**
     * Every intent the receiver got since broadcasts() last emptied it, in delivery order.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private Application app;
    private Audioplayer_1585444085_ddf95e5dde_PlaylistManager ddf;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if all of its categories appear there, so listing the
        // default category lets broadcasts that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Five result names under each of three prefixes give fifteen actions on one filter, so
        // one receiver hears all three managers.
        for (String prefix : new String[] {DDF,
                Audioplayer_1584885305_bf331de3c1_PlaylistManager.getActionPrefix(),
                Audioplayer_1585441940_7e991a3076_PlaylistManager.getActionPrefix()}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Built through Robolectric so onCreate has run; the tests then call onHandleIntent
        // themselves, so each request finishes on the test thread before the next line runs.
        ddf = Robolectric.buildService(Audioplayer_1585444085_ddf95e5dde_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The playlists are static and outlive a test, so they are cleared here; otherwise a later
        // test could start with a playlist it never set.
        Audioplayer_1585444085_ddf95e5dde_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1584885305_bf331de3c1_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1585441940_7e991a3076_PlaylistManager.setLoadedPlaylist(null);
        AudioService.playlistLoaded(null);
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist("pid", "Songs");
        playlist.folder = "music";
        playlist.tracks.add(new AudioItem("One", "http://127.0.0.1/1.mp3", "first", "file"));
        return playlist;
    }

    private static Intent ddfIntent(String action, String filename) {
        return new Intent(DDF + "action." + action).putExtra(X + "FILENAME", filename);
    }

    /** Writes a playlist file that cannot be read. */
    private void writeUnreadable(String filename) throws IOException {
        // Written with MODE_PRIVATE into the app's own files, where a load of the same name is
        // expected to find it.
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes());
        }
    }

    /** Names the track resource arrays an EXPAND reads. */
    private static Intent withTrackArrays(Intent intent) {
        return intent.putExtra(X + "FILES_RES_ID", R.array.track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    /** Playback got the expanded playlist: playing from stopped starts its first track. */
    private static void assertPlaybackStartsAt(String first) {
        // Registers a 1000 ms track with no preparation delay, so the shadow player can open this
        // source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundboardService playback = Robolectric.buildService(SoundboardService.class).create().get();
        // The null argument names no track, so the player's source shows which track the service
        // picked from the playlist it was handed.
        playback.play(null);
        assertEquals(DataSource.toDataSource(first), shadowOf(playback.player).getDataSource());
    }

    /** The broadcasts received since the last call, as "NAME" or "NAME STATUS". */
    private List<String> broadcasts() {
        // Local broadcasts are delivered on the main looper, so it must run before got is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : got) {
            String action = intent.getAction();
            String status = intent.getStringExtra(X + "STATUS");
            // Keeps the text after the action's last dot and appends the status extra if there is
            // one; e.g. an action ending in broadcast.PLAYLIST_NOT_LOADED with STATUS STALE gives
            // "PLAYLIST_NOT_LOADED STALE".
            names.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        got.clear();
        return names;
    }

    @Test
    public void loadReportsFreshStaleMissingAndUnreadableFiles() throws Exception {
        Audioplayer_1585444085_ddf95e5dde_PlaylistManager.setCurrentPlaylist(playlist());
        // Writes the playlist set above to list.json, which every load below reads.
        ddf.onHandleIntent(ddfIntent("SAVE", "list.json"));
        assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());
        // Cleared so that the playlist read back must come from the file.
        Audioplayer_1585444085_ddf95e5dde_PlaylistManager.setCurrentPlaylist(null);

        ddf.onHandleIntent(Audioplayer_1585444085_ddf95e5dde_PlaylistManager.createLoadIntent(app, "list.json"));
        // Idled by hand because broadcasts() would empty got before the loaded intent's playlist
        // id could be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pid", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        // readStatus takes only a context, so the status the load left is kept outside the service
        // object.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1585444085_ddf95e5dde_PlaylistManager.readStatus(app));
        Playlist loaded = Audioplayer_1585444085_ddf95e5dde_PlaylistManager.getCurrentPlaylist();
        assertEquals("music", loaded.folder);
        assertNull(loaded.artwork);
        AudioItem track = loaded.tracks.get(0);
        assertEquals(List.of("One", "http://127.0.0.1/1.mp3", "first", "file"),
                List.of(track.title, track.location, track.description, track.type));

        // Waits so that list.json is older than the 1 ms maximum age the next load allows, which
        // makes that load report STALE.
        Thread.sleep(5);
        ddf.onHandleIntent(ddfIntent("LOAD", "list.json").putExtra(X + "MAX_AGE_MILLISECS", 1L));
        ddf.onHandleIntent(ddfIntent("LOAD", "missing.json"));
        writeUnreadable("bad.json");
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
        ddf.onHandleIntent(ddfIntent("LOAD", "bad.json"));
        // The "{not json" content cannot be parsed, which gives ERROR_LOADING rather than
        // NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
    }

    @Test
    public void expandMakesOneTrackPerResourceEntryAndSaves() {
        Audioplayer_1585444085_ddf95e5dde_PlaylistManager.setCurrentPlaylist(playlist());
        // Expands the current playlist from the four resource arrays and, because
        // SAVE_AFTER_EXPANDING is set, then saves it to expanded.json, so two broadcasts follow in
        // that order.
        ddf.onHandleIntent(withTrackArrays(ddfIntent("EXPAND", "expanded.json"))
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        Playlist expanded = Audioplayer_1585444085_ddf95e5dde_PlaylistManager.getCurrentPlaylist();
        // Id, title and folder carry over from the playlist set above, while the tracks are
        // rebuilt from the arrays: three here, the third being the stream entry.
        assertEquals(List.of("pid", "Songs", "music"), List.of(expanded.id, expanded.title, expanded.folder));
        assertEquals(3, expanded.tracks.size());
        AudioItem stream = expanded.tracks.get(2);
        assertEquals(List.of("Live Stream", app.getResources().getStringArray(R.array.track_files)[2],
                "Placeholder stream", "stream"), List.of(stream.title, stream.location, stream.description, stream.type));
        // After the save, the stored status is SAVED rather than FRESH.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1585444085_ddf95e5dde_PlaylistManager.readStatus(app));

        // Playback picks up the expanded playlist, so a play from stopped starts its first track.
        assertPlaybackStartsAt(expanded.tracks.get(0).location);
    }

    @Test
    public void requestsWithoutInputOrAfterCancelReportErrors() {
        // An empty LOAD filename, an EXPAND with no filename and a SAVE with no current playlist
        // each fail with an ERROR broadcast whose status names the step.
        ddf.onHandleIntent(ddfIntent("LOAD", ""));
        ddf.onHandleIntent(ddfIntent("EXPAND", null));
        ddf.onHandleIntent(ddfIntent("SAVE", "none.json"));
        assertEquals(List.of("ERROR ERROR_LOADING", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), broadcasts());

        Audioplayer_1585444085_ddf95e5dde_PlaylistManager.setCurrentPlaylist(playlist());
        // CANCEL is sent through onStartCommand, and the LOAD and EXPAND handled after it report
        // cancellation instead of running.
        ddf.onStartCommand(ddfIntent("CANCEL", null), 0, 1);
        ddf.onHandleIntent(ddfIntent("LOAD", "none.json"));
        assertEquals(List.of("ERROR CANCELLED_LOADING"), broadcasts());
        // After the cancelled load, the stored status does not count as loading or expanding.
        assertFalse(Audioplayer_1585444085_ddf95e5dde_PlaylistManager.isLoadingOrExpanding(app));
        ddf.onHandleIntent(ddfIntent("EXPAND", null));
        assertEquals("ERROR CANCELLED_EXPANDING", broadcasts().get(0));

        // Writes the status preference directly, in the file named by DDF without its last
        // character, to show that both queries read it: EXPANDING counts as loading-or-expanding
        // and as saving-or-expanding alike.
        app.getSharedPreferences(DDF.substring(0, DDF.length() - 1), 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1585444085_ddf95e5dde_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1585444085_ddf95e5dde_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void bf331ManagerLoadsWhatItSavedAndExpandsIt() {
        // The bf331 manager takes its actions from its BCA_SAVE and BCA_EXPAND constants but uses
        // the same extra keys and broadcast names.
        Audioplayer_1584885305_bf331de3c1_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1584885305_bf331de3c1_PlaylistManager.class).create().get();
        Audioplayer_1584885305_bf331de3c1_PlaylistManager.setCurrentPlaylist(playlist());
        manager.onHandleIntent(new Intent(Audioplayer_1584885305_bf331de3c1_PlaylistManager.BCA_SAVE)
                .putExtra(X + "FILENAME", "b.json"));
        Audioplayer_1584885305_bf331de3c1_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Audioplayer_1584885305_bf331de3c1_PlaylistManager.createLoadIntent(app, "b.json"));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        assertEquals("One", Audioplayer_1584885305_bf331de3c1_PlaylistManager.getCurrentPlaylist().tracks.get(0).title);

        // Without SAVE_AFTER_EXPANDING, expanding sends only PLAYLIST_EXPANDED.
        manager.onHandleIntent(withTrackArrays(new Intent(Audioplayer_1584885305_bf331de3c1_PlaylistManager.BCA_EXPAND)));
        assertEquals(List.of("PLAYLIST_EXPANDED"), broadcasts());
        // Its expansion also reaches playback, which starts at the first entry of the track files
        // array.
        assertPlaybackStartsAt(app.getResources().getStringArray(R.array.track_files)[0]);
    }

    @Test
    public void manager7e991LoadsWhatItSavedAndReportsAnUnreadableFile() throws Exception {
        Audioplayer_1585441940_7e991a3076_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1585441940_7e991a3076_PlaylistManager.class).create().get();
        String prefix = Audioplayer_1585441940_7e991a3076_PlaylistManager.getActionPrefix();
        // The 7e991 manager holds its playlist through setLoadedPlaylist and getLoadedPlaylist,
        // but saves and loads it the same way.
        Audioplayer_1585441940_7e991a3076_PlaylistManager.setLoadedPlaylist(playlist());
        manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(X + "FILENAME", "s.json"));
        Audioplayer_1585441940_7e991a3076_PlaylistManager.setLoadedPlaylist(null);
        manager.onHandleIntent(Audioplayer_1585441940_7e991a3076_PlaylistManager.createLoadIntent(app, "s.json"));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        assertEquals("One", Audioplayer_1585441940_7e991a3076_PlaylistManager.getLoadedPlaylist().tracks.get(0).title);

        writeUnreadable("bad.json");
        // An unparsable file gives PLAYLIST_NOT_LOADED with ERROR_LOADING, as with the ddf
        // manager.
        manager.onHandleIntent(Audioplayer_1585441940_7e991a3076_PlaylistManager.createLoadIntent(app, "bad.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
    }
}
