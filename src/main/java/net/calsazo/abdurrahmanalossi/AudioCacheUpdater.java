/*
 * The steps run in a fixed order: find, read or create the map; register it; apply the three
 * changes; save through AudioCacheSaver.write; broadcast. KEY is on every result. PATH and the
 * autoplay extras go only with SAVED, handed back unchanged so the receiver can decide whether to
 * play. Any IOException along the way gives ERROR.
 */
package net.calsazo.abdurrahmanalossi;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the item of KEY gets the file at PATH, the cached flag and
 * the DOWNLOADED status, and the file is saved. The map is taken from the registry, else read
 * from the file, else made new, and stays registered. It broadcasts SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT) or ERROR (KEY). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and nothing is broadcast.
        if (intent == null || !"net.calsazo.abdurrahmanalossi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.KEY");
        String path = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.PATH");
        Intent result;
        try {
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null) {
                map = AudioCacheLoader.read(this, fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // The map is registered even when it was just made. Later findMap calls and saves
                // then use this same instance.
                AudioCacheService.registerMap(fileName, map);
            }
            // Each setter is a separate change(), so the first creates the item when it is new. A
            // status listener set on the map is told up to three times.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // When the write fails, the changes stay in the registered map in memory while the
            // file keeps its old content.
            AudioCacheSaver.write(this, fileName, map);
            result = new Intent("net.calsazo.abdurrahmanalossi.AudioCacheUpdater.broadcast.SAVED");
            result.putExtra("net.calsazo.abdurrahmanalossi.extra.PATH", path);
            result.putExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY",
                    intent.getBooleanExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY", false));
            result.putExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            result = new Intent("net.calsazo.abdurrahmanalossi.AudioCacheUpdater.broadcast.ERROR");
        }
        // Receivers must list CATEGORY_DEFAULT, as with the loader's broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("net.calsazo.abdurrahmanalossi.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
