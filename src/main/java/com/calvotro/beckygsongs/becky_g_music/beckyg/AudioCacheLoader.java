/*
 * Loads a saved audio cache map on the IntentService worker thread, one intent at a time. The map
 * read from the app-private file named by the FILENAME extra is registered with AudioCacheService
 * under that same name. The outcome goes out as a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR, carrying the file name and the MERGE_AND_DELETE flag back to the
 * receiver.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map in the app-private file named by the FILENAME extra, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR locally,
 * passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.calvotro.beckygsongs.becky_g_music.beckyg.";
    private static final String BROADCAST_PREFIX = PREFIX + "AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName,
                    AudioCacheService.defaultCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
