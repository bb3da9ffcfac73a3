package com.alromex.newalbum;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells the callback, on the main thread, whether it went. */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
