/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping one playlist in a static field that other code reads and replaces through static
 * accessors. LOAD reads a file through a Playlist.PlaylistLoader, checks its age, hands the result
 * to AudioService and stores it. EXPAND builds a larger playlist from four string-array resources
 * and the stored playlist's metadata, then may save it; SAVE writes the stored playlist to a file.
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, so static helpers
 * can answer from any context, and reports its outcome as a local broadcast. A CANCEL intent is
 * acted on in onStartCommand, before the queue, by setting a flag and cancelling the active loader
 * and expander.
 */
package net.calsazo.abdurrahmanalossi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314651_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers in the same process through getLoadedPlaylist and
     * setLoadedPlaylist; it outlives the service, and within this class it is replaced only after
     * a successful load or expand.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; its
     * name is copied into the STATUS extra of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The action strings compared in onHandleIntent and onStartCommand are this prefix followed by
     * action.LOAD, action.EXPAND, action.SAVE or action.CANCEL, written out in full there.
     */
    private static final String ACTION_PREFIX = "net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.";
    // Intent extras use a prefix without the "Audio314651" part.
    private static final String EXTRA_PREFIX = "net.calsazo.abdurrahmanalossi.PlaylistManager.";
    /**
     * Replaced for each load or save and kept afterwards, so onStartCommand and onDestroy on the
     * main thread can mark whichever loader was created last as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; the broadcast helpers depend on onCreate having run, which Android
     * does before any intent is delivered.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio314651_PlaylistManager() {
        super("Audio314651_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 turns off the staleness
     * check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio314651_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, the loader reports an
     * error, the data is stale, or the file is missing or unreadable. Only the stale, not-found,
     * read-error and success cases change the status here; on cancel or loader error the LOADING
     * status set by the caller stands, and onHandleIntent decides what to report.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        PlaylistStatus playlistStatus;
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (this.loader.isCancelled() || this.loader.hasError()) {
                    return playlist;
                }
                // The time is taken before load, so the load's own duration counts toward age.
                // With maxAge = 86400000 and a timestamp 172800000 ms old, age exceeds maxAge and the result
                // is STALE. A timestamp in the future gives a negative age, which is also treated
                // as stale.
                long age = now - this.loader.timestamp;
                // A maximum age of zero or less disables the staleness check.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Only a fresh playlist reaches AudioService; a stale one is dropped before this
                // point.
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is reported only through the NOT_FOUND status, without a stack
                // trace.
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Reads the status last written by setStatus from the same preference file, so it answers from
     * any context in the process even while the service is not running. UNKNOWN comes back if
     * nothing was ever stored; a stored string that is not a PlaylistStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager", MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name so receivers can tell which operation failed; the
     * file name and playlist id are added only when non-null, so receivers must treat them as
     * optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus call made after setStatus
     * returns sees the new value.
     */
    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
     * broadcast, touching no file. Otherwise a new loader wraps the playlist and writes it; SAVED
     * and the saved broadcast follow only if save returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        try {
            if (this.loader != null) {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy read by readStatus
     * stay in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        persistStatus("STATUS", playlistStatus);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These three helpers read the persisted status rather than the field, so they need no service
     * instance; they see only the latest status, e.g. after a load ends in NOT_FOUND all three
     * return false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled unless the status is SAVING, in
        // which case the save is left to finish; an active expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before anything else so readers see it for the whole load. A
                // null or empty file name skips loading and ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // A missing extra means a one-day limit; createLoadIntent supplies 0, which turns
                // the limit off.
                long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // A cancel seen through the flag, the loader or the expander wins over any
                    // result: the loaded playlist is discarded and CANCELLED_LOADING is reported
                    // instead.
                    if (!(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // The stored playlist is replaced only on this success path, after
                                // AudioService was already told in loadPlaylist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
                                broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                            return;
                        }
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The status sent is the one loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, or still LOADING if the loader reported an error
                        // itself.
                        broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
                        broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            } else if ("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is stored at this moment; with none stored
                // it ends in ERROR_EXPANDING with neither file name nor id.
                Playlist current = loadedPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    boolean saveAfterExpanding = false;
                    // Absent resource ids read as 0.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // A null file name passes this test because "".equals(null) is false; the
                    // later save then rejects it with ERROR_SAVING. An empty name never triggers a
                    // save.
                    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the stored playlist's id and title and
                            // copies its author, artwork, album and genre, so the expanded
                            // playlist keeps that metadata while its tracks come from the four
                            // parallel resource arrays.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = current.author;
                                this.expander.artwork = current.artwork;
                                this.expander.album = current.album;
                                this.expander.genre = current.genre;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while tracks are being added discards the built
                    // playlist even if build returned one.
                    if (this.expander != null) {
                        if (this.expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                    // Success path: status EXPANDED, AudioService notified, stored playlist
                    // replaced by the expanded one, broadcast with the new id, then the optional
                    // save, whose outcome is broadcast separately.
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(current);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            loadedPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is stored at this moment; with none, savePlaylist ends
                // in ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
                return;
            } else {
                // Cancellation is handled in onStartCommand.
                "net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before IntentService queues it, so a
        // CANCEL can interrupt a load or expand already running on the worker thread instead of
        // waiting behind it.
        if (intent != null && "net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the service to stop; when onDestroy runs it repeats the cancellation
            // for anything still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent matches no branch
        // that acts on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
