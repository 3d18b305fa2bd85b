/*
 * Runs an Android service that holds the active audio cache map, sends download, save and load
 * work to other services, and turns their local broadcasts into its own AudioCache broadcasts for
 * the rest of the app. Requests come in as start intents through onStartCommand or as direct calls
 * through the bound CacheService interface. Work goes to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, and their replies return to four inner receivers
 * registered in onCreate. Those receivers update the map, rebroadcast the result and lower a
 * foreground counter that requestDownload raised. Unsaved changes are found by comparing
 * lastChangeTime with lastSavedTime. A static table of maps keyed by cache file name lets any map
 * be found again by name through getCache.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only one map is active at a time. It is held in cache and named by currentKey. While currentKey
 * is empty no file name has been chosen, and the first switchTo adopts a key while keeping the
 * items gathered so far.
 */
public class AudioCacheService
    extends Service
    implements CacheService
{
    /**
     * Counts outstanding foreground holds. Each requestDownload raises it by one through
     * startForegroundNotification. Each finished, cancelled or failed pending download lowers it
     * through releaseForeground, and the notification goes away when it reaches zero.
     */
    private int                         foregroundCount;
    private NotificationCompat.Builder  notificationBuilder;
    private NotificationManager         notificationManager;
    /**
     * Static, so it outlives any one service instance. registerCache creates it lazily as a
     * ConcurrentHashMap, so it stays null until the first registration and every reader checks for
     * null.
     */
    private static Map<String,AudioCacheMap>      caches;
    /**
     * Name of the cache file the active map belongs to. It is also sent with each download as
     * AUDIO_CACHE_FILENAME, so replies can be matched against it later.
     */
    private String                      currentKey = "";
    /**
     * Holds a file name whose load was asked for while that same file was being saved. The saver
     * receiver starts this load once the save ends, whether by SAVED, CANCELLED or ERROR.
     */
    private String                      pendingLoadKey = "";
    /**
     * Wall-clock millis of the last status change or completed load, set by statusListener and the
     * loader receiver.
     */
    private long                        lastChangeTime;
    /**
     * Set only when the saver confirms SAVED for the name in savingFileName. Cancel and error
     * leave it alone, so the changes still count as unsaved.
     */
    private long                        lastSavedTime;
    /**
     * URIs whose download replies this service still waits for. It is null when empty and is set
     * back to null each time its last entry is removed.
     */
    private Set<String>                 pendingDownloads;

    /**
     * Set in onCreate. Every broadcast sent and every receiver registered in this class goes
     * through this in-process manager.
     */
    LocalBroadcastManager               localBroadcastManager;

    private AudioCacheSaverReceiver     saverReceiver;
    private AudioCacheLoaderReceiver    loaderReceiver;
    private FileDownloaderReceiver      fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver   updaterReceiver;

    /**
     * Name the saver is writing now, or empty. saveCache refuses a second save of the same name,
     * and saver replies naming any other file are ignored.
     */
    private String                      savingFileName;
    /**
     * Name the loader is reading now, or empty. loadFile skips a repeat request for this name
     * until a reply clears it.
     */
    private String                      loadingFileName;

    /**
     * Optional outside listener set through setStatusListener. It receives the same status changes
     * that are broadcast.
     */
    private CacheService.StatusListener listener;

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static final int DefaultCacheSize = 1024;

    /**
     * Given to every map this service creates or adopts. A successful deletion reported by a map
     * becomes a DELETED broadcast, and a failed one becomes an ERROR broadcast with a formatted
     * message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onFileDeleted(String uri, String path, boolean deleted)
        {
            if (deleted) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri,
                                getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starting active map. onCreate replaces it if it is null or the EMPTY map, and onDestroy sets
     * it to null, which is why the public methods check it for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(DefaultCacheSize,
                                                    deleteListener);

    /**
     * Installed as the active map's status listener. Each change stamps lastChangeTime, which
     * makes hasUnsavedChanges true. The change is then broadcast and forwarded to the outside
     * listener, if one is set.
     */
    private CacheService.StatusListener statusListener
                                            = new CacheService.StatusListener()
    {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Handles the saver's SAVED, CANCELLED and ERROR broadcasts. Each branch acts only for the
     * name in savingFileName, clears it, and then starts any load that was deferred because it
     * targeted the file being saved.
     */
    public
    class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILENAME");
                // A reply naming any other file is dropped, so a stale reply cannot mark the
                // current cache as saved.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Recording the save time makes hasUnsavedChanges false until the next status
                    // change stamps lastChangeTime.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    // This must be cleared before loadFile runs. loadFile defers again as long as
                    // its name equals savingFileName.
                    savingFileName = "";
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        loadFile(pendingLoadKey);
                        // loadFile already clears pendingLoadKey when it starts the load. This
                        // line matters when loadFile skipped the request because that file was
                        // already loading.
                        pendingLoadKey = "";
                    }
                }
            }
            else if ("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save is rebroadcast but leaves lastSavedTime alone, so the cache
                    // still counts as changed.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        loadFile(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
            else if ("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // This error broadcast has an empty FILE extra, so listeners cannot tell which
                    // file failed.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        loadFile(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's broadcasts. A MERGE_AND_DELETE extra marks a load started by
     * mergeAndDelete, which folds another file into the active map. Without that extra, the load
     * is an ordinary one for the current key.
     */
    public
    class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(
                            "com.calvotro.beckygsongs.becky_g_music.beckyg.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge loads are not matched against loadingFileName, because
                        // mergeAndDelete starts the loader without setting it.
                        boolean deleted =
                                    mergeCacheAndDelete(fileName);
                        // Only a merge that found a registered map counts as a change and is
                        // broadcast. Otherwise nothing is sent.
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // A load that finishes after switchTo has moved to another key is ignored,
                        // so it cannot replace the active map.
                        if (fileName.equals(currentKey)) {
                            // If no map is registered under this name, selectCache builds one and
                            // calls loadFile. That call is skipped because loadingFileName still
                            // holds this name, which is cleared only a few lines below.
                            selectCache(fileName, true);
                            if (fileName.equals(pendingLoadKey)) {
                                pendingLoadKey = "";
                            }
                            // Stamping the change time marks the merged result as unsaved, so the
                            // next saveIfChanged writes it back under this name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILENAME");
                // Unlike LOADED, the CANCELLED reply and the errors for ordinary loads are matched
                // against loadingFileName.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILENAME");
                // A file missing during a merge is recorded in preferences, and mergeAndDelete
                // then never asks for that name again.
                if (intent.getBooleanExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILENAME");
                // Errors during a merge load end here with no broadcast and no state change.
                if (!intent.getBooleanExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.MERGE_AND_DELETE", false))
                {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. A reply is used when its AUDIO_CACHE_FILENAME names the
     * current cache file or when the active map already holds its URI. A DOWNLOADED reply for
     * another cache file is also passed to AudioCacheUpdater, so that file's stored map records
     * it.
     */
    public
    class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.AUDIO_CACHE_FILENAME");
            // This is false once switchTo has moved on since the download began, because the extra
            // carries the key that was current when the download was requested.
            boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentKey);
            if ("com.calvotro.beckygsongs.becky_g_music.beckyg.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri)))
                {
                    String path = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // A set keeps one copy of each URI, so adding a URI that requestDownload
                    // already added does no harm.
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.calvotro.beckygsongs.becky_g_music.beckyg.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri)))
                {
                    String path = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.TO_PATH");
                    // The flag and status go into the active map even when isCurrent is false, as
                    // long as that map already holds the URI.
                    cache.setDownloaded(uri, true);
                    cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                    // Downloads for another cache file are played by the updater's SAVED handler.
                    if (isCurrent && intent.getBooleanExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent
                            = intent.getParcelableExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // This must be computed before the URI leaves the set. Afterwards isPending
                    // would be false, and the foreground count would never drop.
                    boolean doNotification = isCurrent || isPending(uri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(uri, path);
                    if (doNotification) {
                        // Balances the increment made in requestDownload. At zero, the cache is
                        // saved if it changed and the notification is removed.
                        releaseForeground();
                    }
                }
                // This runs even when the block above was skipped, so a reply for an older cache
                // file still reaches the updater.
                if (!isCurrent) {
                    // Downloads for another cache file are recorded by the updater service.
                    String path = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.TO_PATH");
                    if (audioCacheFileName != null &&
                                                !audioCacheFileName.isEmpty() &&
                                                uri != null &&
                                                !uri.isEmpty() &&
                                                path != null &&
                                                !path.isEmpty())
                    {
                        // Explicit intent to AudioCacheUpdater.
                        // ContextCompat.startForegroundService uses startForegroundService on
                        // Android O and later, and startService before that.
                        Intent updaterIntent = new Intent("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first. The three puts after them then add or override
                            // AUDIO_CACHE_FILENAME, KEY and PATH.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updaterIntent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.KEY", uri);
                        updaterIntent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.calvotro.beckygsongs.becky_g_music.beckyg.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri)))
                {
                    // Bytes received so far and the total, each 0 when the extra is missing.
                    long loaded = intent.getLongExtra(
                                            "com.calvotro.beckygsongs.becky_g_music.beckyg.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra(
                                                "com.calvotro.beckygsongs.becky_g_music.beckyg.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.TO_PATH");
                    // The notification shows only the file name. The path is cut after the last
                    // slash, or after the last backslash when there is no slash. For example,
                    // /x/cache/a/song.mp3 becomes song.mp3, and a missing path becomes empty text.
                    if (path == null) {
                        path = "";
                    }
                    else {
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            path = path.substring(index+1);
                        }
                    }
                    // The shared builder is changed in place, so later builds keep this text and
                    // progress until something sets them again. setProgress takes ints, so the
                    // long byte counts are narrowed.
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(path)
                                    .setProgress((int) total, (int) loaded, false)
                                    .build();

                    // Uses the same id as the foreground notification, so each update replaces
                    // what the foreground notification shows.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.calvotro.beckygsongs.becky_g_music.beckyg.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri)))
                {
                    // Cancel and error lower the foreground count only for downloads this service
                    // is waiting on, matching the single increment each one got in
                    // requestDownload.
                    cache.setStatus(uri, CacheItem.Status.CANCELLED);
                    boolean doNotification = isCurrent || isPending(uri);
                    if (doNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        releaseForeground();
                    }
                }
            }
            else if ("com.calvotro.beckygsongs.becky_g_music.beckyg.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri)))
                {
                    cache.setStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage =
                                intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader travels in the FILE extra of the
                    // AudioCache ERROR broadcast. Otherwise an error with an empty FILE extra is
                    // sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    boolean doNotification = isCurrent || isPending(uri);
                    if (doNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies about a download recorded into a cache file that was not
     * current. SAVED starts any requested playback and broadcasts DOWNLOADED. All three actions
     * release the foreground share of a URI that is still pending.
     */
    public
    class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.AUTOPLAY", false);
                    // Playback happens only through the PendingIntent the requester supplied. A
                    // cancelled PendingIntent is silently ignored.
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A URI is still pending here when its DOWNLOADED reply skipped the downloader
                    // receiver's first block because the active map did not hold it. Checking
                    // isPending means each download releases its share once.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        releaseForeground();
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.KEY");
                // Without the isPending check, a URI already removed on DOWNLOADED would release
                // the foreground count a second time.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    releaseForeground();
                }
            }
            if ("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    releaseForeground();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The binder wraps this service, so in-process clients can call the CacheService methods
        // directly.
        return new LocalBinder<>(this);
    }

    private void startForegroundNotification(Notification notification)
    {
        // Each call must be matched by one releaseForeground. Repeated startForeground calls with
        // the same id only replace the notification shown.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void releaseForeground()
    {
        foregroundCount--;
        // Clamping at zero keeps extra releases from leaving a negative count. When the last hold
        // ends, unsaved changes are handed to the saver before the notification is removed.
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public void onCreate()
    {
        // The broadcast manager, notification channel and active map are set up before the
        // receivers, because the receivers use all three.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The id audio_cache must match the channel id given
        // to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, with no badge, lights or vibration, and hidden on the lock screen,
            // so download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY instance is replaced by a fresh map, so this service never writes status into
        // that static instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap (DefaultCacheSize, deleteListener);
        }
        // The listener is attached here because the cache field initializer runs before
        // statusListener is assigned, and would otherwise see null.
        cache.statusListener = statusListener;

        // Each receiver is created and registered at most once per instance, and onDestroy
        // unregisters it and nulls the field. Every filter adds CATEGORY_DEFAULT, the category
        // that the broadcasts built in this class also add.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotro.beckygsongs.becky_g_music.beckyg.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calvotro.beckygsongs.becky_g_music.beckyg.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.calvotro.beckygsongs.becky_g_music.beckyg.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.calvotro.beckygsongs.becky_g_music.beckyg.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calvotro.beckygsongs.becky_g_music.beckyg.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registration starts with no save in progress, so the first saver reply cannot
                // match.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Registration starts with no load in progress.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no reply touches the map during teardown.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A last saveIfChanged registers the map under currentKey and starts the saver before the
        // reference is dropped.
        saveIfChanged();
        if (cache != null) {
            // Detaching the listeners stops a map still held in the static table from calling back
            // into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // Nothing is freed here; the map stays in memory.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the intent action. START and SET_ITEM do nothing, and an unknown action
        // falls through to the return.
        String action = intent.getAction();
        if (action.equals("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.action.START")) {
        }

        else if (action.equals("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILENAME");
            // A missing file name falls back to currentKey. If both are empty, saveCache ignores
            // the request.
            if ((fileName == null || fileName.length() == 0) &&
                       (currentKey != null && currentKey.length() > 0)) {
                fileName = currentKey;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change came after the last
            // confirmed save. Without it, the save always runs.
            if (!intent.getBooleanExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.ONLY_IF_CHANGED", false) ||
                                                        hasUnsavedChanges()) {
                saveCurrentCache(fileName);
            }
        }

        else if (action.equals("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                        (currentKey != null && currentKey.length() > 0)) {
                fileName = currentKey;
            }
            // loadFile then defers, skips or starts the loader according to its own rules.
            loadFile(fileName);
        }

        else if (action.equals("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.action.SET_ITEM")) {
        }

        else if (action.equals("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.AUTOPLAY", false);
            PendingIntent playIntent =
                        intent.getParcelableExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.AUTOPLAY_INTENT");
            // playIntent may be null, and then no AUTOPLAY_INTENT extra is sent to the downloader.
            requestDownload(uri, overwrite, autoPlay, playIntent);
        }

        else if (action.equals("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FROM_URI");
            // The URI is used as the item key in the active map.
            deleteCachedFile(uri);
        }

        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    static int defaultCacheSize()
    {
        return AudioCacheService.DefaultCacheSize;
    }

    public static void registerCache(String key, AudioCacheMap cache)
    {
        // A null or empty key is ignored, and a null map removes the key's entry.
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(key, cache);
                }
                else {
                    caches.remove(key);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String key)
    {
        AudioCacheMap result = null;
        // Returns null for a null or empty key, before any registration, or when the key has no
        // map.
        if (key != null && key.length() > 0 && caches != null) {
            result = caches.get(key);
        }
        return result;
    }

    private static void markNotFound(Context context, String key)
    {
        // Records under notfound_ plus the key, in the private AudioCacheService preferences, that
        // a merge found no file. mergeAndDelete reads the same entry. apply writes in the
        // background.
        if (key != null && key.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + key,
                                    true);
                    prefsEditor.apply();
                }
            }
        }
    }

    private void saveCache(String fileName, AudioCacheMap cache)
    {
        // A save for a name already being saved is dropped, not queued.
        if (fileName != null && fileName.length() > 0 && cache != null &&
                                        !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, because the
            // intent carries only the name and not the map.
            registerCache(fileName, cache);
            intent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Started the foreground-capable way, like the updater. The loader and downloader use
            // plain startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A load for the file already being loaded is ignored. A null or empty name does nothing. A
     * load of the file being saved waits in pendingLoadKey until the save ends.
     */
    void loadFile(String fileName)
    {
        if (fileName == null) {
        }
        else if (fileName.equals(savingFileName)) {
            pendingLoadKey = fileName;
        }
        else if (fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILENAME", fileName);
            // Set before the start, so a second request for the same name that arrives before the
            // loader replies is skipped.
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadKey)) {
                pendingLoadKey = "";
            }
        }
    }

    /**
     * If the key has no registered map, a new map is made (holding the current items when merge is
     * true), registered and selected at once, and its file is loaded in the background. LOADED then
     * merges this interim map into the loaded one. If a map is registered, it takes over this
     * service's listeners, and it absorbs the current map only when merge is true.
     */
    private void selectCache(String key, boolean merge)
    {
        // The deleteListener is passed to the new map's constructor, and the status listener is
        // attached just below, so the new map reports the same way as the one it replaces.
        AudioCacheMap newCache = getCache(key);
        if (newCache == null) {
            AudioCacheMap gathered = cache;
            cache = new AudioCacheMap(DefaultCacheSize, deleteListener);
            if (merge && gathered != null) {
                cache.mergeFrom(gathered);
            }
            cache.statusListener = statusListener;
            registerCache(key, cache);
            // The interim map is registered first, so the name already has a map while the loader
            // runs.
            loadFile(key);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // The identity check keeps the active map from merging into itself when this key's map
            // is already active.
            if (merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // currentKey changes last, after the map is in place. The loader and downloader receivers
        // compare replies against it.
        currentKey = key;
    }

    private void saveIfChanged()
    {
        // Saves under currentKey. While currentKey is still empty, saveCache ignores the request
        // and the changes stay unsaved.
        if (hasUnsavedChanges()) {
            // lastSavedTime is updated only by the saver's SAVED broadcast.
            saveCache(currentKey, cache);
        }
    }

    private void saveCurrentCache(String fileName)
    {
        saveCache(fileName, cache);
    }

    /**
     * Folds the active map into the map registered under fileName and makes that the active map
     * under currentKey. It then deletes the merged file in the background, marks it not found and
     * drops its table entry. Returns true only when a map was registered under fileName, and the
     * current key itself is never merged.
     */
    private boolean mergeCacheAndDelete(String fileName)
    {
        boolean deleted = false;
        if (fileName != null && fileName.length() > 0 &&
                                !fileName.equals(currentKey)) {
            AudioCacheMap newCache = AudioCacheService.getCache(fileName);
            if (newCache != null) {
                if (newCache != null) {
                    newCache.deleteListener = deleteListener;
                    newCache.statusListener = statusListener;
                    if (newCache != cache && cache != null) {
                        newCache.mergeFrom(cache);
                    }
                    cache = newCache;
                    // The merged map is re-registered under currentKey, so later saves and lookups
                    // by the current name reach it.
                    AudioCacheService.registerCache(currentKey, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            // The result of deleting the merged file is ignored.
                        }
                    }).execute(path);
                }
                // Marked even when the file was already gone, so mergeAndDelete will not request
                // this name again.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0) {
                    if (AudioCacheService.caches != null) {
                        AudioCacheService.caches.remove(fileName);
                    }
                }
                deleted = true;
            }
        }
        return deleted;
    }

    private boolean hasUnsavedChanges()
    {
        // Both values are wall-clock millis. A change and a save in the same millisecond count as
        // saved, and so does the starting state where both are zero.
        return lastChangeTime > lastSavedTime;
    }

    private
    NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused. Callers set content text and progress on the shared builder, so
        // each build keeps whatever was last set. For example, a new foreground notification from
        // requestDownload clears the text but keeps the last progress bar.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                                                getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    void broadcastSaved(String fileName)
    {
        // Each broadcast helper builds an intent with an AudioCache action and CATEGORY_DEFAULT
        // and sends it through the local manager. Only the extras differ between them.
        Intent action = new Intent();
        action.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.broadcast.SAVED");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(action);
    }

    void broadcastLoaded(String fileName)
    {
        Intent action = new Intent();
        action.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.broadcast.LOADED");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(action);
    }

    void broadcastCancelled(String fileName)
    {
        Intent action = new Intent();
        action.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.broadcast.CANCELLED");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(action);
    }

    void broadcastError()
    {
        Intent action = new Intent();
        action.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.broadcast.ERROR");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty, so listeners get neither a file name nor a message for this
        // kind of error.
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILE", "");
        localBroadcastManager.sendBroadcast(action);
    }

    void broadcastErrorMessage(String fileName, String errorMessage)
    {
        // Uses the same ERROR action as broadcastError, but adds ERROR_MESSAGE and puts the URI or
        // file name in FILE.
        Intent action = new Intent();
        action.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.broadcast.ERROR");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.ERROR_MESSAGE", errorMessage);
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(action);
    }

    private void broadcastAlreadyInCache(String uri, String path)
    {
        // Sent when a request finds the file both flagged as downloaded and present on disk, with
        // its path in TO_PATH.
        Intent action = new Intent();
        action.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.broadcast.ALREADY_IN_CACHE");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FROM_URI", uri);
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(action);
    }

    void broadcastDownloading(String uri, String path)
    {
        Intent action = new Intent();
        action.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.broadcast.DOWNLOADING");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FROM_URI", uri);
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(action);
    }

    void broadcastDownloaded(String uri, String path)
    {
        Intent action = new Intent();
        action.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.broadcast.DOWNLOADED");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FROM_URI", uri);
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(action);
    }

    void broadcastDeleted(String uri, String path)
    {
        Intent action = new Intent();
        action.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.broadcast.DELETED");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FROM_URI", uri);
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(action);
    }


    void broadcastStatusChange(String uri, CacheItem.Status status)
    {
        Intent action = new Intent();
        action.setAction("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.broadcast.STATUS_CHANGE");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so status must not be null.
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.STATUS", status.name());
        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(action);
    }

    // Interface methods.

    public void switchTo(String key)
    {
        // The key must not be null, and an empty key is ignored. With no active map, the switch
        // goes straight to selectCache, which builds a fresh map for the key.
        if (key.length() > 0) {
            if (cache != null) {
                if (key.equals(currentKey)) {
                    return;
                }
                // On the first switch there is no name yet, so the items gathered so far are
                // merged into the key's map rather than saved under an empty name.
                if (currentKey == null || currentKey.length() <= 0) {
                    selectCache(key, true);
                    return;
                }
                // The old map is registered and saved under its own name before it stops being
                // active, so switching back to that name can find or load it again.
                registerCache(currentKey, cache);
                saveCurrentCache(currentKey);
            }
            selectCache(key, false);
        }
    }

    public String getCacheDirectory()
    {
        // Empty when the service has been destroyed and has no map.
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    public void mergeAndDelete(String key)
    {
        // Asks the loader to read another cache file with MERGE_AND_DELETE set. The loader
        // receiver then merges that file into the active map and deletes it. The key must not be
        // null. Names marked not found, and the current key, are skipped.
        if (key.length() > 0) {
            boolean prevNotFound = false;
            if (key.length() > 0) {
                SharedPreferences preferences =
                        getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    prevNotFound = preferences.getBoolean("notfound_" + key,
                            false);
                }
            }
            if (!prevNotFound && !key.equals(currentKey)) {
                Intent action = new Intent(this, AudioCacheLoader.class);
                action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FILENAME", key);
                action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.MERGE_AND_DELETE", true);
                startService(action);
            }
        }
    }

    public
    CacheItem getItem(String key)
    {
        // Falls back to CacheItem.empty() when the service has no map.
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean hasFile(String key)
    {
        // Reports the map's downloaded flag without checking whether the file is still on disk.
        boolean result = false;
        if (cache != null) {
            result = cache.isDownloaded(key);
        }
        return result;
    }

    public String getFilePath(String key)
    {
        // This is the full path the downloader writes to. getItemPath below returns only the
        // sub-path stored through setSubPath.
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(key);
        }
        return result;
    }

    public String getItemPath(String key)
    {
        String result = "";
        if (cache != null) {
            result = cache.getSubPath(key);
        }
        return result;
    }

    public void setItemStatus(String key, CacheItem.Status status)
    {
        // Setting a status through the map reaches statusListener, which marks the cache as
        // changed and broadcasts the change.
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public void setItemProgressStatus(String key, int progress, CacheItem.Status status)
    {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    public void setItemProgress(String key, int progress)
    {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public void setItemFlag(String key, boolean value)
    {
        // The flag set here is the map's downloaded flag, the same one hasFile reports.
        if (cache != null) {
            cache.setDownloaded(key, value);
        }
    }

    public boolean isAvailable(String key)
    {
        // True when the active map holds the key, whatever its status or downloaded flag.
        boolean result = false;
        if (cache != null) {
            result = cache.contains(key);
        }
        return result;
    }

    public boolean requestDownload(String uri, boolean overwrite, boolean autoPlay,
                                   PendingIntent playIntent)
    {
        // Returns true when the URI is already pending, when its file is already on disk, or when
        // a new download was started. Returns false for an empty URI, while offline, or when there
        // is no map.
        boolean result = false;

        if (isPending(uri)) {
            result = true;
        }
        else {
            // A foreground hold is taken before anything else, so the service is in the foreground
            // while it starts the downloader. The check at the end releases it when nothing became
            // pending.
            startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            if (cache != null) {
                if (uri != null && uri.length() > 0) {
                    // The downloaded flag alone is not trusted. The file must also exist on disk,
                    // or a new download is started in its place.
                    if (!overwrite && cache.isDownloaded(uri)) {
                        String filePath = cache.getFilePath(uri);
                        if (new File(filePath).exists()) {
                            cache.setStatus(uri, CacheItem.Status.READY);
                            broadcastAlreadyInCache(uri, filePath);
                            result = true;
                        }
                    }
                    // Offline, no download starts. result stays false and the foreground hold is
                    // released below.
                    if (!result && NetworkUtils.isConnected()) {
                        cache.setStatus(uri, CacheItem.Status.QUEUED);
                        // mkdirs creates any missing parent folders, and an existing directory is
                        // fine.
                        new File(cache.getDirectory()).mkdirs();
                        // The sub-path is made and stored before TO_PATH is read, so getFilePath
                        // returns a location under the new sub-path.
                        String subPath = cache.createSubPath(uri);
                        cache.setSubPath(uri, subPath);
                        Intent action = new Intent(this, FileDownloader.class);
                        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FROM_URI", uri);
                        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.TO_PATH", cache.getFilePath(uri));
                        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.ACCEPT_HEADER", "audio/*");
                        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.AUTOPLAY", autoPlay);
                        // Stamps the request with the key current now. Replies compare it with
                        // currentKey to tell whether the active map was switched in the meantime.
                        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.AUDIO_CACHE_FILENAME", currentKey);
                        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.TIMESTAMP", System.currentTimeMillis());
                        if (playIntent != null) {
                            action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.AUTOPLAY_INTENT", playIntent);
                        }
                        // The downloader is always sent OVERWRITE false. The caller's overwrite
                        // flag only decides above whether an existing file is reused.
                        action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.OVERWRITE", false);
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        action.putStringArrayListExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptable);
                        startService(action);
                        // The URI is marked pending after the start. Its later DOWNLOADED,
                        // CANCELLED or ERROR reply releases the hold taken above.
                        addPendingDownload(uri);
                        result = true;
                    }
                }
            }
            // No download was started, so nothing will release this request's foreground count.
            if (!isPending(uri)) {
                releaseForeground();
            }
        }
        return result;
    }

    public boolean download(String uri)
    {
        // Plain request that reuses an existing file and does not autoplay.
        return requestDownload(uri, false, false, null);
    }

    public void setStatusListener(CacheService.StatusListener listener)
    {
        this.listener = listener;
    }

    public void cancelDownload(String uri)
    {
        // Only QUEUED or DOWNLOADING items get a CANCEL request. The pending entry and foreground
        // hold are released when the downloader answers CANCELLED.
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cache.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent action = new Intent("com.calvotro.beckygsongs.becky_g_music.beckyg.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.FROM_URI", uri);
                action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.TIMESTAMP", System.currentTimeMillis());
                action.putExtra("com.calvotro.beckygsongs.becky_g_music.beckyg.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(action);
            }
        }
    }

    public boolean deleteCachedFile(String uri)
    {
        // Returns true once a downloaded item's delete is accepted, even if it fails later.
        // Returns false while NetworkUtils reports no connection. If the file is already missing
        // on disk, only the flags are reset and nothing is broadcast.
        boolean result = false;
        if (cache != null) {
            if (uri != null && uri.length() > 0 && NetworkUtils.isConnected() && cache.isDownloaded(uri)) {
                final String path = cache.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        final String key = uri;
                        // The callback reads the cache field when it runs, so after onDestroy it
                        // skips the map updates and only broadcasts.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted) {
                                if (deleted) {
                                    if (cache != null) {
                                        cache.setDownloaded(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                    }
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    String errorMessage = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(key, errorMessage);
                                }
                            }
                        }).execute(path);
                    }
                    else {
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    boolean isPending(String uri)
    {
        // False for a null URI and whenever the set is null, which is how an empty set is stored.
        return pendingDownloads != null && uri != null &&
                                                pendingDownloads.contains(uri);
    }

    private void addPendingDownload(String uri)
    {
        // The set is created lazily, and since ArraySet is a set, adding a URI twice leaves a
        // single entry to remove.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

}
