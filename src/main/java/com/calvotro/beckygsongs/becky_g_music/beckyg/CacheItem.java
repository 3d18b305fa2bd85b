package com.calvotro.beckygsongs.becky_g_music.beckyg;

/**
 * One entry of an AudioCacheMap: where a downloaded URI stands and where its file lives.
 */
public class CacheItem {

    /**
     * READY is also a new item's status, and Downloader takes READY, like DOWNLOADED, as a
     * finished download.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    /** True once the file has been downloaded completely. */
    public boolean downloaded;
    /** The file's path below the cache directory. */
    public String subPath = "";

    /** A new item: READY, not downloaded, no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
