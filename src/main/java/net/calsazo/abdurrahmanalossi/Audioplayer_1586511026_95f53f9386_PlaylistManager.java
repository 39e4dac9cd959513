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

/**
 * Service for managing playlists and their statuses.
 */
public class Audioplayer_1586511026_95f53f9386_PlaylistManager extends IntentService
{
   /**
    * Intent action to load a playlist from a file. Required parameters:
    * <ul>
    * <li>EXTRA_FILENAME (String)</li>
    * </ul>
    */
   private static final String ACTION_LOAD =
      "net.calsazo.abdurrahmanalossi.Audioplayer_1586511026_95f53f9386.PlaylistManager.action.LOAD";
   /**
    * Intent action to expand a loaded playlist with details retrieved from resources.
    * <p>
    * The resulting playlist is not saved unless EXTRA_SAVE_AFTER_EXPANDING is true.
    * <p>
    * Parameters:
    * <ul>
    * <li>EXTRA_FILES_RES_ID (int)</li>
    * <li>EXTRA_TITLES_RES_ID (int)</li>
    * <li>EXTRA_DESCRIPTIONS_RES_ID (int)</li>
    * <li>EXTRA_TRACK_TYPES_RES_ID (int)</li>
    * <li>EXTRA_FILENAME (String): where to save the file. Required if EXTRA_SAVE_AFTER_EXPANDING
    * is true.
    * </ul>
    */
   private static final String ACTION_EXPAND =
      "net.calsazo.abdurrahmanalossi.Audioplayer_1586511026_95f53f9386.PlaylistManager.action.EXPAND";
   /**
    * Intent action to save a playlist to a file.
    * <p>
    * Required parameters:
    * <ul>
    * <li>EXTRA_FILENAME (String)</li>
    * </ul>
    * <p>
    * The playlist to be saved is the shared one, as returned by getSharedPlaylist().
    */
   private static final String ACTION_SAVE =
      "net.calsazo.abdurrahmanalossi.Audioplayer_1586511026_95f53f9386.PlaylistManager.action.SAVE";
   /**
    * Intent action to attempt to cancel the loading and/or expanding of a playlist.
    */
   private static final String ACTION_CANCEL =
      "net.calsazo.abdurrahmanalossi.Audioplayer_1586511026_95f53f9386.PlaylistManager.action.CANCEL";
   /**
    * Common prefix for the operation intents.
    */
   private static final String ACTION_PREFIX =
      "net.calsazo.abdurrahmanalossi.Audioplayer_1586511026_95f53f9386.PlaylistManager.";
   /**
    * Name of the shared preferences file where the status is saved under STATUS_KEY, as one of
    * the values of the PlaylistStatus enum.
    */
   private static final String STATUS_PREF =
      "net.calsazo.abdurrahmanalossi.Audioplayer_1586511026_95f53f9386.PlaylistManager";


   /**
    * Status key (in the status shared preferences file).
    */
   private static final String STATUS_KEY = "STATUS";
   /**
    * Key for the name of the file with the playlist to be loaded, or where to save it.
    * Required as a parameters of ACTION_LOAD, ACTION_EXPAND (if EXTRA_SAVE_AFTER_EXPANDING is
    * true), and ACTION_SAVE. Also used for the filename in broadcasts.
    */
   private static final String EXTRA_FILENAME =
      "net.calsazo.abdurrahmanalossi.PlaylistManager.extra.FILENAME";
   /**
    * Key for the ID of the string array with the files to include in the expanded playlist.
    * Required as a parameter of ACTION_EXPAND.
    */
   private static final String EXTRA_FILES_RES_ID =
      "net.calsazo.abdurrahmanalossi.PlaylistManager.extra.FILES_RES_ID";
   /**
    * Key for the ID of the string array with the titles to include in the expanded playlist.
    * Required as a parameter of ACTION_EXPAND.
    */
   private static final String EXTRA_TITLES_RES_ID =
      "net.calsazo.abdurrahmanalossi.PlaylistManager.extra.TITLES_RES_ID";
   /**
    * Key for the ID of the string array with the descriptions to include in the expanded
    * playlist. Required as a parameter of ACTION_EXPAND.
    */
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "net.calsazo.abdurrahmanalossi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   /**
    * Key for the ID of the string array with the track types of the tracks to include
    * in the expanded playlist. Parameter of ACTION_EXPAND.
    */
   private static final String EXTRA_TRACK_TYPES_RES_ID =
      "net.calsazo.abdurrahmanalossi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /**
    * Key for a flag indicating whether to save the expanded playlist to a file or not.
    * Optional parameter of ACTION_EXPAND, the default value is false. If it is present and true,
    * EXTRA_FILENAME must also be present, or else the playlist is not saved.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "net.calsazo.abdurrahmanalossi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Key for the maximum age in milliseconds of the playlist when loading it. If zero or less,
    * it is ignored. Optional parameter of ACTION_LOAD, the default value is one day.
    */
   private static final String EXTRA_MAX_AGE_MILLISECS =
      "net.calsazo.abdurrahmanalossi.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
    * Action for broadcast if the playlist is successfully loaded from file.
    * Returns, as extras, the filename and the playlist ID. The extra keys are:
    * - EXTRA_FILENAME for the filename.
    * - EXTRA_PLAYLIST_ID for the playlist ID.
    */
   private static final String BROADCAST_PLAYLIST_LOADED =
      "net.calsazo.abdurrahmanalossi.Audioplayer_1586511026_95f53f9386.PlaylistManager.broadcast.PLAYLIST_LOADED";
   /**
    * Action for broadcast if the playlist is successfully expanded.
    * Returns, as an extra, the playlist ID under the key EXTRA_PLAYLIST_ID.
    */
   private static final String BROADCAST_PLAYLIST_EXPANDED =
      "net.calsazo.abdurrahmanalossi.Audioplayer_1586511026_95f53f9386.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   /**
    * Action for broadcast if an operation failed or was cancelled.
    * Returns, as extras, the status and, if known, the file name and the playlist ID. The extra
    * keys are:
    * - EXTRA_STATUS for the PlaylistManager status value when error was issued.
    * - EXTRA_FILENAME for the filename.
    * - EXTRA_PLAYLIST_ID for the playlist ID.
    */
   private static final String BROADCAST_ERROR =
      "net.calsazo.abdurrahmanalossi.Audioplayer_1586511026_95f53f9386.PlaylistManager.broadcast.ERROR";
   /**
    * Action for broadcast when the playlist has been saved.
    * Returns, as an extra, a string with the filename of the file where it was saved.
    */
   private static final String BROADCAST_PLAYLIST_SAVED =
      "net.calsazo.abdurrahmanalossi.Audioplayer_1586511026_95f53f9386.PlaylistManager.broadcast.PLAYLIST_SAVED";
   /**
    * Action for broadcast when the playlist could not be loaded.
    * Returns, as extras, the status and the filename.
    */
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "net.calsazo.abdurrahmanalossi.Audioplayer_1586511026_95f53f9386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   /**
    * Key for retrieving the PlaylistManager status in broadcasts.
    */
   private static final String EXTRA_STATUS =
      "net.calsazo.abdurrahmanalossi.PlaylistManager.extra.STATUS";
   /**
    * Key for retrieving the playlistId in broadcasts.
    */
   private static final String EXTRA_PLAYLIST_ID =
      "net.calsazo.abdurrahmanalossi.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * Manager status.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * If the user has cancelled any operation in course.
    */
   private volatile boolean cancelled;
   /**
    * Playlist global instance, so it can be retrieved from a stopped activity, if it was successfully
    * retrieved.
    */
   private static Playlist sharedPlaylist;
   /**
    * Facility for sending broadcasts.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * The loader instance.
    */
   private volatile Playlist.PlaylistLoader loader;
   /**
    * The expander instance.
    */
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Constructor.
    */
   public Audioplayer_1586511026_95f53f9386_PlaylistManager()
   {
      // The name is given to the IntentService worker thread. Intents are handled one at a time on
      // that thread, in arrival order.
      super("Audioplayer_1586511026_95f53f9386_PlaylistManager");
   }

   /**
    * Returns the prefix of the operation actions.
    * @return The action prefix.
    */
   public static String getActionPrefix()
   {
      // Every action and broadcast string in this class begins with this prefix, so a receiver can
      // match all of them with one startsWith test.
      return ACTION_PREFIX;
   }

   /**
    * Creates an intent to load the playlist from a file.
    * @param context The application context.
    * @param filename Name of the playlist file.
    * @return The intent.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      // This is an explicit intent, so it reaches only this service whatever the action string is.
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586511026_95f53f9386_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // Pass 0 as the maximum age limit, so the age of the playlist is ignored.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the status of the playlist manager, which might have been in the middle of a background
    * operation when last closed. Uses a shared preferences file to save the state.
    * @param context The application context.
    * @return The status.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      // If nothing has been stored yet, the result is UNKNOWN.
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains(STATUS_KEY))
      {
         // valueOf needs an exact constant name. setStatus only ever stores PlaylistStatus.name(),
         // so the stored value parses back.
         result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
      return result;
   }

   /**
    * Determines whether the playlist manager is in the EXPANDING state as saved in the shared
    * preferences of this class.
    * @param context The application context.
    * @return true if expanding, false if not.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      // This reads the persisted status, not the instance field, so it works without a reference
      // to the running service.
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }

   /**
    * Determines whether the playlist manager is in the LOADING  or EXPANDING state as saved in the
    * shared preferences of this class.
    * @param context The application context.
    * @return true if loading or expanding, false if not.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * Determines whether the playlist manager is in the SAVING or EXPANDING state as saved in the
    * shared preferences of this class.
    * @param context The application context.
    * @return true if saving or expanding, false if not.
    */
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * Returns the loaded playlist if available. Meant to be used immediately after the
    * playlist has been loaded and no other playlist operation has taken place.
    * @return An instance of Playlist, or null if none is available.
    */
   static Playlist getSharedPlaylist()
   {
      // This is static so it outlives the activity that started the load. Each successful load or
      // expand replaces it.
      return sharedPlaylist;
   }

   /**
    * Sets the given playlist as the shared one.
    * @param sharedPlaylist The playlist to be shared.
    */
   static void setSharedPlaylist(Playlist sharedPlaylist)
   {
      Audioplayer_1586511026_95f53f9386_PlaylistManager.sharedPlaylist = sharedPlaylist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // All broadcast helpers use this manager. IntentService calls onCreate before the first
      // onHandleIntent, so it is set by then.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Saves the given playlist to the given filename. Should be called only after a load or an expand
    * operation, while no new load or expand operations have taken place.
    * @param playlist The playlist that will be saved to file.
    * @param filename The filename for saving the playlist.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      // Begin saving the playlist to file, if the playlist is not null.
      if(playlist != null && filename != null && !"".equals(filename))
      {
         // Passing this status lets onDestroy recognise a save in progress and leave the loader
         // alone.
         setStatus(PlaylistStatus.SAVING);
         // The same loader field is reused for writing, so a cancel that arrives during the save
         // reaches this loader.
         loader = new Playlist.PlaylistLoader(playlist);
         if(loader == null)
         {
            return;
         }
         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         }
         catch(IOException e)
         {
            // Fall through to setting the status and broadcasting.
            e.printStackTrace();
         }
      }
      // If the code did not return earlier, then there was an error.
      setStatus(PlaylistStatus.ERROR_SAVING);
      // This is reached when the playlist or filename is null or empty, or the write fails. The
      // filename may be null, and no playlist ID is sent.
      broadcastError(filename, null);
   }

   @Override
   public void onDestroy()
   {
      // If saving, just let it finish with the loader's reference.
      if(status != PlaylistStatus.SAVING)
      {
         // A save is left to finish. Only a running or pending load is marked cancelled.
         if(loader != null && (loader.isRunning() || loader.isPending()))
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if(expander != null && (expander.isRunning() || expander.isPending()))
      {
         // An expansion is cancelled whatever the status is.
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Handles the load, expand and save intents on the worker thread, and broadcasts the result.
    * @param intent The operation and its parameters.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if(intent != null)
      {
         final String action = intent.getAction();
         if(ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Maximum age set in ms, but zero or less means no limit. Defaults to one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            if(filename != null && !"".equals(filename))
            {
               playlist = loadPlaylist(filename, maxAgeMillis);
            }
            else
            {
               // Call broadcastError() without a playlistID because it should be null anyway.
               setStatus(PlaylistStatus.ERROR_LOADING);
               // A null or empty filename fails at once with ERROR_LOADING, before any loader is
               // created.
               broadcastError(filename, null);
               return;
            }
            // A cancelled load also makes loadPlaylist return null. This test must come before the
            // null check so the result is reported as CANCELLED_LOADING rather than
            // PLAYLIST_NOT_LOADED.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }
            if(playlist != null)
            {
               if (playlist != null) {
                  final Intent statusIntent = new Intent();
                  statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Save the playlist to be picked up by the service's client.
                  sharedPlaylist = playlist;
                  statusIntent.putExtra(EXTRA_FILENAME, filename);
                  statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(statusIntent);
               }
               return;
            }
            else
            {
               final Intent statusIntent = new Intent();
               statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The status carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
               // ERROR_LOADING.
               statusIntent.putExtra(EXTRA_STATUS, status.name());
               statusIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(statusIntent);
            }
            return;
         } //(ACTION_LOAD.equals(action)
         else if(ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expanding needs a previously loaded shared playlist. Without one, the result is
            // ERROR_EXPANDING with neither filename nor ID.
            final Playlist oldPlaylist = sharedPlaylist;
            if(oldPlaylist != null)
            {
               final String playlistId = oldPlaylist.id;
               // All four array IDs are needed. The default of 0 is not a valid resource ID for
               // getStringArray.
               final int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descrResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               boolean saveAfterExpanding = false;
               // An empty filename turns off saving. A null filename still reads the flag, and
               // savePlaylist then reports ERROR_SAVING.
               if(!"".equals(filename))
               {
                  saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }
               if(cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldPlaylist.id);
                  return;
               }
               else if(oldPlaylist != null)
               {
                  final Resources res = getResources();
                  if(res != null)
                  {
                     // Only the ID and title go to the constructor. The other fields are copied
                     // below.
                     expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                     if(expander != null)
                     {
                        final String[] files = res.getStringArray(fileResourceId);
                        final String[] titles = res.getStringArray(titleResourceId);
                        final String[] descriptions = res.getStringArray(descrResourceId);
                        final String[] trackTypes = res.getStringArray(trackTypesResourceId);
                        // Pass on the settings from the old playlist to the expanded playlist.
                        expander.description = oldPlaylist.description;
                        expander.artwork = oldPlaylist.artwork;
                        expander.author = oldPlaylist.author;
                        expander.category = oldPlaylist.category;
                        playlist = expander.addTracks(files, titles, descriptions,
                           trackTypes).build();
                     }
                  }
               }
               // Cancellation is checked before the result, so a cancelled expansion is reported
               // as CANCELLED_EXPANDING even when a playlist came back.
               if(expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }
               else if(playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // Notify AudioService and the main activity, and then save to file if requested.
                  AudioService.onPlaylistExpanded(oldPlaylist);
                  if(playlist != null)
                  {
                     final Intent statusIntent = new Intent();
                     statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Save the playlist to be picked up by the service's client.
                     sharedPlaylist = playlist;
                     statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(statusIntent);
                  }
                  if(saveAfterExpanding)
                  {
                     // The status then goes from EXPANDED to SAVING, and ends as SAVED or
                     // ERROR_SAVING.
                     savePlaylist(playlist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } //(ACTION_EXPAND.equals(action)
         else if(ACTION_SAVE.equals(action))
         {
            // savePlaylist sets SAVING again. A null shared playlist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(sharedPlaylist, filename);
            return;
         }
         else if(ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand().
         }
      }
   }

   /**
    * Loads a playlist from a file.
    * @param filename Name of the file where the playlist is saved.
    * @param maxAgeMillis If the playlist is older than this in milliseconds, it not loaded.
    * @return The playlist, or null if it was not loaded.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      // A new loader is made for each load so a cancel intent reaches the one that is currently
      // reading.
      loader = new Playlist.PlaylistLoader();
      if(loader != null)
      {
         try
         {
            // Before loading the playlist, check its freshness.
            final long currentMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // After a cancel or stop, the status is left as LOADING and null is returned. The
            // caller reports the cancellation.
            if(loader.isCancelled() || loader.hasError())
            {
               // Cancelled or failed.
               return null;
            }
            // Example: now = 1000000 and timestamp = 400000 gives an age of 600000 ms. A timestamp
            // later than the start of the read gives a negative age, which counts as STALE.
            final long ageInMillis = currentMillis - loader.timestamp;
            // Zero or negative value for maxAgeMillis means age is ignored.
            if(maxAgeMillis > 0L)
            {
               // If ageInMillis is negative it means the file was saved later than the
               // time when it was being read.
               if(ageInMillis < 0L || ageInMillis > maxAgeMillis)
               {
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }
            }
            // The playlist is built only after the age check passes, so a stale file is never
            // built or sent to AudioService.
            final Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Send the newly loaded playlist, if any, to AudioService.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         }
         catch(FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return null;
   }

   /**
    * Handles cancel intents at once, before they are queued for onHandleIntent().
    * @return int as of superclass method.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if(intent != null)
      {
         final String action = intent.getAction();
         if(ACTION_CANCEL.equals(action))
         {
            // This runs on the main thread as the intent arrives. A queued cancel would only run
            // after the current operation had finished.
            cancelled = true;
            if(loader != null)
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null)
            {
               expander.cancel();
            }
            // onDestroy cancels any running loader and expander again.
            stopSelf();
         }
      }
      // The cancel intent is still queued, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Sets the status, to be used by other application components.
    * @param status New status.
    */
   private void setStatus(PlaylistStatus status)
   {
      // The field serves this instance. The preferences serve readStatus callers elsewhere.
      this.status = status;
      saveStatus(STATUS_KEY, status);
   }

   /**
    * Saves the given status.
    * @param key Key for the item to save.
    * @param value Status to save.
    */
   private void saveStatus(String key, PlaylistStatus value)
   {
      final SharedPreferences prefs = getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
      if(prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString(key, value.name());
            // commit() writes synchronously, so readStatus sees the new status as soon as
            // setStatus returns.
            editor.commit();
         }
      }
   }

   /**
    * Sends an error broadcast.
    * @param filename File that had a problem being used.
    * @param playlistId ID of the playlist concerned.
    */
   private void broadcastError(String filename, String playlistId)
   {
      final Intent statusIntent = new Intent();
      statusIntent.setAction(BROADCAST_ERROR);
      statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status comes from the field, so every caller sets the status before calling this.
      statusIntent.putExtra(EXTRA_STATUS, status.name());
      // A null filename or ID is left out, so receivers find the extra absent rather than null.
      if(filename != null)
      {
         statusIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if(playlistId != null)
      {
         statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(statusIntent);
   }

   /**
    * Sends a broadcast warning that the playlist has been successfully saved.
    * @param filename Name of the file where the playlist was saved.
    */
   private void broadcastPlaylistSaved(String filename)
   {
      final Intent statusIntent = new Intent();
      statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
      statusIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(statusIntent);
   }
}
