/*
 * Runs audio playback as a service that subclasses specialise with their intent actions,
 * notification ids, focus handling and callbacks. A play request resumes the paused player,
 * prepares a given URL, or prepares the current track of a shared static playlist that the
 * playlist managers replace; skip and rewind step through that playlist with wrap-around. playUrl
 * sets Preparing, play and pause switch between Playing and Paused, and stop sets Stopped, while
 * updateNotification reads that state to choose between a foreground notification and a plain
 * posted one. Completion of a track or a data source failure stops the whole service.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/**
 * Plays one track at a time through a MediaPlayerStateMachine, walks the playlist handed over by
 * the PlaylistManagers, holds audio focus while playing and shows one notification with the
 * player's controls.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum AudioFocusState { NoFocus, Focused }

    private static final String EXTRA_URL = "com.calvotro.beckygsongs.becky_g_music.beckyg.extra.URL";
    private static final String EXTRA_TITLE = "com.calvotro.beckygsongs.becky_g_music.beckyg.extra.TITLE";
    private static final String EXTRA_INDEX = "com.calvotro.beckygsongs.becky_g_music.beckyg.extra.INDEX";
    private static final String CHANNEL_ID = "audio_playback";

    /** The playlist skip and rewind walk; set from the PlaylistManagers' worker threads. */
    private static volatile Playlist playlist;

    /**
     * Decides what play does and which notification updateNotification builds; change it through
     * setPlaybackState.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocusState audioFocusState = AudioFocusState.NoFocus;
    /**
     * Null until the first playUrl and again after releasePlayer; pause checks for null before
     * using it.
     */
    MediaPlayerStateMachine player;
    AudioFocusHelper audioFocusHelper;

    private String songTitle;
    /** Position of the current track in the playlist. */
    private int trackIndex;

    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getSkipAction();
    public abstract String getRewindAction();

    /**
     * getForegroundId is used for the notification while playing, getNotificationId for the posted
     * one otherwise; stop clears both.
     */
    abstract int getNotificationId();
    abstract int getForegroundId();
    abstract AudioFocusRequest getAudioFocusRequest();
    abstract void requestAudioFocus();
    abstract void releaseAudioFocus();

    protected abstract void onProgress(String title, long position);
    protected abstract void onTitleChanged(String title);
    protected abstract void onPause();
    protected abstract void onResume();
    protected abstract void onStop();
    protected abstract void onSeekComplete();

    /**
     * Both replace the shared playlist; trackIndex is left as is and applies to the new list on
     * the next playTrack.
     */
    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        releaseAudioFocus();
        super.onDestroy();
    }

    /** Resumes when paused, else plays the intent's URL, else (when stopped) the playlist's current track. */
    void play(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // Focus is asked for again, since a lasting loss leaves the service with NoFocus. The
            // state becomes Playing before the notification is built, so the notification goes to
            // the foreground with the pause action.
            requestAudioFocus();
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            startPlayer();
            onResume();
        } else if (intent != null && intent.getStringExtra(EXTRA_URL) != null) {
            playFromUrl(intent);
        } else if (playbackState == PlaybackState.Stopped) {
            // With no URL, a Preparing or Playing service ignores the request.
            playTrack(trackIndex);
        }
    }

    /** Plays the intent's URL under its title; its index places it in the playlist. */
    void playFromUrl(Intent intent) {
        // Without an INDEX extra trackIndex stays put; later skip and rewind step from this index.
        trackIndex = intent.getIntExtra(EXTRA_INDEX, trackIndex);
        playUrl(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE));
    }

    /** Pauses when the player allows it; showNotification posts the paused notification. */
    void pause(boolean showNotification) {
        // Returns with nothing changed when there is no player or its state machine refuses PAUSE.
        if (player == null || !player.canPerform(MediaPlayerStateMachine.Operation.PAUSE)) {
            return;
        }
        player.pause();
        setPlaybackState(PlaybackState.Paused);
        if (showNotification) {
            updateNotification(getSongTitle());
        }
        onPause();
        onProgress(getSongTitle(), player.getCurrentPosition());
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Plays the next track of the playlist, the first after the last. */
    void skip() {
        // E.g. at index 4 of 5 tracks this asks for 5, which playTrack wraps to 0.
        playTrack(trackIndex + 1);
    }

    /** Plays the previous track of the playlist, the last before the first. */
    void rewind() {
        // E.g. at index 0 of 5 tracks this asks for -1, which floorMod turns into 4.
        playTrack(trackIndex - 1);
    }

    /**
     * Tears everything down: player, state, focus and both notifications, then onStop and
     * stopSelf. The completion listener runs this too, so playback does not move on to the next
     * track.
     */
    void stop() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        releaseAudioFocus();
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
        onStop();
        stopSelf();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    void startPlayer() {
        player.start();
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Shows the one notification with the given title: in the foreground while playing, posted
     * under getNotificationId() otherwise.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    void updateNotification(String title) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id does not add a second one, so this can run on
            // every update.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Playing gives an ongoing notification with a pause action; any other state gives a
        // dismissable one with a play action.
        boolean playing = playbackState == PlaybackState.Playing;
        builder.setContentTitle(title)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setOngoing(playing);
        if (playing) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), actionIntent(getPauseAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play), actionIntent(getPlayAction()));
        }
        builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.rewind), actionIntent(getRewindAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.skip), actionIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), actionIntent(getStopAction()));
        Notification notification = builder.build();
        // Only one copy is shown. While playing, the posted one is cancelled and the notification
        // moves to the foreground id; otherwise the foreground one is dropped and it is posted
        // under getNotificationId.
        if (playing) {
            notificationManager.cancel(getNotificationId());
            startForeground(getForegroundId(), notification);
        } else {
            stopForeground(true);
            notificationManager.notify(getNotificationId(), notification);
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @SuppressLint("InlinedApi")
    private PendingIntent actionIntent(String action) {
        // Every button can use request code 0 because their actions differ, which keeps the
        // PendingIntents apart; getClass() targets the running subclass.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /** Plays the playlist's track at index, wrapping round at either end. */
    private void playTrack(int index) {
        // Reads the volatile field once, so a playlist replaced meanwhile cannot change between
        // the checks and the lookup.
        Playlist current = playlist;
        if (current == null || current.tracks.isEmpty()) {
            return;
        }
        // floorMod keeps the result in 0..size-1 for negative indexes too.
        trackIndex = Math.floorMod(index, current.tracks.size());
        AudioItem item = current.tracks.get(trackIndex);
        playUrl(item.location, item.title);
    }

    /** Takes focus, then prepares the url; onPrepared starts it. */
    private void playUrl(String url, String title) {
        requestAudioFocus();
        if (player == null) {
            player = new MediaPlayerStateMachine();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stop();
                }
            });
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    AudioService.this.onSeekComplete();
                    onProgress(getSongTitle(), mediaPlayer.getCurrentPosition());
                }
            });
        } else {
            // reset brings the existing player back to its idle state, so a new data source can be
            // set.
            player.reset();
        }
        player.setAudioAttributes(getAudioAttributes());
        songTitle = title;
        onTitleChanged(title);
        try {
            player.setDataSource(url);
            // Preparing is set only once the data source is accepted; a failure stops the service
            // instead.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            stop();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so pause knows no player exists and the next playUrl makes a new one.
            player = null;
        }
    }
}
