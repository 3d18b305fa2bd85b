/*
 * Runs playlist load, expand and save jobs as an IntentService, one intent at a time on a worker
 * thread, and reports each outcome through local broadcasts whose extras carry filename, playlist
 * id and status. Each status change is kept in a volatile field and also written to private
 * SharedPreferences, so the static helpers can read it from any Context. Loaded and expanded
 * playlists go into a static field that the expand and save actions read, so those actions depend
 * on an earlier successful load or expand in the same process. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through shared volatile fields.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585441940_7e991a3076_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread;
     * volatile so that a cancel sees the current storage or expander object.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand; the load and expand branches check it after their
     * long steps.
     */
    private volatile boolean cancelled;

    /**
     * Each action and broadcast name is built from this prefix, which getActionPrefix exposes to
     * callers.
     */
    private static final String ACTION_PREFIX =
            "com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585441940_7e991a3076.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /* Broadcast when a playlist has been loaded successfully */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX
            + "ERROR";

    private static final String EXTRA_PREFIX =
            "com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Static so it outlives a single service instance. It is set after a successful load or expand
     * and read by the expand and save actions, which end with ERROR_EXPANDING or ERROR_SAVING
     * while it is null.
     */
    private static Playlist loadedPlaylist;

    /**
     * In-memory copy of the last status, used for the EXTRA_STATUS extra; setStatus keeps it in
     * step with the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which the service runs before onHandleIntent, so the broadcast helpers
     * can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String PREFS_NAME
            = "com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585441940_7e991a3076.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Builds an explicit intent for this service. A max age of 0 turns off the staleness check in
     * loadPlaylist, unlike an intent that lacks the extra, which gets the one-day default.
     */
    static Intent createLoadIntent(Context appContext, String filename) {
        Intent toReturn = new Intent(ACTION_LOAD, null, appContext,
            Audioplayer_1585441940_7e991a3076_PlaylistManager.class);
        toReturn.putExtra(EXTRA_FILENAME, filename);
        toReturn.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return toReturn;
    }

    /**
     * Returns the built playlist, or null when the file is stale, missing or unreadable or the
     * load was cancelled, recording the reason in the status. The current time is taken before
     * loading, so the age is measured from the start of the load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist toReturn = null;

        storage = new Playlist.PlaylistStorage();

        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.isFailed()) {
                    long playlistAge = now - storage.timestamp;
                    // With a one-day limit of 86400000 ms, a playlist saved 90000000 ms before now
                    // is stale. A timestamp later than now gives a negative age and is also stale,
                    // and a limit of 0 or less skips this check.
                    if (maxAgeMilliseconds > 0) {
                        if (playlistAge < 0 || playlistAge > maxAgeMilliseconds) {
                            setStatus(PlaylistStatus.STALE);
                            return toReturn;
                        }
                    }
                    toReturn = storage.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The AudioService is told here, before onHandleIntent checks for
                    // cancellation.
                    AudioService.playlistLoaded(toReturn);
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return toReturn;
    }

    /**
     * Reads the persisted status, so it works from any Context even when no service instance is
     * running, and gives UNKNOWN if nothing was stored. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus toReturn = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            toReturn = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return toReturn;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    /**
     * Writes the playlist to filename and reports the result: SAVED plus a saved broadcast on
     * success, otherwise ERROR_SAVING plus an error broadcast carrying the filename. A null
     * playlist, a null filename or an empty filename takes the error path without touching
     * storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean isOk = false;

        if (playlist != null && filename != null && !("").equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field so that a cancel in onStartCommand can set its mode to
            // CANCELLED.
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                isOk = true;
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!isOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each status change goes through here, so the volatile field and the SharedPreferences copy
     * read by getStatus agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent extraBroadcast = new Intent();
        extraBroadcast.setAction(Audioplayer_1585441940_7e991a3076_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        extraBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        extraBroadcast.putExtra(Audioplayer_1585441940_7e991a3076_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(extraBroadcast);
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker moves to its next
     * step.
     */
    private void saveStatus(String key, PlaylistStatus stat) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, stat.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status name so receivers can tell which failure happened,
     * such as ERROR_LOADING versus CANCELLED_LOADING. The filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent extraBroadcast = new Intent();
        extraBroadcast.setAction(BROADCAST_ERROR);
        extraBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        extraBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            extraBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            extraBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(extraBroadcast);
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * These checks read the persisted status rather than the instance field, so callers outside
     * the service can use them; the answer reflects the last setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStat = getStatus(context);
        return (curStat == PlaylistStatus.LOADING || curStat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStat = getStatus(context);
        return (curStat == PlaylistStatus.SAVING || curStat == PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1585441940_7e991a3076_PlaylistManager() {
        super("Audioplayer_1585441940_7e991a3076_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running. Otherwise a storage still loading or saving is
        // marked CANCELLED, and a pending or running expander is cancelled, before the service
        // goes away.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isLoading() || storage.isSaving())) {
                storage.mode = Playlist.PlaylistStorage.StorageMode.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so a SAVE
     * queued after a LOAD sees whatever playlist that load stored.
     */
    @Override
    protected void onHandleIntent(Intent incomingIntent) {

        if (incomingIntent != null) {
            String action = incomingIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = incomingIntent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                long maxAge = incomingIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                // A missing or empty filename ends the load with ERROR_LOADING before any storage
                // is created.
                if (filename == null || ("").equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist toLoad = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading. A cancel during the load wins even if a
                // playlist was built, and the broadcast is an error with CANCELLED_LOADING instead
                // of PLAYLIST_LOADED.
                if (cancelled || (storage != null && storage.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (toLoad != null) {
                    if (toLoad != null) {
                        Intent extraBroadcast = new Intent();
                        extraBroadcast.setAction(
                          Audioplayer_1585441940_7e991a3076_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        extraBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast is sent, so a receiver
                        // that calls getLoadedPlaylist gets this one.
                        Audioplayer_1585441940_7e991a3076_PlaylistManager.setLoadedPlaylist(toLoad);
                        extraBroadcast.putExtra(
                          Audioplayer_1585441940_7e991a3076_PlaylistManager.EXTRA_FILENAME,
                          filename);
                        extraBroadcast.putExtra(
                          Audioplayer_1585441940_7e991a3076_PlaylistManager.EXTRA_PLAYLIST_ID,
                          toLoad.id);
                        broadcastManager.sendBroadcast(extraBroadcast);
                    }
                } else {
                    // EXTRA_STATUS tells receivers why the load gave no playlist: STALE, NOT_FOUND
                    // or ERROR_LOADING, as set in loadPlaylist.
                    Intent extraBroadcast = new Intent();
                    extraBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    extraBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    extraBroadcast.putExtra(EXTRA_STATUS, status.name());
                    extraBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(extraBroadcast);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist left by the last load or expand; without one
                // it fails at once.
                Playlist playlistToExpand = Audioplayer_1585441940_7e991a3076_PlaylistManager.getLoadedPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that error broadcasts after expansion still name the playlist that was
                // being expanded.
                String oldPlaylistId = playlistToExpand.id;
                // A missing resource id defaults to 0, which getStringArray rejects by throwing
                // Resources.NotFoundException.
                int filesResId = incomingIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = incomingIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = incomingIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = incomingIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = incomingIntent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the boolean extra and a filename that is not empty. A null filename
                // passes this test, so savePlaylist then ends with ERROR_SAVING.
                boolean saveAfterExpanding = !("").equals(filename) &&
                        incomingIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander keeps the old playlist's id and title and copies its
                        // description, category, author and artwork; only the tracks from the four
                        // arrays are added.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.title);
                        if (expander != null) {
                            String[] rawFiles = resources.getStringArray(filesResId);
                            String[] rawTitles = resources.getStringArray(titlesResId);
                            String[] rawDescriptions = resources.getStringArray(descriptionsResId);
                            String[] rawTrackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlistToExpand.description;
                            expander.category = playlistToExpand.category;
                            expander.author = playlistToExpand.author;
                            expander.artwork = playlistToExpand.artwork;
                            newPlaylist = expander.addTracks(rawFiles, rawTitles,
                                    rawDescriptions, rawTrackTypes).build();
                        }
                    }
                }
                // A cancel delivered while tracks were being added is reported as
                // CANCELLED_EXPANDING with the old id, and the built playlist is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                // On success the AudioService is told first, then the static playlist is replaced,
                // and the broadcast carries the new id.
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent extraBroadcast = new Intent();
                        extraBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        extraBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1585441940_7e991a3076_PlaylistManager.setLoadedPlaylist(newPlaylist);
                        extraBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(extraBroadcast);
                    }

                    // Saving runs after the expanded broadcast and overwrites EXPANDED with SAVED
                    // or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds; a null playlist ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = Audioplayer_1585441940_7e991a3076_PlaylistManager.getLoadedPlaylist();
                String filename = incomingIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // doing nothing, since we handle this in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so a cancel takes
     * effect while a load or expand is still running on the worker. A cancel marks the storage
     * CANCELLED, cancels the expander and stops the service. The intent still goes to super and
     * reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (storage != null) {
                    storage.mode = Playlist.PlaylistStorage.StorageMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
