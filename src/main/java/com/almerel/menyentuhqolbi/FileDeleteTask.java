/*
 * Deletes the given files in the background and passes one result to the callback in
 * onPostExecute. The result is true only if every path was deleted, and it is also true when no
 * paths are given.
 */
package com.almerel.menyentuhqolbi;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onFileDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= still evaluates delete for each path, so every path is tried even after one
            // fails. For two paths where the first is missing, false & true gives false.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFileDeleted(deleted);
    }
}
