package com.brirolia.meliavideoshot;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread, then tells the listener on the main thread whether they
 * are all gone.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onResult(boolean ok);
    }

    private final DeleteResultListener listener;

    public AsyncFileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            ok &= (file.delete() || !file.exists());
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        listener.onResult(ok);
    }
}
