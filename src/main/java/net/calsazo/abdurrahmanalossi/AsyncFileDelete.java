/*
 * Each instance can run only once, as with any AsyncTask. AudioCacheMap.trim starts a new one for
 * each dropped file. With no paths the result is true.
 */
package net.calsazo.abdurrahmanalossi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback on the main thread whether all of them
 * are gone. A file that is already missing counts as deleted.
 */
public class AsyncFileDelete extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public AsyncFileDelete(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // The loop keeps going after a failure. If the second of three deletes fails, the
            // third is still tried and the result is false.
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null callback is allowed, and the deletion then runs without any report.
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
