package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache: items by URI, their files, downloads and
 * deletes.
 */
public interface CacheService {

    /** Told of every status change of an item in the cache in use. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void switchTo(String key);

    String getCacheDirectory();

    void mergeAndDelete(String key);

    CacheItem getItem(String key);

    boolean hasFile(String key);

    /**
     * Downloader hands this path on as its result once the URI's status turns READY or DOWNLOADED.
     */
    String getFilePath(String key);

    String getItemPath(String key);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgressStatus(String key, int progress, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    void setItemFlag(String key, boolean value);

    boolean isAvailable(String key);

    /**
     * Downloader takes a false return as the download being refused. It expects a file already
     * cached to be reported as a READY status change.
     */
    boolean requestDownload(String uri, boolean overwrite, boolean autoPlay,
                            PendingIntent playIntent);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    /**
     * Downloader gets its status changes from its owner, which is the listener set here.
     */
    void setStatusListener(StatusListener listener);
}
