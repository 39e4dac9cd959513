/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to this app's receivers by local broadcast. Each step records a
 * PlaylistStatus in the volatile status field and in private shared preferences, so other
 * components can poll it through the static getStatus and is… helpers without binding to the
 * service. A successful load or expand stores its playlist in the static currentPlaylist, which
 * later expand and save requests read. Cancel intents are caught in onStartCommand on the main
 * thread, so they can flag the loader, the expander and the cancelled field while a worker request
 * is still running.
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

public class Podcast31791_PlaylistManager extends IntentService
{
    /**
     * Extras use a shorter prefix than actions, so senders must build keys from these constants
     * and not from ACTION_PREFIX.
     */
    final static String ACTION_PREFIX = "net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.";
    final static String EXTRA_PREFIX = "net.calsazo.abdurrahmanalossi.PlaylistManager.";

    final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    final static String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Preference file and key under which setStatus persists the status name for getStatus to
     * read.
     */
    static final String SHARED_PREF_PLAYLIST_MANAGER = "net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager";
    static final String SHARED_PREF_PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * These actions go out through LocalBroadcastManager, so only receivers registered in this app
     * process get them.
     */
    static final String BROADCAST_ACTION_PREFIX = "net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.broadcast.";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * The loader of the current load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from the main thread while the worker uses it; volatile for that
     * cross-thread access.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent on the main thread and read by the worker between steps.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance of the service and stays set while the class is
     * loaded; written on a successful load or expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    public Podcast31791_PlaylistManager()
    {
        super("Podcast31791_PlaylistManager");
    }


    /**
     * Sets a maximum age of 0, which loadPlaylist treats as no limit, so the stored playlist is
     * used however old it is. An intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Podcast31791_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }


    /**
     * Returns null when the data is stale, missing or unreadable, each with its own status. It
     * also returns null when the loader reports cancelled or an error, but then sets no status and
     * the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        long timeNow;

        Playlist newPlaylist = null;

        // A new loader per request, stored in the field before loading so a cancel arriving
        // meanwhile can reach it.
        store = new Playlist.PlaylistLoader();
        if (store == null)
        {
            return newPlaylist;
        }

        try
        {
            // The time is taken before loading, so the age is measured from when the request
            // started.
            timeNow = System.currentTimeMillis();

            store.load(this, filename);
            if (store.isCancelled() || store.hasError())
            {
                return newPlaylist;
            }

            // Example: maxAge is 86,400,000 (one day) and the stored timestamp is 90,000,000 ms
            // before timeNow, so age exceeds maxAge and the result is STALE. A negative age
            // (timestamp after now) is also stale, and a maxAge of 0 or less skips the check.
            long ageMillisecs = (timeNow - store.timestamp);
            if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
            {
                // Stored data is older than the allowed age.
                setStatus(PlaylistStatus.STALE);
                return newPlaylist;
            }

            newPlaylist = store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(newPlaylist);
        }
        catch (FileNotFoundException fileEx)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException exLoad)
        {
            exLoad.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }


    /**
     * Reads the persisted status, so it works from any ContextWrapper without a service instance;
     * UNKNOWN when nothing was stored yet. The stored text must be a PlaylistStatus constant name,
     * as setStatus writes it, because valueOf throws on anything else.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus resValue = PlaylistStatus.UNKNOWN;
        String resStatus;

        SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
        if ((pref != null) && pref.contains(SHARED_PREF_PLAYLIST_MANAGER_STATUS))
        {
            resStatus = pref.getString(SHARED_PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
            resValue = PlaylistStatus.valueOf(resStatus);
        }

        return resValue;
    }


    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The filename, which may be null, is sent under EXTRA_FILENAME. The current status goes along
     * so receivers can tell which step failed.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // The status is read from this instance's field, so callers set the failing status before
        // broadcasting.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    private void putStatusPreference(String key, PlaylistStatus status)
    {
        // commit() writes to disk before returning; it runs from setStatus on the worker thread.
        SharedPreferences pref = getSharedPreferences(SHARED_PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null)
            {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }


    /**
     * Lets other components supply the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist aPlaylist)
    {
        currentPlaylist = aPlaylist;
    }


    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast
     * without touching storage. Otherwise the playlist is wrapped in a new loader that also
     * becomes the store field.
     */
    private void savePlaylist(Playlist aPlaylist, String filename)
    {
        if ((aPlaylist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(aPlaylist);
        if (store == null)
        {
            return;
        }

        try
        {
            store.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException exSave)
        {
            exSave.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Field and preference are updated together, so getStatus seen from outside matches what this
     * instance broadcasts.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatusPreference(SHARED_PREF_PLAYLIST_MANAGER_STATUS, status);
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * These helpers read the stored value, so a LOADING, SAVING or EXPANDING status stays reported
     * until the next setStatus overwrites it.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast uses this manager; onCreate runs before any onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone so a save in progress is not marked
        // cancelled; a running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if ((store != null) && (store.isRunning() || store.isPending()))
            {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // LOADING is set first so isLoadingOrExpanding reports true for the whole request,
                // including the failure paths below that overwrite it.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist because it returns null for a cancelled loader
                // without setting a status; here LOADING becomes CANCELLED_LOADING. The expander
                // check also catches a cancelled expander left from an earlier expand request.
                if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist != null)
                {
                    if (newPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only when loading succeeded.
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                    // the loader reported cancelled or an error.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once, so a setCurrentPlaylist call during expansion does not change which
                // playlist is expanded.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                Playlist newPlaylist = null;

                // Resource ids of the string arrays holding the entries to add.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Each id must name a string array resource; getStringArray throws
                // Resources.NotFoundException for an id with no resource, such as the default 0.
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: an empty filename forces false whatever the extra says; a null filename
                // keeps the extra, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(newFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // The expander is created with the old playlist's id and title and kept in
                        // the field so cancel and onDestroy can reach it.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null)
                        {
                            String[] aFiles = res.getStringArray(filesResId);
                            String[] aTitles = res.getStringArray(titlesResId);
                            String[] aDescriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);

                            // Carry the old playlist's entries over to the expander.
                            expander.files = oldPlaylist.files;
                            expander.titles = oldPlaylist.titles;
                            expander.descriptions = oldPlaylist.descriptions;
                            expander.trackTypes = oldPlaylist.trackTypes;

                            // The four resource arrays go to addTracks, and build yields the
                            // playlist that will replace currentPlaylist.
                            newPlaylist = expander.addTracks(aFiles, aTitles, aDescriptions, types).build();
                        }
                    }
                }

                // Checked after build because a cancel from the main thread may arrive during
                // expansion.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist, before currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (newPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The saved playlist is the expanded one; status runs EXPANDED, SAVING, then
                    // SAVED or ERROR_SAVING, and the EXPANDED broadcast has already gone out.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(newPlaylist, newFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // If currentPlaylist is null, savePlaylist turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist oldPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(oldPlaylist, filename);
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
                cancelled = true;
                if (store != null)
                {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf() asks the service to stop, after which onDestroy cancels a running
                // expander.
                stopSelf();
            }
        }

        // Every intent, a cancel included, is passed on and queued for onHandleIntent, where a
        // cancel action matches no branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
