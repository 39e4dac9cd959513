/*
 * Runs playlist loading, track expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts whose actions start with
 * getActionPrefix(). A load stores its result in the static currentPlaylist, and expand and save
 * both work on that stored playlist, so a load or setCurrentPlaylist must come first. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can read progress from any ContextWrapper. Cancel intents are handled in
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * thread checks those flags afterwards.
 */
package net.calsazo.abdurrahmanalossi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread. Sends local
 * broadcasts when a playlist has been loaded, expanded or saved, or when
 * that was not possible.
 */
public class Audioplayer_1586511117_ea04d1384c_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix joined with one of the constants below, e.g.
     * prefix + "action.LOAD"; onHandleIntent matches actions by the same concatenation.
     */
    public static String getActionPrefix() {
        return "net.calsazo.abdurrahmanalossi.Audioplayer_1586511117_ea04d1384c"
            + ".PlaylistManager.";
    }

    private static final String ACTION_CANCEL = "action.CANCEL";
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "net.calsazo.abdurrahmanalossi.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "net.calsazo.abdurrahmanalossi.Audioplayer_1586511117_ea04d1384c.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, i.e. one day; used only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Shared by load and save, since savePlaylist also assigns a new loader here; volatile because
     * onStartCommand and onDestroy read it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last written by updateStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand; the load and expand branches check it on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with other callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1586511117_ea04d1384c_PlaylistManager() {
        super(Audioplayer_1586511117_ea04d1384c_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            Audioplayer_1586511117_ea04d1384c_PlaylistManager.getActionPrefix() + ACTION_LOAD,
            null,
            context,
            Audioplayer_1586511117_ea04d1384c_PlaylistManager.class);
        intent.putExtra(
            EXTRA_FILENAME,
            filename);
        // A max age of 0 tells loadPlaylist to accept the stored playlist whatever its age.
        intent.putExtra(
            EXTRA_MAX_AGE_MILLISECS,
            0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading succeeded and its timestamp is within maxAgeMillis;
     * otherwise returns null with status set to STALE, NOT_FOUND or ERROR_LOADING. If the loader
     * reports cancellation or an error, status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading is not counted in
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = (now - loader.timestamp);
                    // Worked example with the one-day default: a timestamp one hour old gives age
                    // 3,600,000, which is within 86,400,000, so FRESH; a timestamp later than now
                    // gives a negative age and is treated as STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told on this worker thread, before the loaded broadcast
                        // is sent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; loading and expanding are stopped.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Cancellation is signalled by writing the loader state directly; the loader is
            // expected to observe it while running.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // The expander is stopped through its own cancel method rather than a state field.
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audioplayer_1586511117_ea04d1384c_PlaylistManager.getActionPrefix() + ACTION_LOAD).equals(action)) {
                // Status is set to LOADING before validation, so even a rejected filename passes
                // through LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    Audioplayer_1586511117_ea04d1384c_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename is rejected without touching the loader; broadcastError
                // leaves out the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the load result, including when a loader or expander
                    // left over from an earlier intent reports itself cancelled.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // broadcast "could not be loaded"
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(
                            Audioplayer_1586511117_ea04d1384c_PlaylistManager.getActionPrefix()
                                + BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers get the reason from the status name, e.g. STALE when the
                        // stored copy was older than the allowed age.
                        notLoadedIntent.putExtra(
                            EXTRA_STATUS,
                            status.name());
                        notLoadedIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    } else {
                        // broadcast "loaded successfully"
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(
                                Audioplayer_1586511117_ea04d1384c_PlaylistManager.getActionPrefix()
                                    + BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so receivers calling
                            // getCurrentPlaylist see it; the broadcast itself carries only the id.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(
                                EXTRA_FILENAME,
                                filename);
                            loadedIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if ((Audioplayer_1586511117_ea04d1384c_PlaylistManager.getActionPrefix() + ACTION_EXPAND).equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or setCurrentPlaylist; with
                // none stored, it reports ERROR_EXPANDING without playlist or filename extras.
                Playlist current = Audioplayer_1586511117_ea04d1384c_PlaylistManager.getCurrentPlaylist();
                Playlist playlist = current;
                boolean save = false;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is kept here because playlist may become null after expansion and is
                    // still needed for the error broadcasts.
                    String playlistId = playlist.id;
                    // Each of the four ids must name a string-array resource, because
                    // expandPlaylist passes them to getStringArray, which throws
                    // Resources.NotFoundException for an unknown id; 0 is the value used when an
                    // extra is missing.
                    int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0);
                    int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0);
                    int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                    int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0);
                    String filename = intent.getStringExtra(
                        EXTRA_FILENAME
                    );
                    // The save flag is ignored only for an empty filename; a missing (null)
                    // filename still reads it, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    if (!("".equals(filename))) {
                        save = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    }
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        // Returning here skips expansion entirely; the error broadcast above is
                        // the only notice.
                        return;
                    } else {
                        playlist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        // Broadcast "expanded successfully".
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while
                        // currentPlaylist below is replaced by the expanded result.
                        AudioService.onPlaylistExpanded(current);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                Audioplayer_1586511117_ea04d1384c_PlaylistManager.getActionPrefix()
                                    + BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving runs on the same worker thread after the expanded broadcast, so
                        // receivers see EXPANDED before SAVING or SAVED.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if ((Audioplayer_1586511117_ea04d1384c_PlaylistManager.getActionPrefix() + ACTION_SAVE).equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audioplayer_1586511117_ea04d1384c_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING
                // instead of saving.
                savePlaylist(playlist, filename);
            } else if ((Audioplayer_1586511117_ea04d1384c_PlaylistManager.getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Requires a non-null playlist and a non-empty filename; any failed check or IOException falls
     * through to the error status and broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && !(filename == null || "".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, so a cancel or onDestroy during this call
            // acts on the saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // broadcast "saved successfully"
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning skips the error path below, which would otherwise overwrite SAVED.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(
            Audioplayer_1586511117_ea04d1384c_PlaylistManager.getActionPrefix()
                + BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(
            EXTRA_FILENAME,
            filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        Intent errorIntent = new Intent();
        errorIntent.setAction(
            Audioplayer_1586511117_ea04d1384c_PlaylistManager.getActionPrefix()
                + BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is whatever updateStatus last recorded, so callers must set the error
        // status before calling this.
        errorIntent.putExtra(
            EXTRA_STATUS,
            status.name());
        if (filename != null) {
            errorIntent.putExtra(
                EXTRA_FILENAME,
                filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                EXTRA_PLAYLIST_ID,
                playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        if (playlist == null) {
            return null;
        }
        Resources res = this.getResources();
        if (res == null) {
            return null;
        }
        // The expander starts with the source playlist's id and title and the fields copied below,
        // so the built playlist keeps the same identity and metadata but gets the tracks read from
        // the four resource arrays.
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (expander != null) {
            String[] mediaFiles = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            expander.author = playlist.author;
            expander.artwork = playlist.artwork;
            expander.description = playlist.description;
            expander.baseUri = playlist.baseUri;
            // The four arrays are passed in parallel order (files, titles, descriptions, track
            // types), and the playlist returned is the result of build.
            playlist = expander.addTracks(
                mediaFiles,
                titles,
                descriptions,
                trackTypes
                ).build();
        } else {
            playlist = null;
        }
        return playlist;
    }

    private void updateStatus(PlaylistStatus value) {
        status = value;
        // Persisting lets the static readers, which have no service instance, see progress; the
        // field alone serves this instance's broadcasts.
        saveStatus(STATUS_KEY, value);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after this returns sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        // Based on the persisted status, so it reflects the last recorded step even when the
        // service is not running.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values are enum names written by
     * saveStatus, so valueOf can map them back.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(
                prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()
                ));
        }
        return result;
    }

    /**
     * Handles cancel requests right away, while an earlier intent may still
     * be processed on the worker thread.
     */
    @Override
    public int onStartCommand(Intent cmdIntent, int flags, int startId) {
        if (cmdIntent != null) {
            String action = cmdIntent.getAction();
            if ((Audioplayer_1586511117_ea04d1384c_PlaylistManager.getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // This runs on the main thread, possibly while onHandleIntent is still working on
                // an earlier intent; the volatile fields make the flag and loader state visible to
                // that thread.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels whatever loader or
                // expander is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on to the superclass, which queues it; onHandleIntent
        // then takes no action for it.
        return super.onStartCommand(cmdIntent, flags, startId);
    }
}
