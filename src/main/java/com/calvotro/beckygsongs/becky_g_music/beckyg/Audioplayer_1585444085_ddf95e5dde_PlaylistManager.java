/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, driven by the
 * LOAD, EXPAND and SAVE actions, while CANCEL is acted on at once in onStartCommand on the main
 * thread. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences under "STATUS", so other components can poll it through readStatus and the is...
 * helpers without a service instance. Outcomes leave as local broadcasts: loaded, not loaded,
 * expanded, saved or error. The loaded or expanded playlist lives in a static field, and EXPAND
 * and SAVE work on whatever it holds, so they need an earlier LOAD, EXPAND or setCurrentPlaylist.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585444085_ddf95e5dde_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it is replaced only by a successful LOAD or
     * EXPAND, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The fields below are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Storage and expander hold the job in progress so the main thread can switch it to cancelled
     * while the worker is still inside it.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared in this instance, so later LOAD or EXPAND intents
     * already queued in the same instance also end as cancelled.
     */
    private volatile boolean cancelled;


    public Audioplayer_1585444085_ddf95e5dde_PlaylistManager() {
        super("Audioplayer_1585444085_ddf95e5dde_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the preferences keep their last value until
        // the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }


    /**
     * Builds an explicit LOAD intent with a max age of 0, which turns off the age check in
     * loadPlaylist; without that extra, onHandleIntent falls back to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585444085_ddf95e5dde.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1585444085_ddf95e5dde_PlaylistManager.class);
        intent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Publishes the loader in storage before reading, so a CANCEL arriving mid-read reaches it.
     * Returns a playlist only when the status ends as FRESH, and then also hands it to
     * AudioService; every other path returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {

        Playlist playlist = null;
        Playlist.PlaylistStorage loader = new Playlist.PlaylistStorage();
        this.storage = loader;

        if (loader != null) {

            try {

                // Age is measured from just before the read. With a max age of 86400000 and a
                // timestamp 90000000 ms old, the age exceeds the limit and the result is STALE
                // with no parsing; a timestamp later than now gives a negative age and is also
                // STALE.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // If a CANCEL switched the loader's mode the playlist is not parsed and null is
                // returned without changing status; a failed read is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {

                    long age = now - loader.timestamp;

                    // Don't attempt to parse a playlist if it is too old
                    if (maxAgeInMilliseconds > 0L && (age < 0L || age > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                // Caught ahead of IOException because FileNotFoundException is a subclass of it
                // and would otherwise become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the value saveStatus last committed to the same preferences file, or UNKNOWN when none
     * was written. A stored string that is not a constant name makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585444085_ddf95e5dde.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;

    }


    /**
     * Shared prefix of the action and broadcast strings used below.
     */
    public static String getActionPrefix() {
        return "com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585444085_ddf95e5dde.PlaylistManager.";
    }


    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1585444085_ddf95e5dde_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; an IOException falls through to the same end. Only a completed save reaches SAVED
     * and the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // The save job replaces storage, and onDestroy leaves it running while the status is
            // SAVING.
            storage = new Playlist.PlaylistStorage(playlist);

            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Must run before broadcastError, which copies the status field into its intent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585444085_ddf95e5dde.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * commit writes synchronously, so the value is stored before the worker goes on to its next
     * step.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585444085_ddf95e5dde.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }


    /**
     * The STATUS extra carries the failure kind just set; the filename and id extras are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585444085_ddf95e5dde.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return Audioplayer_1585444085_ddf95e5dde_PlaylistManager.currentPlaylist;
    }


    /**
     * These helpers check the persisted status, so they show the last value any instance wrote
     * rather than this object's field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it has to exist before the first intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // An in-progress load is stopped, but storage is left alone while the status is SAVING so
        // a save is not cut short.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
            storage.mode = Playlist.PlaylistStorage.StorageMode.CANCELLED;
        }

        // The expander is cancelled whether it is already adding tracks or still waiting.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Called on the worker thread for one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String command = intent.getAction();

            // Load command
            if ("com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585444085_ddf95e5dde.PlaylistManager.action.LOAD".equals(command)) {

                // Persisted first so isLoadingOrExpanding is true for the whole load, including a
                // load that fails on the filename check.
                setStatus(PlaylistStatus.LOADING);

                // Filename
                String filename = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.FILENAME");

                // Maximum age of cached playlist in milliseconds
                long maxAgeInMilliseconds = intent.getLongExtra(
                        "com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename ends at ERROR_LOADING with an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Cancellation is checked after loading because CANCEL only flips flags; a
                    // loader flagged as cancelled means it was interrupted.
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A non-null result means FRESH; it becomes the current playlist and its id
                    // goes out in the broadcast.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585444085_ddf95e5dde.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.FILENAME", filename);
                            playlistLoadedIntent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // The STATUS extra says why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585444085_ddf95e5dde.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            // Expand command
            else if ("com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585444085_ddf95e5dde.PlaylistManager.action.EXPAND".equals(command)) {

                // Persisted first so isExpanding and the related helpers report true while the
                // tracks are added.
                setStatus(PlaylistStatus.EXPANDING);

                // Currently loaded playlist is the one to expand:
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so the cancel and error broadcasts below can name the playlist
                // even when expanding produces nothing.
                String playlistId = current.id;

                // Extract variables from intent
                int filesResId = intent.getIntExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off; a null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (
                        !"".equals(filename)
                                && intent.getBooleanExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Playlist playlist = null;

                // Expand "old" playlist
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    playlist = null;
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Published in the field before addTracks so CANCEL can reach it. The
                        // folder, base URL, subfolder and version are copied from the current
                        // playlist into the new one.
                        expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (expander != null) {
                            // The four resource arrays are passed to addTracks in files, titles,
                            // descriptions, track types order.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.baseFolder = current.folder;
                            expander.baseUrl = current.baseUrl;
                            expander.subfolder = current.subfolder;
                            expander.version = current.version;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build because cancelling only flips the expander's state and does
                // not stop the worker thread.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // Order here is EXPANDED, notify AudioService, replace the current playlist,
                    // broadcast it, then save if asked, which moves the status on to SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(playlist);

                    if (playlist != null) {
                        Intent intentPlaylistExpanded = new Intent();
                        intentPlaylistExpanded.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585444085_ddf95e5dde.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentPlaylistExpanded.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intentPlaylistExpanded);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            // Save command
            else if ("com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585444085_ddf95e5dde.PlaylistManager.action.SAVE".equals(command)) {
                // Saves whatever the static current playlist holds; a null one ends at
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.FILENAME"));
            }

            // Cancel command, handled in onStartCommand
            else if ("com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585444085_ddf95e5dde.PlaylistManager.action.CANCEL".equals(command)) {

            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is still busy with an earlier command. The CANCEL intent itself is still passed on to the
     * queue, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel
            if ("com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1585444085_ddf95e5dde.PlaylistManager.action.CANCEL".equals(action)) {
                // The worker only checks this flag and the job states between its steps, so a step
                // that has already begun runs to its end first.
                cancelled = true;
                if (storage != null) {
                    storage.mode = Playlist.PlaylistStorage.StorageMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels again any job still
                // loading, saving or expanding.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
