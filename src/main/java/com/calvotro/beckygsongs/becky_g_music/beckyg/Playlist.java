package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the details the PlaylistManagers load, expand and save.
 */
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String version;
    public String artwork;
    public String folder;
    public String baseUrl;
    public String subfolder;
    /**
     * Final: the list is only filled, never replaced.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }


    /**
     * Reads a playlist from, or writes one to, an app-private JSON file holding the time it was
     * written and the playlist.
     */
    public static class PlaylistStorage {

        /**
         * CANCELLED and FAILED stay until the next load or save sets mode again.
         */
        enum StorageMode { IDLE, LOADING, SAVING, CANCELLED, FAILED }

        /** Set from the main thread to CANCELLED to cut a load short. */
        volatile StorageMode mode = StorageMode.IDLE;
        /** When the file was written, in milliseconds since the epoch; read by load. */
        long timestamp;
        /**
         * Null until load reads one, and set null again by a failed load.
         */
        private Playlist playlist;

        /** For loading. */
        public PlaylistStorage() {
        }

        /** For saving the given playlist. */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. Returns early, leaving
         * mode CANCELLED, when cancelled meanwhile; content that is not a playlist sets FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // mode is set before anything is read, so the checks below only see cancels made
            // during this load.
            mode = StorageMode.LOADING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename),
                    StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Checked after each read, before the chunk is kept, so a cancelled load keeps
                    // no text.
                    if (mode == StorageMode.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            }
            // Checked once more, so a cancel during the last read is not parsed.
            if (mode == StorageMode.CANCELLED) {
                return;
            }
            try {
                JSONObject root = new JSONObject(text.toString());
                // A missing timestamp, playlist or tracks throws JSONException and ends in FAILED.
                // Other missing fields become null.
                timestamp = root.getLong("timestamp");
                playlist = fromJson(root.getJSONObject("playlist"));
                // Reached only after both timestamp and playlist were read.
                mode = StorageMode.IDLE;
            } catch (JSONException e) {
                playlist = null;
                mode = StorageMode.FAILED;
            }
        }

        /** The playlist load read, or null when it read none. */
        public Playlist buildPlaylist(Context context) {
            return playlist;
        }

        /** Writes the current time and the playlist to the file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            // A failed write leaves mode SAVING, since the IOException passes by the IDLE below.
            mode = StorageMode.SAVING;
            byte[] bytes;
            try {
                JSONObject root = new JSONObject();
                // The save time, read back by load into timestamp.
                root.put("timestamp", System.currentTimeMillis());
                root.put("playlist", toJson(playlist));
                // The bytes are made before the file is opened, so a JSON failure leaves the old
                // file as it was.
                bytes = root.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                mode = StorageMode.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces the file's content rather than appending to it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
            mode = StorageMode.IDLE;
        }

        public boolean isCancelled() {
            return mode == StorageMode.CANCELLED;
        }

        public boolean isFailed() {
            return mode == StorageMode.FAILED;
        }

        public boolean isLoading() {
            return mode == StorageMode.LOADING;
        }

        public boolean isSaving() {
            return mode == StorageMode.SAVING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key put with a null value, so null fields are left out and read
            // back as null by fromJson.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("author", playlist.author);
            json.put("version", playlist.version);
            json.put("artwork", playlist.artwork);
            json.put("folder", playlist.folder);
            json.put("baseUrl", playlist.baseUrl);
            json.put("subfolder", playlist.subfolder);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("location", item.location);
                track.put("description", item.description);
                track.put("type", item.type);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // optString with a null fallback gives null for a missing key, as toJson leaves null
            // fields out.
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.author = json.optString("author", null);
            playlist.version = json.optString("version", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.folder = json.optString("folder", null);
            playlist.baseUrl = json.optString("baseUrl", null);
            playlist.subfolder = json.optString("subfolder", null);
            // Unlike the fields above, tracks is required: missing or not an array throws, and
            // load ends FAILED.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.tracks.add(new AudioItem(track.optString("title", null),
                        track.optString("location", null), track.optString("description", null),
                        track.optString("type", null)));
            }
            return playlist;
        }
    }


    /**
     * Builds a new playlist with the given id and title, the details set on its fields and the
     * tracks added; can be cancelled from another thread.
     */
    public static class PlaylistExpander {

        private final String id;
        private final String title;
        public String description;
        public String category;
        public String author;
        public String version;
        public String artwork;
        /** Becomes the new playlist's folder. */
        public String baseFolder;
        public String baseUrl;
        public String subfolder;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, like running and cancelled, because these are read from other threads than
         * build's.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per index of files, taking the same index of the other arrays. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // files gives the count. The other arrays must be at least as long; their extra
            // entries are ignored.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
            return this;
        }

        /** The new playlist, or null when cancelled before or during the build. */
        public Playlist build() {
            // Never cleared, so isPending is false from the first build on.
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist(id, title);
                playlist.description = description;
                playlist.category = category;
                playlist.author = author;
                playlist.version = version;
                playlist.artwork = artwork;
                // baseFolder becomes folder under the new name.
                playlist.folder = baseFolder;
                playlist.baseUrl = baseUrl;
                playlist.subfolder = subfolder;
                for (AudioItem item : items) {
                    // Checked before each track and once more after the last, so a cancel at any
                    // point gives null.
                    if (cancelled) {
                        return null;
                    }
                    // The same AudioItem objects are added, not copies.
                    playlist.tracks.add(item);
                }
                return cancelled ? null : playlist;
            } finally {
                // Cleared on every return and on exceptions.
                running = false;
            }
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
