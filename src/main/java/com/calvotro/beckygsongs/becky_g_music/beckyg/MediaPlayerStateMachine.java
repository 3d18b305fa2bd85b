package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * A MediaPlayer that follows its own state along the framework's MediaPlayer state diagram, so
 * callers can ask whether an operation is allowed before making it.
 */
public class MediaPlayerStateMachine extends MediaPlayer {

    /** The states of the framework's MediaPlayer state diagram. */
    enum State {
        Idle, Initialized, Preparing, Prepared, Started, Paused, Stopped, PlaybackCompleted, Error, End
    }

    /** The player calls AudioService makes. */
    public enum Operation {
        SET_AUDIO_ATTRIBUTES, SET_DATA_SOURCE, PREPARE_ASYNC, START, PAUSE, SEEK_TO,
        GET_CURRENT_POSITION, RESET, RELEASE
    }

    /** The valid states of each operation, as the framework's MediaPlayer documentation lists them. */
    private static final Map<Operation, EnumSet<State>> VALID_STATES = new EnumMap<>(Operation.class);

    static {
        // Leaves out Preparing, Error and End.
        VALID_STATES.put(Operation.SET_AUDIO_ATTRIBUTES, EnumSet.of(State.Idle, State.Initialized,
                State.Stopped, State.Prepared, State.Started, State.Paused, State.PlaybackCompleted));
        // Idle only: a player must be reset before it takes a new source.
        VALID_STATES.put(Operation.SET_DATA_SOURCE, EnumSet.of(State.Idle));
        VALID_STATES.put(Operation.PREPARE_ASYNC, EnumSet.of(State.Initialized, State.Stopped));
        VALID_STATES.put(Operation.START, EnumSet.of(State.Prepared, State.Started, State.Paused,
                State.PlaybackCompleted));
        VALID_STATES.put(Operation.PAUSE, EnumSet.of(State.Started, State.Paused, State.PlaybackCompleted));
        VALID_STATES.put(Operation.SEEK_TO, EnumSet.of(State.Prepared, State.Started, State.Paused,
                State.PlaybackCompleted));
        // Leaves out Preparing, Error and End.
        VALID_STATES.put(Operation.GET_CURRENT_POSITION, EnumSet.of(State.Idle, State.Initialized,
                State.Prepared, State.Started, State.Paused, State.Stopped, State.PlaybackCompleted));
        // A preparation in progress may be abandoned by reset or release.
        VALID_STATES.put(Operation.RESET, EnumSet.complementOf(EnumSet.of(State.End)));
        VALID_STATES.put(Operation.RELEASE, EnumSet.allOf(State.class));
    }

    /**
     * Volatile because the listeners below write it on the player's callbacks while canPerform
     * reads it.
     */
    private volatile State state = State.Idle;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;

    public MediaPlayerStateMachine() {
        // The super setters take this class's own listeners. The overrides below only store the
        // caller's, which is called after state is updated.
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                state = State.Prepared;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mediaPlayer);
                }
            }
        });
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // An unhandled error also ends here; the player stays in the Error state then.
                if (state == State.Started) {
                    state = State.PlaybackCompleted;
                }
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mediaPlayer);
                }
            }
        });
        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                state = State.Error;
                // Not handled: the framework goes on to the completion listener.
                return false;
            }
        });
    }

    /** True when the player's current state allows the operation. */
    public boolean canPerform(Operation operation) {
        // Every Operation has an entry, so get never returns null. A new Operation needs one added
        // in the static block.
        return VALID_STATES.get(operation).contains(state);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        // The state changes only after super returns, so a call that throws leaves the tracked
        // state as it was.
        super.setDataSource(path);
        state = State.Initialized;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        state = State.Preparing;
    }

    @Override
    public void start() {
        super.start();
        state = State.Started;
    }

    @Override
    public void pause() {
        super.pause();
        state = State.Paused;
    }

    @Override
    public void reset() {
        super.reset();
        state = State.Idle;
    }

    @Override
    public void release() {
        super.release();
        state = State.End;
    }
}
