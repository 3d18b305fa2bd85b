/*
 * Marks one track as downloaded in a named audio cache map and writes the map back to its
 * app-private file, on the IntentService worker thread. It uses the map registered with
 * AudioCacheService when there is one, else loads it from the file, else starts an empty one. It
 * then reports SAVED or ERROR as a local broadcast carrying the key and the path.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file other than the one in use: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in
 * its file), writes that map and broadcasts SAVED or ERROR locally.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.calvotro.beckygsongs.becky_g_music.beckyg.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = PREFIX + "AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    private static final int NOTIFICATION_ID = 4;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so each start puts the service in the foreground. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped silently, with no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;
        try {
            // The registered map is preferred, so the change lands in the map AudioCacheService
            // already holds and that map's later saves keep it.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    // No file yet: the map starts with this item.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the file name is kept, e.g. a path ending in /Music/song.mp3 gives song.mp3. If
            // key is new, this first call adds it as the newest item, and a full map then drops
            // its oldest item and deletes that item's downloaded file.
            cache.setSubPath(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, fileName);
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The broadcast goes out on failure too, with key and path, so the sender can tell which
        // download was not recorded.
        Intent broadcast = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        // Autoplay extras are passed on only after a successful save, so a receiver is never told
        // to autoplay a download that was not recorded.
        if (saved) {
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (playIntent != null) {
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
