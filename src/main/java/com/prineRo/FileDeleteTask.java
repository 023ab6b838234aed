/*
 * Runs a single file deletion on an AsyncTask worker and reports back on the main thread.
 */
package com.prineRo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface AsyncDeleteCallback {
        void onResult(boolean ok);
    }

    private final AsyncDeleteCallback callback;

    public FileDeleteTask(AsyncDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that is already absent counts as success; only the first path is used.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // The callback is optional.
        if (callback != null)
            callback.onResult(ok);
    }
}
