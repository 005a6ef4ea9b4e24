/*
 * Runs File.delete on the first path given to execute, off the main thread, and passes its true or
 * false to the callback on the main thread; a file that does not exist also gives false.
 */
package com.ixlerel.dev5820.app754579;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells its callback on the main thread whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
