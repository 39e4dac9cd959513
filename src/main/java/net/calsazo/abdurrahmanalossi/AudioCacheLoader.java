/*
 * Requests are handled one at a time on the IntentService's worker thread. read() is also used by
 * AudioCacheUpdater. The map is registered before LOADED is sent, so a receiver of LOADED can look
 * it up by name at once. The broadcast goes through LocalBroadcastManager, so only receivers in
 * this process hear it. MERGE_AND_DELETE is passed back unchanged for the receiver to act on.
 */
package net.calsazo.abdurrahmanalossi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache file named by FILENAME from the app's files, registers the map under that name
 * with AudioCacheService.registerMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service can be handed a null intent. It is ignored, and nothing is broadcast.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME");
        String action;
        try {
            // There are three outcomes: a missing file gives FILE_NOT_FOUND, an unreadable file or
            // an empty name gives ERROR, and otherwise the map is registered and LOADED is sent.
            AudioCacheMap map = read(this, fileName);
            if (map == null) {
                action = "net.calsazo.abdurrahmanalossi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                AudioCacheService.registerMap(fileName, map);
                action = "net.calsazo.abdurrahmanalossi.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (IOException e) {
            action = "net.calsazo.abdurrahmanalossi.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        // Every category of an intent has to be in a receiver's IntentFilter, so receivers must
        // list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME", fileName);
        result.putExtra("net.calsazo.abdurrahmanalossi.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("net.calsazo.abdurrahmanalossi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads the named cache file from the app's files; null when there is no such file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // A missing name counts as an error, not as a missing file.
        if (fileName == null || fileName.length() == 0) {
            throw new IOException("no cache file name");
        }
        File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            return null;
        }
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            // load does not trim. A file of 120 items read with a default size of 100 keeps all
            // 120 until the next new key or merge trims the map.
            return AudioCacheMap.load(in, AudioCacheService.defaultCacheSize());
        } finally {
            // Closing in finally releases the file even when parsing throws.
            in.close();
        }
    }
}
