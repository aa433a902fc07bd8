package com.renvovik.martingarrixnewsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the calling thread and reports to the callback whether all of
 * them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean status);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result stays true.
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after one fails, and a single
            // failure makes the result false.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (this.callback != null) {
            this.callback.onComplete(deleted);
        }
    }
}
