/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every status change goes both
 * to a volatile field and to private shared preferences, so the static helpers can report progress
 * without a reference to the running service. The current playlist is held in a static field that
 * is set after a successful load or expansion, and EXPAND and SAVE act on it, so one of those must
 * have happened first. CANCEL is handled on the main thread in onStartCommand, which sets flags
 * that the worker checks after each step.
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

public class Audioplayer_1584885305_bf331de3c1_PlaylistManager extends IntentService {
	/**
	 * Only the action names are built from this prefix; the extra keys below are fixed strings
	 * with a prefix of their own.
	 */
	public static String getActionPrefix() {
		return "com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1584885305_bf331de3c1.PlaylistManager.";
	}

	static final String BCA_LOAD = getActionPrefix() + "action.LOAD";

	static final String BCA_SAVE = getActionPrefix() + "action.SAVE";

	static final String BCA_EXPAND = getActionPrefix() + "action.EXPAND";

	static final String BCA_CANCEL = getActionPrefix() + "action.CANCEL";

	static final String BCA_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	static final String BCA_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	static final String BCA_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	static final String BCA_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	static final String BCA_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static final String BCX_FILENAME = "com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.FILENAME";

	public static final String BCX_MAX_AGE_MILLISECS = "com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BCX_PLAYLIST_ID = "com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BCX_FILES_RES_ID = "com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.FILES_RES_ID";

	public static final String BCX_TITLES_RES_ID = "com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.TITLES_RES_ID";

	public static final String BCX_DESCRIPTIONS_RES_ID = "com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String BCX_TRACK_TYPES_RES_ID = "com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BCX_SAVE_AFTER_EXPANDING = "com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BCX_STATUS = "com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.STATUS";

	private static final String SHARED_PREFS_FILE = "com.calvotro.beckygsongs.becky_g_music.beckyg.Audioplayer_1584885305_bf331de3c1.PlaylistManager";

	private static final String SP_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so it affects every later intent
	 * this service instance handles.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Replaced on each load and save, so a cancel marks the operation currently in progress as
	 * CANCELLED.
	 */
	private volatile Playlist.PlaylistStorage playlistStore;

	private volatile Playlist.PlaylistExpander expander;

	/** 
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
	public Audioplayer_1584885305_bf331de3c1_PlaylistManager() {
		super(Audioplayer_1584885305_bf331de3c1_PlaylistManager.class
				.getSimpleName());
	}

	/**
	 * Assigned in onCreate; every broadcast goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process get the results.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist stays available after the service stops and later instances or other
	 * classes can reach it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(BCA_LOAD, null, context,
				Audioplayer_1584885305_bf331de3c1_PlaylistManager.class);
		intent.putExtra(BCX_FILENAME, filename);
		intent.putExtra(BCX_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, which keeps the last value written after the service
	 * stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; stored values are always enum names written
	 * by saveStatus, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = context.getSharedPreferences(
				SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(SP_STATUS)) {
			status = PlaylistStatus
					.valueOf(sharedPref.getString(SP_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The STATUS extra carries whatever setStatus last stored, so callers set the failure status
	 * first; filename and playlist id are added only when non-null, so receivers must allow for
	 * their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCA_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BCX_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(BCX_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(BCX_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCA_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BCX_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null when the read is cancelled, fails, is stale, or the file is missing or
	 * unreadable. Only the failed, stale, missing and unreadable cases change the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistStore = new Playlist.PlaylistStorage();

		Playlist playlist = null;
		if (playlistStore != null) {
			// FileNotFoundException has its own catch ahead of IOException because it is a
			// subclass, which lets a missing file be reported as NOT_FOUND rather than
			// ERROR_LOADING.
			try {
				// The time is taken before the load so that age is measured against the start of
				// the read.
				long time = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled read leaves the status unchanged
				if (!playlistStore.isCancelled()
						&& !playlistStore.isFailed()) {
					long age = time - playlistStore.timestamp;
					// Example: with maxAge 86,400,000 ms and a stored timestamp 90,000,000 ms
					// before now, age exceeds maxAge and the result is STALE; a timestamp later
					// than now gives a negative age, which is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// STALE
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService is told here, but the broadcast and setting the current
						// playlist are left to onHandleIntent.
						playlist = playlistStore.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				} else if (playlistStore.isFailed()) {
					// ERROR_LOADING
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// NOT_FOUND
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// ERROR_LOADING
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// Rejects bad input before any storage is created, and broadcasts the failure at once.
		if (playlist == null || filename == null || "".equals(filename)) {
			// ERROR_SAVING
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Assigned to the field so that a cancel or onDestroy can reach this save.
		playlistStore = new Playlist.PlaylistStorage(playlist);
		if (playlistStore == null) {
			return;
		}

		try {
			playlistStore.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			// ERROR_SAVING
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so once setStatus returns, readStatus on any thread sees the
	 * new value.
	 */
	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFS_FILE,
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Both copies are needed: the field feeds the broadcasts, and the preferences feed the static
	 * readers.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		saveStatus(SP_STATUS, st);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress (status SAVING) is left to finish, while a running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isLoading() || playlistStore.isSaving())) {
			// Tries to cut short the remaining IO operations
			playlistStore.mode = Playlist.PlaylistStorage.StorageMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** 
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (BCA_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so a bad request moves from
				// LOADING straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(BCX_FILENAME);
				// One day, 1 × 60 × 60 × 24 × 1000 = 86,400,000 ms, is used only when the intent
				// has no max-age extra; createLoadIntent always supplies 0.
				long maxAge = 1L * 60 * 60 * 24 * 1000;
				maxAge = intent.getLongExtra(BCX_MAX_AGE_MILLISECS, maxAge);

				if (filename != null && !"".equals(filename)) {
					// Loads the playlist specified by the filename argument
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so it takes priority even when loadPlaylist
					// already built a playlist, set FRESH and told AudioService; that playlist is
					// then not made current.
					if (cancelled
							|| (playlistStore != null && playlistStore
									.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Notifies listeners that loading the playlist failed
						Intent in = new Intent();
						in.setAction(BCA_PLAYLIST_NOT_LOADED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						in.putExtra(BCX_STATUS, status.name());
						in.putExtra(BCX_FILENAME, filename);
						broadcastManager.sendBroadcast(in);
					} else if (playlist != null) {
						// Notifies listeners that the playlist was loaded
						Intent in = new Intent();
						in.setAction(BCA_PLAYLIST_LOADED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so a receiver that calls getCurrentPlaylist gets the
						// new playlist.
						setCurrentPlaylist(playlist);
						in.putExtra(BCX_FILENAME, filename);
						in.putExtra(BCX_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(in);
					}
				} else {
					// ERROR_LOADING
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (BCA_EXPAND.equals(action)) {
				// EXPANDING is recorded before the current playlist is checked, so isExpanding
				// reports true during the whole attempt.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					// Expands the current playlist with the tracks from the resource arrays
					String playlistId = pl.id;
					Playlist playlist = null;

					final int filesResId = intent.getIntExtra(
							BCX_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							BCX_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							BCX_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(
							BCX_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(BCX_FILENAME);
					// A null filename passes this test; savePlaylist later turns it into
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename)
							&& intent.getBooleanExtra(
									BCX_SAVE_AFTER_EXPANDING, false);

					// An earlier cancel ends the request here, before any resource arrays are
					// read.
					if (cancelled) {
						// CANCELLED_EXPANDING
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and title, and
							// then takes its description, category, author and version.
							expander = new Playlist.PlaylistExpander(pl.id,
									pl.title);
							if (expander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String titles[] = res
										.getStringArray(titlesResId);
								final String descriptions[] = res
										.getStringArray(descriptionsResId);
								final String types[] = res
										.getStringArray(typesResId);

								expander.description = pl.description;
								expander.category = pl.category;
								expander.author = pl.author;
								expander.version = pl.version;

								playlist = expander
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}

					// A cancel that lands during addTracks or build shows up here and takes
					// priority over any result.
					if (expander != null && expander.isCancelled()) {
						// CANCELLED_EXPANDING
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						// ERROR_EXPANDING
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// The order is: status EXPANDED, AudioService told, playlist made current,
						// then the broadcast; a requested save runs last and moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playlist);
						// Notifies listeners that the playlist was expanded
						Intent in = new Intent();
						in.setAction(BCA_PLAYLIST_EXPANDED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						in.putExtra(BCX_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(in);

						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// ERROR_EXPANDING
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (BCA_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its input is valid, or replaces it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Saves the current playlist to the file given by the filename argument
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(BCX_FILENAME);

				savePlaylist(playlist, filename);

			} else if (BCA_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy with an earlier intent. The CANCEL intent is still passed to super and
	 * queued, and onHandleIntent then does nothing with it. stopSelf triggers onDestroy, which
	 * cancels any load or expansion still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (BCA_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.mode = Playlist.PlaylistStorage.StorageMode.CANCELLED;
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
