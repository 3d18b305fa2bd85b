package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under the FILENAME extra to the app-private file of that name and
 * broadcasts SAVED or ERROR locally.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.calvotro.beckygsongs.becky_g_music.beckyg.";
    private static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    /**
     * Differs from AudioCacheUpdater's 4, so the two foreground notifications don't replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so each start puts the service in the foreground. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After startForegroundService, the service must call startForeground promptly. Doing it
        // on every start, before the queued work runs, keeps each start covered.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The plain notification, on the "audio_cache" channel, of the cache's foreground services. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Only a registered map is saved. An unregistered name leaves the file untouched and
        // broadcasts ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action = BROADCAST_ERROR;
        if (cache != null) {
            try {
                cache.save(this, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the name so receivers can tell which file was saved.
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
