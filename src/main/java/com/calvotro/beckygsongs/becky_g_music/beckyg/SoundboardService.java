/*
 * Plays soundboard sounds as an AudioService driven by intents whose action strings this class
 * supplies. onStartCommand maps each action to a playback call, and play restarts a sound that is
 * already playing from the beginning. Audio focus goes through audioFocusHelper, and
 * audioFocusState is updated only when a request or abandon succeeds. A receiver is registered in
 * onCreate and removed in onDestroy; it turns the audio-becoming-noisy broadcast into a pause
 * command passed through onStartCommand.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built on first use by getAudioFocusRequest and reused afterwards, so requesting and
     * abandoning focus pass the same object.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    /**
     * Each action string returned here is matched in onStartCommand to pick the playback call.
     */
    @Override
    public String getPlayAction() {
        return "com.calvotro.beckygsongs.becky_g_music.beckyg.soundboard.action.PLAY";
    }
    @Override
    public String getPauseAction() {
        return "com.calvotro.beckygsongs.becky_g_music.beckyg.soundboard.action.PAUSE";
    }
    @Override
    public String getStopAction() {
        return "com.calvotro.beckygsongs.becky_g_music.beckyg.soundboard.action.STOP";
    }
    @Override
    public String getSkipAction() {
        return "com.calvotro.beckygsongs.becky_g_music.beckyg.soundboard.action.SKIP";
    }
    @Override
    public String getRewindAction() {
        return "com.calvotro.beckygsongs.becky_g_music.beckyg.soundboard.action.REWIND";
    }
    @Override
    int getNotificationId() {
        return 1;
    }
    @Override
    int getForegroundId() {
        return 2;
    }

    @Override
    @SuppressLint("NewApi")
    void play(Intent intent) {
        // Restart from the beginning when a sound is already playing
        if (playbackState == PlaybackState.Playing && player != null
                && player.canPerform(MediaPlayerStateMachine.Operation.SEEK_TO)) {
            player.seekTo(0);
        }
        // The base play runs whether or not the rewind happened.
        super.play(intent);
    }

    /**
     * The progress, title, pause, resume, stop and seek callbacks from the base class do nothing
     * in this service.
     */
    @Override
    protected void onProgress(String title, long position) {
    }

    @Override
    protected void onTitleChanged(String title){
    }

    @Override
    protected void onPause() {
    }

    @Override
    protected void onResume() {
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void onSeekComplete() {
    }

    @Override
    @SuppressLint("NewApi")
    AudioFocusRequest getAudioFocusRequest() {
        if ( audioFocusRequest == null ) {
            // Asks for full AUDIOFOCUS_GAIN and accepts a delayed grant. audioFocusHelper receives
            // focus changes. setWillPauseWhenDucked tells the system not to lower the volume
            // automatically.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @SuppressLint("NewApi")
    @Override
    void requestAudioFocus() {
        // The state becomes Focused only if focus was not already held, a helper exists, and the
        // helper reports success; otherwise the state is left unchanged. API 26 and later pass the
        // cached request; older versions pass the music stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusState != AudioFocusState.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
            audioFocusState = AudioFocusState.Focused;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && audioFocusState != AudioFocusState.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)){
            audioFocusState = AudioFocusState.Focused;
        }
    }

    @SuppressLint("NewApi")
    @Override
    void releaseAudioFocus() {
        // Mirrors requestAudioFocus: NoFocus is set only after a successful abandon. On API 26 and
        // later the same cached request object is passed, so it matches the earlier request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusState == AudioFocusState.Focused && audioFocusHelper != null
                && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
            audioFocusState = AudioFocusState.NoFocus;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && audioFocusState == AudioFocusState.Focused && audioFocusHelper != null
                && audioFocusHelper.abandonFocus()) {
            audioFocusState = AudioFocusState.NoFocus;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<SoundboardService>(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context, the same context onDestroy unregisters from.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws when the receiver is not registered, as after a failed
            // registration in onCreate; the catch keeps that from propagating.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch(Exception e) {
        }

    }

    // Pauses playback when the audio output becomes noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Routed through onStartCommand, where this action matches getPauseAction and
                // leads to pause(true). The extra rides along set to true.
                Intent pause = new Intent(SoundboardService.this.getPauseAction(), null, context, AudioService.class);
                pause.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pause, 0, 0);
            }

        }
    };

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Sets the state to Playing and shows the title with the playing label in the notification
        // before the player starts.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();

        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getRewindAction().equals(action)) {
            rewind();
        } else if ("com.calvotro.beckygsongs.becky_g_music.beckyg.soundboard.action.URL".equals(action)) {
            playFromUrl(intent);
        } else if ("com.calvotro.beckygsongs.becky_g_music.beckyg.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
        } else if ("com.calvotro.beckygsongs.becky_g_music.beckyg.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
        }

        // Every path returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it. Actions that match no branch are ignored.
        return Service.START_NOT_STICKY;
    }
}
