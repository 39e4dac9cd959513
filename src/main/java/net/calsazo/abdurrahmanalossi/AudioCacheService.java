/*
 * Keeps the audio cache map in use, starts downloads into it and has its maps saved to and loaded
 * from files by separate services, with all of them talking through process-local broadcasts.
 * Requests arrive as start commands or as calls on a bound instance. The four inner receivers
 * registered in onCreate take the other services' results, update item status and send AudioCache
 * broadcasts. Shared state ties these paths together: currentFile names the map in use, savingFile
 * and loadingFile stop duplicate saver and loader runs, and lastChangeTime against lastSaveTime
 * decides whether a save is due. A static registry maps file names to maps and outlives any single
 * instance.
 */
package net.calsazo.abdurrahmanalossi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSource {
    /**
     * Name of the map in use, empty until select or a matching load makes one current. Every
     * download and cancel request carries it as AUDIO_CACHE_FILENAME, so the downloader's
     * broadcasts can be matched back to this map by name.
     */
    private String currentFile = "";
    /**
     * A file name whose load waits for a save. Whenever the saver reports an outcome for
     * savingFile and this is non-empty, the saver receiver starts loading it; loadCache and the
     * loader receiver clear it once the name is loading or loaded.
     */
    private String pendingFile = "";
    /**
     * Stamped on every status change and after each load or merge; hasPendingChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFile, so a cancelled or failed save leaves
     * the changes pending for the next saveIfChanged.
     */
    private long lastSaveTime;
    /**
     * Number of download requests still holding the foreground notification. It rises with each
     * download started and falls on each terminal event of a tracked download.
     */
    private int activeCount;
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and nulled in onDestroy, so one instance never registers the same receiver
     * twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static, so it is shared by every instance in the process; registerMap creates it lazily as a
     * ConcurrentHashMap and every reader checks it for null first.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Keys of downloads counted as tracked. It is null rather than empty: each removal that
     * empties it sets it back to null, and addPending recreates it on demand.
     */
    private Set<String> pendingDownloads;
    /**
     * File the saver is currently writing, empty when idle. startSaver will not start a second
     * save for the same name, and saver results whose FILENAME differs are ignored.
     */
    private String savingFile;
    /**
     * File the loader is currently reading, empty when idle. loadCache will not restart the same
     * load, and loader results other than LOADED are ignored unless they name this file.
     */
    private String loadingFile;
    @SuppressWarnings("CanBeFinal")
    LocalBroadcastManager broadcastManager;
    private CacheSource.StatusListener listener;
    /**
     * Turns a map's delete outcome into a DELETED broadcast or an ERROR broadcast with a localized
     * message. It is attached again to every map that becomes current.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        @SuppressWarnings("ConstantConditions")
        public void onDeleteResult(String id, String name, boolean deleted) {
            if (deleted) {
                broadcastDeleted(id, name);
            } else {
                broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, name));
            }
        }
    };
    /**
     * Built at construction with the default size; onCreate replaces it if it is null or the
     * shared EMPTY_MAP, and onDestroy nulls it, which is why every accessor checks for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapListener);
    /**
     * Each status change stamps lastChangeTime, so the next saveIfChanged writes the map. It then
     * broadcasts STATUS_CHANGE with the status enum name and the item key, and after that forwards
     * the change to the external listener.
     */
    private CacheSource.StatusListener statusListener = new CacheSource.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus cacheStatus) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.calsazo.abdurrahmanalossi.extra.STATUS", cacheStatus.name());
            intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // The external listener is optional; without one only the broadcast goes out.
            if (listener != null) {
                listener.onStatusChanged(key, cacheStatus);
            }
        }
    };

    /**
     * Maps FileDownloader events onto the current map. An event is handled when it names
     * currentFile or when its key is already in the current map. Terminal events (DOWNLOADED,
     * CANCELLED, ERROR) for a tracked download decrement activeCount. When the count reaches zero,
     * the map is saved if it changed and the foreground notification is removed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String forFile = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.AUDIO_CACHE_FILENAME");
            // True only when the event carries exactly the current file name. A missing or
            // different name gives false, and cache.contains then decides whether the event
            // applies.
            boolean current = forFile != null && forFile.equals(currentFile);
            if ("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String id = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    // Adding the key here means a later terminal event counts as tracked, even
                    // when download() in this instance did not start the download.
                    if (current || cache.contains(id)) {
                        String path = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.TO_PATH");
                        cache.setStatus(id, CacheItem.CacheStatus.DOWNLOADING);
                        addPending(id);
                        broadcastDownloading(id, path);
                    }
                }
            }
            if ("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String id = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    if (current || cache.contains(id)) {
                        String path = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.TO_PATH");
                        // The downloaded flag is set before the status moves to DOWNLOADED.
                        cache.setFlag(id, true);
                        cache.setStatus(id, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay needs both the AUTOPLAY flag and a PendingIntent in the
                        // broadcast; a PendingIntent that was cancelled in the meantime is
                        // ignored.
                        if (intent.getBooleanExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the key is removed, because after removal
                        // isPendingDownload would always report false for it.
                        boolean wasTracked = current || isPendingDownload(id);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(id);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(id, path);
                        // Example: two downloads started bring activeCount to 2. The first
                        // DOWNLOADED drops it to 1 and the notification stays; the second drops it
                        // to 0, which saves the changed map and removes the notification. Clamping
                        // to 0 keeps extra terminal events from making the count negative.
                        if (wasTracked) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!current) {
                        // the download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.TO_PATH");
                        // This depends only on current, so it also runs when the key was handled
                        // above because the current map contains it. All four values must be
                        // non-empty. The updater gets the original extras, then explicit filename,
                        // key and path.
                        if (forFile != null && !forFile.isEmpty() && id != null && !id.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("net.calsazo.abdurrahmanalossi.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUDIO_CACHE_FILENAME", forFile);
                            updaterIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.KEY", id);
                            updaterIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            }
            // Progress is drawn on the same notification id as the foreground notification, so it
            // replaces that notification's content. The byte counts are cast to int for
            // setProgress. Example: TO_PATH "/x/y/track.mp3" shows "track.mp3".
            if ("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String id = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    if (current || cache.contains(id)) {
                        long progress = intent.getLongExtra("net.calsazo.abdurrahmanalossi.extra.PROGRESS_BYTES", 0L);
                        long size = intent.getLongExtra("net.calsazo.abdurrahmanalossi.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.TO_PATH");
                        String fileName = path != null ? fileNameOf(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) size, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // The status becomes CANCELLED for any matching key, but only tracked downloads
            // release their share of the foreground notification.
            if ("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String id = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    if (current || cache.contains(id)) {
                        cache.setStatus(id, CacheItem.CacheStatus.CANCELLED);
                        if (current || isPendingDownload(id)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(id);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // With a non-empty ERROR_MESSAGE, the message is rebroadcast together with the item
            // key; otherwise broadcastError sends an ERROR whose FILE is empty.
            if ("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.ERROR".equals(action)) {
                String id = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
                if (id != null && id.length() > 0) {
                    if (current || cache.contains(id)) {
                        cache.setStatus(id, CacheItem.CacheStatus.ERROR);
                        final String error = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.FILE", id);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (current || isPendingDownload(id)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(id);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which records downloads that finished for another
     * cache file. SAVED always broadcasts DOWNLOADED, and it fires autoplay when that was
     * requested. CANCELLED and ERROR only release tracking. Each of the three outcomes decrements
     * activeCount only when its key is still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.abdurrahmanalossi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.PATH");
                    if (intent.getBooleanExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("net.calsazo.abdurrahmanalossi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("net.calsazo.abdurrahmanalossi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for savingFile. Every outcome clears savingFile so that a later save
     * can start, and then starts a deferred pendingFile load. Only SAVED advances lastSaveTime;
     * after CANCELLED or ERROR, hasPendingChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        @SuppressWarnings("ConstantConditions")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.abdurrahmanalossi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadCache itself clears pendingFile when the names match; the reset that
                        // follows also covers the case where loadCache skipped the name because it
                        // was already loading.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("net.calsazo.abdurrahmanalossi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("net.calsazo.abdurrahmanalossi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A LOADED result with MERGE_AND_DELETE goes to mergeAndDelete. A
     * plain LOADED result is applied only when it names currentFile. FILE_NOT_FOUND, CANCELLED and
     * ERROR are reported only when they name loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        @SuppressWarnings("ConstantConditions")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.abdurrahmanalossi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("net.calsazo.abdurrahmanalossi.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // loadingFile is cleared only after this call. If the load was started by
                        // loadCache and switchTo finds no registered map, its own loadCache call
                        // sees the same name still loading and does not start the loader again.
                        switchTo(fileName, true);
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
                return;
            }
            if ("net.calsazo.abdurrahmanalossi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME");
                // A merge source that does not exist is only recorded as not found, so
                // loadAndMerge will not request it again; nothing is broadcast.
                if (intent.getBooleanExtra("net.calsazo.abdurrahmanalossi.extra.MERGE_AND_DELETE", false)) {
                    setNotFound(AudioCacheService.this, name);
                    return;
                }
                if (name != null && name.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            if ("net.calsazo.abdurrahmanalossi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME");
                if (name != null && name.equals(loadingFile)) {
                    broadcastCancelled(name);
                    loadingFile = "";
                }
                return;
            }
            if ("net.calsazo.abdurrahmanalossi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME");
                // Errors from merge loads are dropped silently; only a plain load that names
                // loadingFile is reported.
                if (!intent.getBooleanExtra("net.calsazo.abdurrahmanalossi.extra.MERGE_AND_DELETE", false)) {
                    if (name != null && name.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Bound clients receive a binder that wraps this instance and call its public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the framework to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each call adds one to activeCount, and each tracked terminal event takes one away. Reusing
     * the same id replaces the notification instead of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Dispatches on the action; START and SET_ITEM do nothing beyond creating or keeping the
     * service alive. START_NOT_STICKY means the system does not restart the service by itself
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.calsazo.abdurrahmanalossi.AudioCache.action.START")) {
            // nothing to do for this action

        } else if (action.equals("net.calsazo.abdurrahmanalossi.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFile. If both are empty,
            // startSaver ignores the empty name and nothing is saved.
            String name = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME");
            if (name == null || name.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    name = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSaveTime; without it, the save always runs.
            if (!intent.getBooleanExtra("net.calsazo.abdurrahmanalossi.extra.ONLY_IF_CHANGED", false)
                    || hasPendingChanges()) {
                save(name);
            }
        } else if (action.equals("net.calsazo.abdurrahmanalossi.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME");
            if (name == null || name.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    name = currentFile;
                }
            }
            // The same fallback applies here, and loadCache ignores an empty name or a name that
            // is already loading.
            loadCache(name);
        } else if (action.equals("net.calsazo.abdurrahmanalossi.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action

        } else if (action.equals("net.calsazo.abdurrahmanalossi.AudioCache.action.DOWNLOAD")) {
            String id = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.calsazo.abdurrahmanalossi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY_INTENT");
            download(id, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("net.calsazo.abdurrahmanalossi.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI"));

        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The broadcast manager is set first because every receiver below registers on it. The
     * "audio_cache" channel exists only on Android O and later. It is low importance and hidden on
     * the lock screen, with no badge, lights or vibration, and its id must match the one
     * getNotificationBuilder uses.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // EMPTY_MAP is replaced by a fresh map of the default size, and the status listener is
        // then attached to whichever map is current.
        if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
            cache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.abdurrahmanalossi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.calsazo.abdurrahmanalossi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.calsazo.abdurrahmanalossi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.abdurrahmanalossi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.calsazo.abdurrahmanalossi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.calsazo.abdurrahmanalossi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.calsazo.abdurrahmanalossi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.abdurrahmanalossi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.calsazo.abdurrahmanalossi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.calsazo.abdurrahmanalossi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Receivers are unregistered first so that no events land during teardown. saveIfChanged runs
     * before the map is dropped. startSaver registers the map under currentFile, so it stays
     * reachable through findMap after this instance lets go of it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.mapListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Saves the cache if it changed: directly on the given service, or by starting the service
     * with a save request when there is no instance.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        Intent intent = new Intent("net.calsazo.abdurrahmanalossi.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        // Example: when no instance exists, a newly created one has lastChangeTime and
        // lastSaveTime both at 0, so hasPendingChanges is false and ONLY_IF_CHANGED makes the
        // request a no-op.
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }

    /**
     * Registers a cache map associated with a filename so it can be looked up later.
     */
    @SuppressWarnings("WeakerAccess")
    public static void registerMap(String fileName, AudioCacheMap map) {
        // An empty or null name is ignored; a null map removes the name's entry instead of storing
        // it.
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(fileName, map);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Stores a "notfound_" flag per file name in private preferences and writes it asynchronously
     * with apply. Nothing shown here ever clears the flag.
     */
    private static void setNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for an empty name or when the name was never flagged.
     */
    private static boolean isNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Looks up a registered cache map by its associated filename. Returns null if not found.
     */
    public static AudioCacheMap findMap(String fileName) {
        // Null when the name is empty, when the registry was never created, or when the name was
        // never registered or has been removed.
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(fileName);
        }
        return null;
    }


    /**
     * Used as the size for every map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * ArraySet keeps one entry per key, so adding a key twice still needs only one removal.
     */
    private void addPending(String id) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(id);
    }

    /**
     * Whether this key is currently tracked as a pending download.
     */
    final boolean isPendingDownload(String id) {
        return pendingDownloads != null && id != null && pendingDownloads.contains(id);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; any other status makes the call a no-op. The
     * request carries currentFile, so the downloader's CANCELLED broadcast matches current and
     * releases the tracked count.
     */
    @SuppressWarnings("ConstantConditions")
    public final void cancelDownload(String id) {
        if (cache != null && id != null && id.length() > 0) {
            CacheItem.CacheStatus status = cache.statusOf(id);
            if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("net.calsazo.abdurrahmanalossi.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", id);
                intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached item, before the file is actually gone; the outcome arrives
     * later as a DELETED or ERROR broadcast. When the file no longer exists on disk, the item is
     * reset to not downloaded and READY at once, with no broadcast. An item with an empty path is
     * left unchanged.
     */
    @SuppressWarnings("ConstantConditions")
    public final boolean delete(String id) {
        if (cache != null && id != null && id.length() > 0 && cache.isCached(id)) {
            String path = cache.pathOf(id);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new AsyncFileDelete(new AsyncFileDelete.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            // Runs when the asynchronous delete reports back; the map changes only
                            // on success, so a failed delete keeps the item marked as downloaded.
                            if (deleted) {
                                cache.setFlag(id, false);
                                cache.setStatus(id, CacheItem.CacheStatus.READY);
                                broadcastDeleted(id, path);
                            } else {
                                broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cache.setFlag(id, false);
                    cache.setStatus(id, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }


    final void broadcastDeleted(String id, String path) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", id);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every broadcast below adds CATEGORY_DEFAULT, the same category the receivers' filters
     * require.
     */
    private void broadcastAlreadyInCache(String id, String path) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", id);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String id, String path) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", id);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    @SuppressWarnings("ConstantConditions")
    public final boolean download(String id, boolean autoplay) {
        return download(id, false, autoplay, null);
    }

    @SuppressWarnings("ConstantConditions")
    public final boolean download(String id, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(id)) {
            return true;
        }
        if (cache != null && id != null && id.length() > 0) {
            String path;
            // overwrite only skips this check for an existing file; the downloader itself is
            // always told OVERWRITE false.
            if (!overwrite && cache.isCached(id)) {
                path = cache.pathOf(id);
                if (new File(path).exists()) {
                    cache.setStatus(id, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(id, path);
                    return true;
                }
            }
            if (NetworkState.isOnline()) {
                String tempPath = null;
                // Order: the status is set to QUEUED, the cache directory is created, and the
                // item's path becomes its temp path, so TO_PATH below is that temp path.
                cache.setStatus(id, CacheItem.CacheStatus.QUEUED);
                new File(cache.cacheDir()).mkdirs();
                tempPath = cache.tempPathOf(id);
                cache.setPath(id, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", id);
                intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TO_PATH", cache.pathOf(id));
                intent.putExtra("net.calsazo.abdurrahmanalossi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY", autoplay);
                intent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("net.calsazo.abdurrahmanalossi.extra.OVERWRITE", false);
                // Responses typed text/html are listed as unacceptable for the download.
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("net.calsazo.abdurrahmanalossi.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                // The builder is shared, so the file name left over from an earlier progress
                // update is cleared. The foreground notification, with its count, starts before
                // the downloader is asked to run.
                Notification notification = getNotificationBuilder().setContentText("").build();
                startForegroundNotification(notification);
                startService(intent);
                addPending(id);
                return true;
            }
        }
        return false;
    }

    final void broadcastDownloaded(String id, String path) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", id);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is sent as an empty string, so receivers cannot tie this error to a particular item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String id, String message) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FILE", id);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * loadingFile is set before the loader starts, so a second request for the same name made
     * while the load runs is ignored. A deferred pendingFile with this name is cleared because its
     * load is now under way.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Example: a change at 1000 ms after a save at 900 ms gives true; after a SAVED at 1200 ms it
     * gives false until the next change.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    // save only if there are changes
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            System.currentTimeMillis();
            save(currentFile);
        }
    }

    // save the current map under fileName
    private void save(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Keeps the outgoing map registered under its name and writes it before select moves to
     * another file.
     */
    private void persistCurrent() {
        registerMap(currentFile, cache);
        save(currentFile);
    }

    // makes fileName current; with merge, the previous map is merged into the one found
    private void switchTo(String fileName, boolean merge) {
        // look for a registered map first so it can be reused
        AudioCacheMap found = findMap(fileName);
        // The new empty map is registered before the load starts. When LOADED later arrives for
        // this name, switchTo finds that registered map, which is already current, so nothing is
        // merged.
        if (found == null) {
            // create new cache and register it so subsequent lookups find it
            cache = new AudioCacheMap(defaultCacheSize(), mapListener);
            cache.statusListener = statusListener;
            registerMap(fileName, cache);
            loadCache(fileName);
        } else {
            // use found cache (existing in registry). ensure listeners are set.
            found.mapListener = mapListener;
            found.statusListener = statusListener;
            // if we need to merge, merge the current cache into found
            if (merge && cache != null && found != cache) {
                found.mergeFrom(cache);
            }
            cache = found; // switch to the found map
        }
        currentFile = fileName;
    }

    // select: makes fileName the current cache file, saving the previous one
    public final void select(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFile)) {
                    return; // already selected
                }
                // no current file yet: switch and merge the current map
                if (currentFile == null || currentFile.length() <= 0) {
                    switchTo(fileName, true);
                    return;
                }
                persistCurrent();
            }
            switchTo(fileName, false);
        }
    }

    /**
     * The map is registered under fileName before the saver starts, so it can be looked up by that
     * name while the save runs. A request for the file already being saved is dropped, and the
     * change counts as saved once that save reports SAVED.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerMap(fileName, map);
                    intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME", fileName);
                    savingFile = fileName;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Each accessor below falls back to a fixed value when no map exists: an empty string, NONE,
     * -1, false or an empty CacheItem.
     */
    public final String getPath(String id) {
        return cache != null ? cache.pathOf(id) : "";
    }

    public final String getFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public final String getFileName(String id) {
        return cache != null ? cache.nameOf(id) : "";
    }

    /**
     * Returns {@link CacheItem.CacheStatus#NONE} if there is no cache.
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String id) {
        return cache != null ? cache.statusOf(id) : CacheItem.CacheStatus.NONE;
    }


    public final void setProgressAndStatus(String id, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgress(id, progress, status);
        }
    }

    @Override
    public final int getProgress(String id) {
        return cache != null ? cache.progressOf(id) : -1;
    }

    public final void setProgress(String id, int progress) {
        if (cache != null) {
            cache.setProgress(id, progress);
        }
    }

    public final void setFlag(String id, boolean downloaded) {
        if (cache != null) {
            cache.setFlag(id, downloaded);
        }
    }

    public final void setStatus(String id, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(id, status);
        }
    }

    /**
     * Built once and reused; callers overwrite the content text and progress each time.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: "a/b/c.mp3" gives "c.mp3". A backslash is used only when the path has no '/', so
     * "C:\d\x.mp3" gives "x.mp3". A path with no separator is returned whole, and null gives "".
     */
    private static String fileNameOf(String path) {
        String fileName = path;
        if (path != null) {
            int index = path.lastIndexOf('/');
            if (index < 0) {
                index = path.lastIndexOf('\\');
            }
            if (index >= 0) {
                fileName = path.substring(index + 1);
            }
        } else {
            fileName = "";
        }
        return fileName;
    }

    public final boolean isCached(String id) {
        return cache != null ? cache.isCached(id) : false;
    }

    public final boolean contains(String id) {
        return cache != null ? cache.contains(id) : false;
    }

    public final CacheItem getItem(String id) {
        return cache != null ? cache.itemOf(id) : CacheItem.empty();
    }


    @SuppressWarnings("ConstantConditions")
    public final String getCacheDirectory() {
        return cache != null ? cache.cacheDir() : "";
    }

    /**
     * Skipped for the current file and for names already flagged as not found. The loader's result
     * comes back through the loader receiver, which calls mergeAndDelete.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0 && !isNotFound(this, fileName)) {
            if (!fileName.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME", fileName);
                intent.putExtra("net.calsazo.abdurrahmanalossi.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Merges the current cache into the map registered for fileName, makes that map current,
     * then deletes the file, marks it as not found and drops its registration.
     *
     * @return true if merged
     */
    private boolean mergeAndDelete(String fileName) {
        // When no map is registered under fileName, the result is false and the loader receiver
        // broadcasts nothing.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(currentFile)) {
                AudioCacheMap found = findMap(fileName);
                if (found != null) {
                    if (found != null) {
                        // Ensure listeners are current before merging
                        found.mapListener = mapListener;
                        found.statusListener = statusListener;
                        if (found != cache && cache != null) {
                            found.mergeFrom(cache);
                        }
                        cache = found;
                        // The merged map is also registered under currentFile, so the current name
                        // keeps pointing at the map now in use.
                        registerMap(currentFile, cache);
                    }
                    // The source file in the app's private files directory is deleted
                    // asynchronously, and the delete's outcome is ignored.
                    File file = getFileStreamPath(fileName);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new AsyncFileDelete(new AsyncFileDelete.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                            }
                        }).execute(path);
                    }
                    // Flagging the name as not found and removing its registration keep
                    // loadAndMerge and findMap from offering the merged-away file again.
                    setNotFound(this, fileName);
                    if (fileName != null && fileName.length() > 0) {
                        if (cacheRegistry != null) {
                            cacheRegistry.remove(fileName);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

}
