/*
 * Drives SoundboardService under Robolectric by sending it command intents through onStartCommand
 * and idling the main looper after each one. This lets preparation, completion and focus callbacks
 * run before the assertions read the service's fields and shadows. Every track URL is first
 * registered with ShadowMediaPlayer along with a duration and a preparation delay, so the tests
 * can move time forward with idleFor to finish preparing or to play a track out. The tests also
 * check MediaPlayerStateMachine on its own and walk a playlist handed over through
 * AudioService.playlistExpanded.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.calvotro.beckygsongs.becky_g_music.beckyg.AudioService.AudioFocusState;
import com.calvotro.beckygsongs.becky_g_music.beckyg.AudioService.PlaybackState;
import com.calvotro.beckygsongs.becky_g_music.beckyg.MediaPlayerStateMachine.Operation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Package prefix: commands are PKG + "soundboard.action." + name, and their extras are PKG +
     * "extra." + key.
     */
    private static final String PKG = "com.calvotro.beckygsongs.becky_g_music.beckyg.";

    private SoundboardService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    /**
     * Returns a loopback URL and gives the shadow player its duration and preparation delay; e.g.
     * track("slow", 60000, 1000) stays preparing until 1000 ms of looper time have passed.
     */
    private static String track(String name, int durationMs, int preparationDelayMs) {
        String url = "http://127.0.0.1/" + name + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(durationMs, preparationDelayMs));
        return url;
    }

    private void send(String action, String url, String title, int index) {
        Intent intent = new Intent(PKG + "soundboard.action." + action);
        // Without a URL the command goes out with no extras, as PAUSE, PLAY, SKIP and the others
        // do here.
        if (url != null) {
            intent.putExtra(PKG + "extra.URL", url).putExtra(PKG + "extra.TITLE", title)
                    .putExtra(PKG + "extra.INDEX", index);
        }
        // Start id 1 each time; idling afterwards runs whatever the command posted to the main
        // looper.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private void send(String action) {
        send(action, null, null, 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String foregroundTitle() {
        // The title of the notification last used to put the service in the foreground.
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    private ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playsPausesResumesAndStopsAUrl() {
        String url = track("one", 60000, 0);
        NotificationManager notifications =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        send("URL", url, "One", 0);
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertTrue(service.player.isPlaying());
        // While playing, the service runs in the foreground under notification id 2, with
        // "(Playing)" added to the title.
        assertEquals("One (Playing)", foregroundTitle());
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(AudioFocusState.Focused, service.audioFocusState);

        send("PAUSE");
        assertEquals(PlaybackState.Paused, service.playbackState);
        assertFalse(service.player.isPlaying());
        // Pausing leaves the foreground and posts a plain notification under id 1 instead.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("One", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));

        send("PLAY");
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertTrue(service.player.isPlaying());
        assertEquals("One (Playing)", foregroundTitle());
        // Resuming removes that id 1 notification again.
        assertNull(shadowOf(notifications).getNotification(1));

        send("STOP");
        assertEquals(PlaybackState.Stopped, service.playbackState);
        // STOP releases the player object entirely, clears every notification and abandons the
        // same focus request it made.
        assertNull(service.player);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(AudioFocusState.NoFocus, service.audioFocusState);
        assertSame(service.audioFocusRequest, audioManager().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void stateMachineRefusesWhatItsStateForbids() throws Exception {
        MediaPlayerStateMachine machine = new MediaPlayerStateMachine();
        // A fresh machine allows setting a data source; once one is set, preparing is allowed but
        // seeking and a second source are not, and after release even a reset is refused.
        assertTrue(machine.canPerform(Operation.SET_DATA_SOURCE));
        assertFalse(machine.canPerform(Operation.START));
        machine.setDataSource(track("raw", 1000, 0));
        assertFalse(machine.canPerform(Operation.SET_DATA_SOURCE));
        assertFalse(machine.canPerform(Operation.SEEK_TO));
        assertTrue(machine.canPerform(Operation.PREPARE_ASYNC));
        machine.release();
        assertFalse(machine.canPerform(Operation.RESET));

        // A pause while preparing does nothing; playback starts once prepared.
        send("URL", track("slow", 60000, 1000), "Slow", 0);
        assertEquals(PlaybackState.Preparing, service.playbackState);
        // The player refuses PAUSE while preparing, so the command leaves the state unchanged.
        assertFalse(service.player.canPerform(Operation.PAUSE));
        send("PAUSE");
        assertEquals(PlaybackState.Preparing, service.playbackState);
        // Moving 1000 ms ahead ends the slow track's preparation delay, and playback begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(PlaybackState.Playing, service.playbackState);

        // A repeated PLAY while playing restarts the track from its start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // 5000 ms more of looper time moves the position to at least 5000.
        assertTrue(service.player.getCurrentPosition() >= 5000);
        MediaPlayerStateMachine player = service.player;
        send("PLAY");
        // The same player object is kept; only its position goes back to 0.
        assertSame(player, service.player);
        assertEquals(0, service.player.getCurrentPosition());
        assertEquals(PlaybackState.Playing, service.playbackState);

        // A track that plays to its end stops playback; an error ends the same way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertNull(service.player);
        send("URL", track("broken", 60000, 0), "Broken", 0);
        shadowOf(service.player).invokeErrorListener(1, 0);
        assertEquals(PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void skipAndRewindWalkTheExpandedPlaylist() {
        Playlist playlist = new Playlist("id", "Songs");
        for (String title : new String[] {"A", "B", "C"}) {
            playlist.tracks.add(new AudioItem(title, track(title, 60000, 0), "", "file"));
        }
        // Hands over the playlist as AudioService's expanded playlist before any command, so SKIP
        // and REWIND have tracks to walk.
        AudioService.playlistExpanded(playlist);

        // The URL is cached-C, but index 2 places playback on track C; from there SKIP wraps to
        // index 0 (A), and REWIND goes from 0 back to 2 (C) and then to 1 (B).
        send("URL", track("cached-C", 60000, 0), "C", 2);
        assertEquals("C (Playing)", foregroundTitle());
        send("SKIP");
        assertEquals("A (Playing)", foregroundTitle());
        // After a skip, the source is the playlist entry's location, not the URL the command
        // carried.
        assertEquals(DataSource.toDataSource(playlist.tracks.get(0).location),
                shadowOf(service.player).getDataSource());
        send("REWIND");
        assertEquals("C (Playing)", foregroundTitle());
        send("REWIND");
        assertEquals("B (Playing)", foregroundTitle());

        // PLAY after STOP plays the playlist's current track again.
        send("STOP");
        send("PLAY");
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertEquals("B (Playing)", foregroundTitle());
    }

    @Test
    public void noisyOutputAndFocusLossPause() {
        send("URL", track("one", 60000, 0), "One", 0);
        // Sent as an application broadcast rather than a command, yet it still pauses playback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(PlaybackState.Paused, service.playbackState);
        assertFalse(service.player.isPlaying());

        send("PLAY_IF_PAUSED");
        assertEquals(PlaybackState.Playing, service.playbackState);
        // The focus listener from the last focus request; calling it directly below stands for the
        // system changing focus.
        AudioManager.OnAudioFocusChangeListener listener = audioManager().getLastAudioFocusRequest().listener;
        // A transient loss pauses playback but keeps the focus.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, service.playbackState);
        assertEquals(AudioFocusState.Focused, service.audioFocusState);

        // A lasting loss gives the focus up, so resuming asks for it again.
        send("PLAY");
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackState.Paused, service.playbackState);
        assertEquals(AudioFocusState.NoFocus, service.audioFocusState);
        send("PLAY");
        // Resuming asks for focus again and returns the state to Focused.
        assertEquals(AudioFocusState.Focused, service.audioFocusState);
        assertTrue(service.player.isPlaying());

        // Binding returns a LocalBinder that hands back the service itself.
        LocalBinder<?> binder = (LocalBinder<?>) service.onBind(new Intent());
        assertSame(service, binder.getService());
    }
}
