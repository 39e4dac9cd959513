/*
 * Runs load, expand and save requests one after another on the IntentService worker thread and
 * reports each outcome through local broadcasts. Each step's status is kept in a volatile field
 * and also written to private shared preferences, so the static helpers can read it from any
 * ContextWrapper even after the service is destroyed. A successful load or expansion puts its
 * playlist in a static shared field, and later expand and save intents read it from there, so they
 * depend on an earlier load or a setSharedPlaylist call. Cancel intents are handled in
 * onStartCommand on the calling thread, which flags the running loader or expander instead of
 * waiting behind it in the worker queue.
 */
package net.calsazo.abdurrahmanalossi;

import static net.calsazo.abdurrahmanalossi.PlaylistStatus.*;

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

// Loads, expands and saves playlists, and broadcasts the results locally.
// The current status is kept in the shared preferences.
public class Audioplayer_1586511137_6b93fdb0c4_PlaylistManager extends IntentService {
  /**
   * Action and broadcast names share this prefix, which getActionPrefix exposes to receivers that
   * build their filters from it.
   */
  private static final String INTENT_PREFIX = "net.calsazo.abdurrahmanalossi.Audioplayer_1586511137_6b93fdb0c4.PlaylistManager.";
  private static final String CANCEL_INTENT_NAME = INTENT_PREFIX + "action.CANCEL";
  private static final String LOAD_INTENT_NAME = INTENT_PREFIX + "action.LOAD";
  private static final String EXPAND_INTENT_NAME = INTENT_PREFIX + "action.EXPAND";
  private static final String SAVE_INTENT_NAME = INTENT_PREFIX + "action.SAVE";
  private static final String BROADCAST_PLAYLIST_LOADED_NAME = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED_NAME = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED_NAME = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED_NAME = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR_NAME = INTENT_PREFIX + "broadcast.ERROR";
  /**
   * Extra keys use their own prefix, so receivers must read extras with exactly these keys rather
   * than the action prefix.
   */
  private static final String EXTRA_PREFIX = "net.calsazo.abdurrahmanalossi.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /**
   * Name of the private preferences file, where PREF_STATUS holds the current status as an enum
   * name.
   */
  private static final String PREF_NAME = "net.calsazo.abdurrahmanalossi.Audioplayer_1586511137_6b93fdb0c4.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Static, so it outlives a single service instance within the process; broadcastPlaylist and
   * broadcastPlaylistExpanded set it, and expand and save read it.
   */
  private static Playlist sharedPlaylist;

  /**
   * These fields are volatile because onStartCommand writes them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile PlaylistStatus status = UNKNOWN;
  /**
   * Once a cancel intent sets this, it stays true for the rest of this service instance, so later
   * loads and expands handled by the same instance are also reported as cancelled.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager broadcastManager;

  public static String getActionPrefix() { return INTENT_PREFIX; }

  static Playlist getSharedPlaylist() { return sharedPlaylist; }

  static void setSharedPlaylist(Playlist playlist) { Audioplayer_1586511137_6b93fdb0c4_PlaylistManager.sharedPlaylist = playlist; }

  /**
   * Returns UNKNOWN when nothing has been stored yet; storeStatus writes enum names, which valueOf
   * maps back to constants.
   */
  static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper) {
    // Note: keeps PlaylistStatus persistent across onDestroys.
    PlaylistStatus status = UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    if (preferences != null && preferences.contains(PREF_STATUS))
      status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, UNKNOWN.name()));
    return status;
  }

  /**
   * These helpers read the persisted status rather than a live service, so callers need only a
   * context.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus storedStatus = readStoredStatus(contextWrapper);
    return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus storedStatus = readStoredStatus(contextWrapper);
    return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
   * is accepted; intents without this extra fall back to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(LOAD_INTENT_NAME, null, context, Audioplayer_1586511137_6b93fdb0c4_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public Audioplayer_1586511137_6b93fdb0c4_PlaylistManager() { super("Audioplayer_1586511137_6b93fdb0c4_PlaylistManager"); }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // IntentService queues intents, so a cancel handled only in onHandleIntent would run after the
    // current job ends; acting here flags that job while it is still running.
    if (intent != null && CANCEL_INTENT_NAME.equals(intent.getAction())) {
      // Note: cancels any currently running load or expand.
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // Playlist loading
      if (LOAD_INTENT_NAME.equals(action)) {
        // LOADING is stored before the filename is checked, so observers see it even when the
        // request turns out to be invalid.
        setStatus(LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // The expander check also covers an expander left over from an earlier expand in this
          // same instance.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            // Note: broadcasts a failure if loading is cancelled.
            setStatus(CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
            if (playlist != null)
              broadcastPlaylist(filename, playlist);
            else {
              // The status carried here is the one loadPlaylist left: STALE, NOT_FOUND or
              // ERROR_LOADING, or still LOADING when the loader reported an error without
              // throwing.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_NAME);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else {
          setStatus(ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      // Playlist expanding
      else if (EXPAND_INTENT_NAME.equals(action)) {
        setStatus(EXPANDING);
        // Expansion works on the shared playlist; if none is set, the error broadcast carries
        // neither a filename nor an id.
        final Playlist originalPlaylist = getSharedPlaylist();
        if (originalPlaylist != null) {
          String playlistId = originalPlaylist.id, filename = null;
          Playlist expandedPlaylist = null;
          // Note: extracts the resource IDs from the intent extras
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off; a null filename with the flag set still passes,
          // and savePlaylist then rejects it and sets ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
          // Note: expands the playlist and broadcasts the expanded playlist via broadcastPlaylistExpanded()
          if (cancelled) {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
          }
          else
            if (originalPlaylist != null) {
              final Resources resources;
              if ((resources = getResources()) != null) {
                // Kept in a field so that a cancel intent or onDestroy can stop it while addTracks
                // is running.
                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                if (expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // The expander is built from the id and title only, so the archive and date/time
                  // settings are copied over from the original.
                  expander.archiveUrlTpl = originalPlaylist.archiveUrlTpl;
                  expander.archiveFilename = originalPlaylist.archiveFilename;
                  expander.datePattern = originalPlaylist.datePattern;
                  expander.timePattern = originalPlaylist.timePattern;
                  expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          // Cancellation is checked after building, so a cancel during addTracks gives
          // CANCELLED_EXPANDING even when a playlist was produced.
          if (expander != null && expander.isCancelled()) {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
            if (expandedPlaylist != null) {
              setStatus(EXPANDED);
              // Note: passes the original playlist to the AudioService once it was expanded.
              AudioService.onPlaylistExpanded(originalPlaylist);
              broadcastPlaylistExpanded(expandedPlaylist);
              // Saving runs after the expanded broadcast, so receivers get EXPANDED first and then
              // either a saved broadcast or an error.
              if (saveAfterExpanding)
                savePlaylist(expandedPlaylist, filename);
            } 
            else {
              setStatus(ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
        } 
        else {
          setStatus(ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      // Playlist saving
      else
        if (SAVE_INTENT_NAME.equals(action)) {
          // savePlaylist sets SAVING again, but only after its own checks pass; on bad input it
          // moves straight to ERROR_SAVING.
          setStatus(SAVING);
          savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        }
        else
          if (CANCEL_INTENT_NAME.equals(action)) {  } // Note: see onStartCommand()
    }
  }

  // Playlist loading

  private Playlist loadPlaylist(String filename, long maxAge) {
    // Returns null unless the playlist loaded without error and is fresh enough.
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so time spent reading the file is not counted toward
        // the age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasError()) {
          long age = (now - loader.timestamp);
          // Note: set maxAge to 0 to allow fetching even the oldest playlist
          if (maxAge > 0 && (age < 0 || age > maxAge)) // Note: a negative age is also treated as stale
            setStatus(STALE);
          else {
            playlist = loader.getPlaylist(this);
            setStatus(FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException notFoundException) { setStatus(NOT_FOUND); } 
      catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * The shared playlist is set before sending, so receivers that call getSharedPlaylist on receipt
   * get this playlist.
   */
  private void broadcastPlaylist(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED_NAME);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      setSharedPlaylist(playlist);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  // Playlist saving

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips the write and falls through to
    // ERROR_SAVING.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(SAVING);
      // Note: creates a new loader from the playlist to write it
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, filename);
        setStatus(SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here skips the error path; an IOException instead falls through to
        // ERROR_SAVING below.
        return;
      } catch (IOException e) { e.printStackTrace(); }
    }
    setStatus(ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED_NAME);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  // Playlist expansion

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED_NAME);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      setSharedPlaylist(playlist);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  // Shared code

  private void broadcastError(String filename, String playlistId) {
    // The broadcast takes its status from the field, so every caller sets the status before
    // calling this.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR_NAME);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The field and the preferences are updated together, so the in-process value and the value
   * readStoredStatus returns match.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus(PREF_STATUS, status);
  }

  private void storeStatus(String key, PlaylistStatus status) {
    // Note: keeps PlaylistStatus persistent across onDestroy.
    SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is already stored when the broadcast
        // after it is sent.
        editor.commit();
      }
    }
  }

  @Override
  public void onDestroy() {
    // The loader is not cancelled while saving, so a running write is allowed to finish; loads and
    // expansions are flagged as cancelled.
    if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }
}
