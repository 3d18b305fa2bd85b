/*
 * Tests the player screen as AppRunner runs it, with a local HTTP server. On that server,
 * /song.mp3 returns four bytes and every other path returns 404 with no body. serve() repoints a
 * playlist track at the server. Clicks then start services, which runServices handles. Intents for
 * services that are not IntentServices pile up in run.started, where nextStarted takes the newest.
 * The last two tests build SlidingPanel and ColumnGridLayoutManager on their own, outside the
 * running app.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private static final String ACTION = "com.calvotro.beckygsongs.becky_g_music.beckyg.soundboard.action.";
    private static final String EXTRA = "com.calvotro.beckygsongs.becky_g_music.beckyg.extra.";

    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh runner.
     */
    private final AppRunner run = new AppRunner();
    private Audioplayer_1585444085_ddf95e5dde screen;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
            byte[] body = found ? new byte[] {1, 2, 3, 4} : new byte[0];
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of -1 means no body follows, which the 404 path relies on.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Tracks keep their playlist locations until a test calls serve().
        screen = run.start();
    }

    @After
    public void tearDown() {
        run.stop();
        server.stop(0);
    }

    private View item(int index) {
        return ((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(index);
    }

    private Button button(int index, int id) {
        return item(index).findViewById(id);
    }

    /** Points track index at the local server, then returns its location. */
    private String serve(int index, String path) {
        // The AudioItem in the current playlist is changed in place; the grid is not rebound.
        AudioItem track = Audioplayer_1585444085_ddf95e5dde_PlaylistManager.getCurrentPlaylist().tracks.get(index);
        track.location = base + path;
        return track.location;
    }

    private Intent nextStarted() throws Exception {
        run.runServices();
        // Runs whatever the click started, then removes and returns the newest recorded intent.
        return run.started.remove(run.started.size() - 1);
    }

    @Test
    public void tapPlaysAndPanelButtonsSendTheirActions() throws Exception {
        View panel = screen.findViewById(R.id.panel);
        assertEquals(View.GONE, panel.getVisibility());

        item(1).performClick();
        Intent play = nextStarted();
        assertEquals(ACTION + "URL", play.getAction());
        assertEquals(SoundboardService.class.getName(), play.getComponent().getClassName());
        assertEquals("https://example.com/music/track2.mp3", play.getStringExtra(EXTRA + "URL"));
        assertEquals("Track Two", play.getStringExtra(EXTRA + "TITLE"));
        assertEquals(1, play.getIntExtra(EXTRA + "INDEX", -1));
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Parallel arrays: the button at ids[i] must send the action ending in actions[i].
        int[] ids = {R.id.pause, R.id.play, R.id.skip, R.id.rewind, R.id.stop};
        String[] actions = {"PAUSE", "PLAY_IF_PAUSED", "SKIP", "REWIND", "STOP"};
        for (int i = 0; i < ids.length; i++) {
            screen.findViewById(ids[i]).performClick();
            Intent sent = nextStarted();
            assertEquals(ACTION + actions[i], sent.getAction());
            assertEquals(SoundboardService.class.getName(), sent.getComponent().getClassName());
        }
        // idleFor runs every main-looper task due within the next second; after that the panel
        // must be GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void downloadButtonFollowsTheStatus() throws Exception {
        String uri = serve(0, "/song.mp3");
        Button download = button(0, R.id.download);
        assertEquals("Download", download.getText().toString());

        download.performClick();
        // The label and the disabled state change on the click itself, before any service runs.
        assertEquals("Downloading", download.getText().toString());
        assertFalse(download.isEnabled());

        run.runServices();
        assertTrue(run.cache.get().hasFile(uri));
        assertEquals("Delete", download.getText().toString());
        assertTrue(download.isEnabled());

        // The button now reads Delete, so this click removes the cached file; the label returns to
        // Download.
        download.performClick();
        run.runServices();
        assertFalse(run.cache.get().hasFile(uri));
        assertEquals("Download", download.getText().toString());
    }

    @Test
    public void infoOnACachedFileShowsItsTags() throws Exception {
        String uri = serve(0, "/song.mp3");
        button(0, R.id.download).performClick();
        run.runServices();
        String path = run.cache.get().getFilePath(uri);
        // The shadow returns these tags for this exact path, which is the cache file TrackInfo
        // will read.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Becky G");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mala Santa");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        button(0, R.id.info).performClick();
        run.runServices();
        // Arguments are title, artist, album, year, an empty fifth value and the URI.
        assertEquals(screen.getString(R.string.track_info, "Track One", "Becky G", "Mala Santa", "2019", "", uri),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void infoOnAFailedDownloadGivesTheToast() throws Exception {
        String uri = serve(1, "/missing.mp3");
        button(1, R.id.info).performClick();
        // Dialog 3 shows while the info request waits on the download, before any service has run.
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());

        run.runServices();
        // The 404 download failure is recorded on the screen and ends in a toast, with dialog 3
        // removed.
        assertEquals(uri, screen.failedDownloadUri);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void infoOnAStreamShowsTitleAndLocationOnly() throws Exception {
        button(2, R.id.info).performClick();
        run.runServices();
        assertEquals(1, run.started.size()); // the cache's binding: nothing downloaded
        assertEquals(screen.getString(R.string.track_info, "Live Stream", "", "", "", "", "https://example.com/music/track3.mp3"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void collapsedPanelStaysHiddenThroughSaveAndRestore() {
        // Built with no attributes; show then hide leaves the panel collapsed before its state is
        // saved.
        SlidingPanel panel = new SlidingPanel(screen, Robolectric.buildAttributeSet().build());
        panel.show();
        panel.hide();
        Parcel parcel = Parcel.obtain();
        panel.onSaveInstanceState().writeToParcel(parcel, 0);
        // Rewinding is needed before the parcel can be read back by the CREATOR.
        parcel.setDataPosition(0);

        SlidingPanel restored = new SlidingPanel(screen, Robolectric.buildAttributeSet().build());
        restored.onRestoreInstanceState(SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void gridTakesTheColumnCountClosestToTheColumnWidth() {
        RecyclerView grid = new RecyclerView(screen);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(screen, 1);
        grid.setLayoutManager(layout);
        // With no layout yet the grid width is zero, and the span count stays at the given 1.
        layout.onAttachedToWindow(grid);
        assertEquals(1, layout.getSpanCount());

        // 480 px wide with 160 px columns (160dp at mdpi): 3 columns
        grid.layout(0, 0, 480, 100);
        layout.onAttachedToWindow(grid);
        assertEquals(3, layout.getSpanCount());

        // Re-attaching starts again from the given count, not from the widened one.
        layout.onAttachedToWindow(grid);
        assertEquals(3, layout.getSpanCount());
    }
}
