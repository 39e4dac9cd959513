/*
 * onCreate enters the foreground before any request is handled, so the service keeps running while
 * it saves. Requests run one at a time on the worker thread. write() and notification() are also
 * used by AudioCacheUpdater. A name with no registered map, or a failed write, gives ERROR.
 */
package net.calsazo.abdurrahmanalossi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the map registered under FILENAME (AudioCacheService.registerMap) to that file in the
 * app's files and broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service
 * and shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The id comes from a resource and so is never 0, which startForeground does not accept.
        startForeground(R.id.audio_cache_save_notification, notification(this));
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME");
        String action = "net.calsazo.abdurrahmanalossi.AudioCacheSaver.broadcast.ERROR";
        // The map must have been registered first, for example by AudioCacheLoader. An unknown
        // name gives ERROR without touching any file.
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        if (map != null) {
            try {
                write(this, fileName, map);
                action = "net.calsazo.abdurrahmanalossi.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ignored) {
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the map to a temporary file beside the named one, then renames it, so a failed save
     * leaves the old file whole.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // The temp file is made in the same folder, so the rename stays within one file system.
        // createTempFile needs a prefix of at least three characters, so fileName must be at least
        // that long.
        File temp = File.createTempFile(fileName, ".tmp", context.getFilesDir());
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
            try {
                map.save(out);
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("unable to write " + file);
            }
        } finally {
            // After a successful rename the temp file no longer exists and this does nothing.
            // After a failure it removes the partial file.
            temp.delete();
        }
    }

    /**
     * The notification the cache helper services show while they run in the foreground.
     */
    static Notification notification(Context context) {
        // setOngoing keeps the notification from being swiped away while the service runs, and
        // setShowWhen(false) hides the time.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
