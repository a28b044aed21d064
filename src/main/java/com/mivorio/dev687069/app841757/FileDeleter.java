package com.mivorio.dev687069.app841757;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener, on the main thread, whether it is
 * gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onVerified(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleter(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        final File file = new File(paths[0]);
        file.delete();
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean gone) {
        listener.onVerified(gone);
    }
}
