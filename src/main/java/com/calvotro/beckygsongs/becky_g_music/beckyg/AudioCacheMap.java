package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem per URI, at most size items kept in the order they were added.
 * Adding one more drops the oldest and deletes its downloaded file. Synchronized, because the
 * saver, loader and updater use maps on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /** Holds nothing; never used as the working cache. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once into a local before each call, so a listener cleared on another thread is never
     * called as null.
     */
    volatile CacheService.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * The most items kept. With size 0, as in EMPTY, put drops each item as soon as it is added.
     */
    private final int size;
    /**
     * Insertion order. Putting a key that is already present keeps its old place, so only a remove
     * followed by a put makes an item the newest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** The item of uri, or an empty item when the map lacks it. */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * These getters each take the lock on their own, so two calls in a row may see different
     * states.
     */
    CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    String getSubPath(String uri) {
        return getItem(uri).subPath;
    }

    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    /** The URI's last path segment, the file name a download of it is given. */
    String createSubPath(String uri) {
        // E.g. a URI whose path ends in "/track.mp3" gives "track.mp3". A URI with no path
        // segments gives "".
        String segment = Uri.parse(uri).getLastPathSegment();
        return segment != null ? segment : "";
    }

    /** The file of uri in the cache directory, or "" while the item has no sub path. */
    String getFilePath(String uri) {
        String subPath = getSubPath(uri);
        if (subPath == null || subPath.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + subPath;
    }

    synchronized void setSubPath(String uri, String subPath) {
        // item(uri) adds a missing URI as the newest, which can evict the oldest item and delete
        // its file.
        item(uri).subPath = subPath;
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    void setStatus(String uri, CacheItem.Status status) {
        // The listener is called after the lock is released, so it runs without holding this map's
        // lock.
        synchronized (this) {
            item(uri).status = status;
        }
        reportStatus(uri, status);
    }

    void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            item.status = status;
        }
        reportStatus(uri, status);
    }

    /** Takes over the items of other, which replace those of the same URI and count as newest. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copying under other's lock and releasing it before taking this one means the two locks
        // are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Removing first moves an existing URI to the newest end. The put can evict old
                // items and delete their files, even merged ones when other holds more than size.
                items.remove(entry.getKey());
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the items, oldest first, as JSON to the app-private file fileName. */
    void save(Context context, String fileName) throws IOException {
        String json;
        try {
            JSONArray array = new JSONArray();
            // Only the walk over items is locked. The file is written after the lock is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("downloaded", item.downloaded)
                            .put("subPath", item.subPath));
                }
            }
            json = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException, content that is
     * not such a map an IOException.
     */
    static AudioCacheMap load(Context context, String fileName, int size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(size, null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                // An unknown status name throws IllegalArgumentException, which is turned into an
                // IOException below.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.downloaded = object.getBoolean("downloaded");
                item.subPath = object.getString("subPath");
                // put must be called holding the lock.
                synchronized (map) {
                    // Size applies while loading. With size 3 and 5 items in the file, the 2
                    // oldest are dropped and their downloaded files deleted, unreported, because
                    // the listener is null here.
                    map.put(object.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private void reportStatus(String uri, CacheItem.Status status) {
        CacheService.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /** The item of uri, added as the newest when missing. Called holding the lock. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            put(uri, item);
        }
        return item;
    }

    /** Adds an item and drops the oldest ones beyond size. Called holding the lock. */
    private void put(String uri, CacheItem item) {
        items.put(uri, item);
        // The iterator yields the oldest first. Removing through it avoids
        // ConcurrentModificationException. The item just added is last, so it goes only when size
        // is 0.
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > size) {
            Map.Entry<String, CacheItem> oldest = iterator.next();
            iterator.remove();
            if (oldest.getValue().downloaded) {
                // The same directory and sub path that getFilePath joins.
                String path = getDirectory() + "/" + oldest.getValue().subPath;
                // delete returns false when the file is not removed. That result goes to the
                // listener, which is called while the lock is held.
                boolean deleted = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(oldest.getKey(), path, deleted);
                }
            }
        }
    }
}
