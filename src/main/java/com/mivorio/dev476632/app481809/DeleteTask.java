/*
 * Deletes the given paths on an AsyncTask worker thread and hands one combined result to the
 * callback on the main thread.
 */
package com.mivorio.dev476632.app481809;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports whether all of them went. */
class DeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file already missing counts as deleted. &= keeps looping after a failure, so every
            // path is still tried, but one failure makes the result false. With no paths the
            // result is true.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
