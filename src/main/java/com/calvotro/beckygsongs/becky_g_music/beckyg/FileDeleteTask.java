package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute in the background and tells the callback on the
 * main thread whether it was deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete returns false when nothing was deleted, a missing
        // file included.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, after doInBackground.
        callback.onDeleted(deleted);
    }
}
