/*
 * AudioCacheMap uses this to delete the file of a dropped entry without blocking the caller.
 */
package com.welrimex;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports on the main thread whether it is gone. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    /** Gets the result of a deletion. */
    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener) { this.listener = listener; }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already missing also counts as success; only the first path is used.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
