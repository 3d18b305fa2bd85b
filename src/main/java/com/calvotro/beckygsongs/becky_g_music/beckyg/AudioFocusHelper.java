package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService, and pauses its playback when the focus
 * is lost.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    public AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Requests focus with a request object (API 26 and up); true when granted. */
    @SuppressLint("NewApi")
    public boolean requestFocus(AudioFocusRequest request) {
        // The NewApi warning is suppressed, so callers must use this only on API 26 and up.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Requests lasting focus for a stream type (before API 26); true when granted. */
    @SuppressWarnings("deprecation")
    public boolean requestFocus(int streamType) {
        // Registers this helper as the listener; abandonFocus() must pass the same object to
        // release it.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressLint("NewApi")
    public boolean abandonFocus(AudioFocusRequest request) {
        // True when the focus was abandoned.
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Regaining focus only records it; paused playback is not resumed.
                service.audioFocusState = AudioService.AudioFocusState.Focused;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A lasting loss takes the focus away for good: the next play must ask again.
                service.audioFocusState = AudioService.AudioFocusState.NoFocus;
                // Pausing posts the paused notification, so the user can resume from it.
                service.pauseIfPlaying();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // The request says it pauses rather than ducks.
                service.pauseIfPlaying();
                break;
            default:
                break;
        }
    }
}
