package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The tags of an audio file: artist, album and year; a missing tag is an empty string.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        // extractMetadata gives null for a tag the file lacks; fields hold an empty string
        // instead, so callers never see null.
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * Reads the tags of the file at path in the background and hands them to the listener on the
     * main thread (null when the file cannot be read).
     */
    static void lookUp(String path, TrackInfoListener listener) {
        new LookUpTask(listener).execute(path);
    }

    private static final class LookUpTask extends AsyncTask<String, Void, TrackInfo> {
        private final TrackInfoListener listener;

        LookUpTask(TrackInfoListener listener) {
            this.listener = listener;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A path that cannot be opened throws a RuntimeException here, and the catch turns
                // it into a null result.
                retriever.setDataSource(paths[0]);
                return new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    // release() declares IOException; it is swallowed so it cannot replace the
                    // tags or the null already chosen.
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // Runs on the main thread, once per lookUp; info may be null.
            listener.onTrackInfo(info);
        }
    }
}
