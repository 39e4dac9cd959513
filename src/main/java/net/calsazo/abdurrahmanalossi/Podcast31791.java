/*
 * Shows a podcast playlist in a RecyclerView and controls its playback, downloads and ringtone use
 * through two bound services: AudioService plays audio and AudioCacheService holds downloaded
 * files. onCreate either builds the playlist from resource arrays or asks
 * Podcast31791_PlaylistManager to load or expand it. That result comes back as a local broadcast
 * to PlaylistManagerReceiver, which swaps it into the list and the service. onStart binds both
 * services and registers four local receivers; onStop saves state, cancels the background
 * CacheSyncTask, then unbinds and unregisters. The fields playlist, audioService and cacheService
 * are shared by UI callbacks, receivers and CacheSyncTask, which reads them on a background
 * thread.
 */
package net.calsazo.abdurrahmanalossi;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click listener for the transport buttons and as the item click and item context
 * listener that setupList hands to the PlaylistAdapter it creates, so row taps and row menus come
 * back into onItemClick, onCreateItemContextMenu and onContextItemSelected here.
 */
public class Podcast31791 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Static, so one value serves every instance of this screen; onCreateItemContextMenu offers
     * the download-and-play and download entries (groups 11 and 12) only while it is true.
     */
    private static boolean downloadsEnabled;

    /**
     * Starts as Color.WHITE, which onCreate treats as unset and replaces with
     * ActivityLabels.getDefaultColor; the share fallbacks pass it to ActivityLabels.getLabel to
     * name this screen.
     */
    int themeColor = Color.WHITE;
    private static AndromoActivity.ParentChecker navChecker = new AndromoActivity.ParentChecker();
    /**
     * Permission request code (1 ringtone, 2 notification, 3 alarm) and row index carried across
     * the asynchronous write-settings and storage permission steps. -1 in both means nothing is
     * pending, and each result, cancel or negative button path puts them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Gate context menu groups 1 to 3 in onContextItemSelected; while one is false its case does
     * nothing, yet the item is still reported as handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the per-row share entry (group 4) both when the menu is built and when it
     * is chosen; shareMenuShown decides whether the toolbar share action survives
     * onCreateOptionsMenu.
     */
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A single Toast reused by setRepeatMode; it is created on first use and then only has its
     * text replaced before each show.
     */
    private Toast toast = null;
    private int pendingFlags = -536870913;
    private int defaultFlags = -536870913;
    /**
     * Set from onToolbarSwatchReady; a swatch value of -1 leaves the previous color in place.
     */
    private int toolbarColor;
    /**
     * The inflated content of dialog 2, kept so onPrepareDialog can fill its children and
     * onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog (id 2): setTrackInfo fills these, onPrepareDialog binds
     * them to views, and onSaveInstanceState plus onCreate carry them and the scroll offset across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row item whose info dialog 3 must fetch; non-null means a fetch is wanted or running. It is
     * saved as a parcelable, and a restored non-null value makes onCreate load the playlist with a
     * max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so cancelling the progress dialog and onDestroy can cancel it;
     * showTrackInfo clears it when a result arrives.
     */
    InfoTask pendingInfoTask;
    /**
     * Saved and restored with the instance state; isNewHtml compares a live stream uri against it
     * to decide whether a RemoteInfoTask is started.
     */
    volatile String lastHtml;
    private boolean timeBlinkState = false;
    /**
     * Created by the thread that constructs the activity, so runnables posted to it run there;
     * onPrepareDialog and showTrackInfo use it to change dialogs after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Rotation of the default display as read in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * autoPlayTrack is the row index from the launching intent's AutoPlayTrack extra, -1 for none;
     * autoPlayPending asks for row 0 instead. Both are consumed by the service connection or by
     * setupList, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers the
     * null ones and onStop unregisters and nulls them, so consecutive onStart calls never register
     * one twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart and onStop use it to register and unregister the
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when playlistConnection connects and cleared only in onDestroy, so it can still be
     * non-null after onStop has unbound the service.
     */
    private AudioService audioService;
    /**
     * The playlist shown in the list. It is replaced by the service's own instance when both are
     * the same playlist, and by the manager's playlist on a load or expand broadcast.
     */
    private Playlist playlist;
    private CacheSource cacheSource;

    /**
     * Set by cacheConnection and nulled in onStop right after the cache is saved; CacheSyncTask
     * copies it into a local before using it on its background thread.
     */
    private AudioCacheService cacheService;
    /**
     * Only the latest sync task is kept; starting a new one overwrites the field, and onStop
     * cancels whichever is current.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound tracks a live connection, while serviceBindRequested is set before bindService
     * so onStart and playTrackAt do not bind again while a connection is pending. onStop unbinds
     * when either is set. cacheBound and cacheBindRequested work the same way for the cache
     * service.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * playlistExpandable means the playlist comes from the manager's JSON file rather than being
     * built in place; needRefreshAction keeps the refresh menu item. Both are saved with the
     * instance state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * refreshItem is the inflated refresh menu item, null when it was removed; refreshSpinning
     * remembers a spin requested before the item existed so onCreateOptionsMenu can start it
     * later.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    /**
     * True while the track info dialog is open; it decides whether onPrepareDialog binds content
     * and whether the scroll offset is saved.
     */
    boolean trackInfoShowing;

    /**
     * Last status or error text put in the title view; it is saved with the instance state and
     * shown again by onCreate.
     */
    private String statusText;

    /**
     * Looked up lazily with findViewById where they are used; onStop drops trackTitleView and
     * seekBar so they are found again after restart.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Connection to AudioService. On connect it adopts the service's playlist when both are the
     * same playlist, or hands ours to a service whose playlist is missing or empty, then starts a
     * cache sync and any pending auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService, get the service instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Use the service's playlist if it is the same as ours
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as free, so ours is installed; a
                // different non-empty playlist is left untouched and nothing is adopted.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here this activity and the service refer to the same Playlist
                        // object, so current index and player state changes made through either
                        // are seen by both.
                        playlist = servicePlaylist;
                        // The same player type value is used in every intent and assignment in
                        // this activity.
                        audioService.playerType = 2;
                        audioService.setUpdateNeeded(true);
                        // Update the adapter with the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service takes our playlist object directly, which also makes both sides
                    // share one instance.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdateNeeded(true);
                }

                // Sync the cache with the playlist
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit AutoPlayTrack index wins over autoPlayPending. Both are cleared so a
                // later reconnect does not start playback again. This whole block needs a non-null
                // playlist; when the playlist arrives later, setupList performs the same auto-play
                // step.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so goto_current_track visibility reflects the newly
            // connected service.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared on disconnect; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache files, gives the adapter
     * the cache so rows can show download state, and starts a sync; on disconnect the adapter
     * loses the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to AudioCacheService, get the service instance from the binder
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // select names the shared cache file and loadAndMerge folds in this screen's own file;
            // onStart repeats the same pair when the service is already bound.
            cacheBound = true;

            // Set the cache files
            cacheService.select("audio_cache.dat");
            cacheService.loadAndMerge("Podcast31791_cache.dat");

            // Marks the service for an update only when it holds the same playlist as this screen.
            if (audioService != null) {
                if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setUpdateNeeded(true);
                }
            }

            // Update any visible items
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter reads cache status from here; a null adapter means the list was not set
            // up yet and setupList will pass the cache itself.
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }

            // Sync the cache with the playlist
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself is not cleared here; onStop nulls it after saving.
            cacheBound = false;
            cacheSource = null;

            // Update any visible items
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each tick applies the current flag and then flips it. timeBlinkState starts false, so the
     * first tick hides the time.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself every 1000
     * ms while the service reports playing, so polling stops simply by not reposting. A position
     * of -1 sets the bar to -1 and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a connected service or a seek bar it returns without reposting, which ends
            // the polling.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String timeStr = TimeFormat.formatMillis(seekPos);
                        currentTimeView.setText(timeStr);
                    }
                } else {
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                // Checked after the update, so the last position before a pause or stop is still
                // shown.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent. With flags 0 an equal existing
     * PendingIntent is returned with its old extras, so callers pass distinct request codes to
     * keep each call's track index and title.
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an AudioService PLAY intent carrying the track index, player type, playlist id,
     * manager prefix and optional title. It also embeds a PendingIntent that starts a load of
     * Podcast31791_playlist.json, so whoever handles the play intent can trigger that load without
     * this activity.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("net.calsazo.abdurrahmanalossi.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYLIST_MANAGER_PREFIX", Podcast31791_PlaylistManager.getActionPrefix());
        // A null or empty title is left out rather than sent as an empty extra.
        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TITLE", title);
        }
        Intent loadIntent = Podcast31791_PlaylistManager.createLoadIntent(context, "Podcast31791_playlist.json");
        // Each call takes a new request code so this load PendingIntent is not matched with an
        // earlier one.
        PendingIntent playlistLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
        return intent;
    }

    /**
     * Builds the text shared as "listening to". A non-empty title gets artist, album and a
     * formatted date in parentheses, followed by the uri. For example, title "T" with artist "A",
     * album "B" and no date gives "T (A, B) " plus the uri. With no title, only the uri is used. A
     * null item yields listening_to with an empty description.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.pubDate;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean havePubDate = ((pubDate != null) && (pubDate.length() > 0));
                // The parenthesised part lists whichever of artist, album and date exist, comma
                // separated and in that order; for example title T with album B and a date only
                // gives T (B, date) before the uri.
                if (haveArtist || haveAlbum || havePubDate) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (havePubDate) {
                            // The pubDate is parsed and shown as an abbreviated date in the device's
                            // locale.
                            Date date = DateParser.parse(pubDate);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (havePubDate) {
                                Date date = DateParser.parse(pubDate);
                                title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (havePubDate) {
                                Date date = DateParser.parse(pubDate);
                                title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title += ")";
                }

                // The separating space is added before the uri.
                if (title.length() > 0) {
                    trackDescription = title + " ";
                }
                trackDescription += item.uri;
            } else {
                // Without a title only a non-empty uri is used; otherwise the description stays
                // empty.
                if (item.uri != null && item.uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        // The description is substituted into the listening_to format string.
        return getString(R.string.listening_to, trackDescription);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return navChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31791_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch value of -1 is ignored so toolbarColor keeps its previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int statusBarColor) {
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Do not call the superclass!
    }

    /**
     * The request code and the index are stored first so the permission result and the rationale
     * dialog can pick them up later. The code is 1 for ringtone, 2 for notification and 3 for
     * alarm.
     */
    private void runWithStoragePermission(int permissionRequest, int trackIndex) {
        pendingRequestCode = permissionRequest;
        pendingTrackIndex = trackIndex;
        // WRITE_EXTERNAL_STORAGE is checked at run time; when it is already granted the sound is
        // set at once and the pending values are cleared.
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the permission is requested only if the user presses OK,
            // and the dialog reads pendingRequestCode at click time rather than the argument.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast31791.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button drop the pending request, so a later
                            // permission result finds nothing to do.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale needed: the system prompt is shown directly and
                // onRequestPermissionsResult finishes the job using pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        } else {
            // Codes other than 1 to 3 do nothing here, but the pending state is still cleared
            // below.
            switch (permissionRequest) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the playlist manager's LOAD action for Podcast31791_playlist.json with maxAgeMillis
     * as the MAX_AGE extra. onCreate passes one day, or 0 while track info is shown or fetched;
     * onRestart passes one day. playlistReceiver listens for the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.action.LOAD", null, this, Podcast31791_PlaylistManager.class);
        loadIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.FILENAME", "Podcast31791_playlist.json");
        loadIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument;
     * cancelListener covers dismissal without a button, such as the back key.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the mode to the service, the local playlist and the REPEAT_MODE preference, stored
     * by enum name and committed synchronously, then shows toastText unless it is null or empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The preference file is shared by name with other screens of the app, so the repeat mode
        // persists across them.
        SharedPreferences prefs = getSharedPreferences("net.calsazo.abdurrahmanalossi.SoundBoardActivity", Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Callers from the options menu pass null, which sets the mode without any toast.
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Sets up the list, restores dialog, status and refresh state, and reads AutoPlayTrack. Then
     * it either requests the saved playlist from the manager, builds a fixed playlist from
     * resource arrays, or waits for a load or expansion already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be obtained here, before onStart registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31791_activity_title);

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size changes do not resize the RecyclerView itself, which lets it skip relayout on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == Color.WHITE) {
            themeColor = ActivityLabels.getDefaultColor(this);
        }

        // See if we have saved state (coming back from another screen)
        boolean gettingTrackInfo = false;

        // Restored values let onPrepareDialog rebuild the track info dialog and let the refresh
        // spin resume once the menu exists.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a track info fetch was interrupted; it forces an
            // immediate playlist load below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows any status or error text that was on screen before recreation.
            if (statusText != null) {
                showStatusText(statusText);
            }

            // The spin flag is only replayed when onCreateOptionsMenu finds the refresh item.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we have instructions on which track to auto-play
        Intent intent = getIntent();
        // AutoPlayTrack defaults to -1, meaning no row should be played automatically.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Create the playlist or get it from the playlist manager
        if (!Podcast31791_PlaylistManager.isLoadingOrExpanding(this)) {
            // First, check to see whether there is a saved playlist that we can load
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31791_track_types, R.array.Podcast31791_track_files);
            // Expandable playlists come from the manager's JSON file, and the refresh action is
            // offered for them.
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, DateUtils.DAY_IN_MILLIS or 86400000 ms, is the usual max age; 0 is
                // passed instead while track info is shown or being fetched.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (trackInfoShowing || gettingTrackInfo) {
                    // Load right away while track info is shown or being fetched
                    maxAge = 0;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                // Non-expandable: the playlist is built here from the four resource arrays with
                // manual advance and repeat off, and the list is shown at once without the
                // manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Podcast31791/podcast_playlist_4";
                playlistExpander = playlistExpander.addTracks(this, R.array.Podcast31791_track_files, R.array.Podcast31791_track_titles,
                        R.array.Podcast31791_track_descriptions, R.array.Podcast31791_track_types);
                // The same id, modes and owner class are set in expandPlaylist, so playlists built
                // either way compare as the same playlist.
                playlistExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = "net.calsazo.abdurrahmanalossi.Podcast31791_Episode";
                playlist = playlistExpander.build();
                setupList();
            }
        } else {
            // A load or expansion is already running. With no saved state the expandable flags are
            // recomputed; with saved state the restored values stand. The list appears when the
            // manager broadcasts its result.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31791_track_types, R.array.Podcast31791_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh spin; a plain load does not.
            if (Podcast31791_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, then puts it in the track title view,
     * looking the view up first when needed.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Marks the row current on the local playlist, then, if the adapter has an item there and the
     * service is connected, installs the playlist in the service and starts PLAY. If the service
     * is not bound it binds with the same intent. Without an item or service nothing is sent,
     * although the current index has already changed.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            // The item is taken from the adapter, so a row the adapter does not know yields null
            // and nothing is played.
            item = playlistAdapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUpdateNeeded(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // getProgress returns the saved position for the uri; a negative value means none,
                // so no SEEK_TO extra is sent.
                int seekPos = cacheService.getProgress(item.uri);
                if (seekPos >= 0) {
                    intent.putExtra("net.calsazo.abdurrahmanalossi.extra.SEEK_TO", seekPos);
                }
            }
            startService(intent);
            // Cleared so the title view is looked up again on its next use.
            trackTitleView = null;
            // audioService can still be set after onStop unbound it, so binding is requested again
            // here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for TYPE_RINGTONE, the device has telephony. Each failure
     * shows a long toast; only when all pass is SetRingtoneService started with the item, playlist
     * folder and type.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type is refused.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.calsazo.abdurrahmanalossi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.calsazo.abdurrahmanalossi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.calsazo.abdurrahmanalossi.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three types used in setAsRingtone.
     */
    private String getRingtoneTypeName(int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Before Android M (API 23) there is no run-time write-settings grant, so this returns true;
     * from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount or any other state counts as not mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Lowercases the type name, giving podcast_event.
     */
    private static String getAnalyticsEventName() {
        return (("Podcast").toLowerCase() + "_event");
    }

    /**
     * Builds the managed dialogs: id 2 is the track info alert whose view is kept in
     * trackInfoView, id 3 an indeterminate progress dialog shown while info is fetched. Other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:// Track Info
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its children and onSaveInstanceState
                // can read the scroll view.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
                dialog = dlgBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear trackInfoShowing, which stops
                                // onSaveInstanceState from saving the scroll offset.
                                trackInfoShowing = false;
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }
                ).create();
                break;
            case 3:// Indeterminate progress spinner
                // The fetch itself is started in onPrepareDialog, not here, so each showing of
                // dialog 3 starts a new one.
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running task and drops the pending
                        // item; removeDialog discards the dialog so the next showDialog(3) builds
                        // a fresh one. With no task running, nothing happens.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it binds the stored strings to the views,
     * hiding each heading, divider and text whose value is null or empty. For 3 it starts the
     * matching info task for pendingTrackItem, or removes the spinner when there is nothing to
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:// Track Info
                if (trackInfoShowing && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description all follow one pattern:
                    // heading, divider and text are visible with the text set, or all three are
                    // GONE.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restores the offset saved in onSaveInstanceState; showTrackInfo
                            // resets it to 0 for a newly opened dialog. The scroll is posted to
                            // the view rather than run inside this call.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // Getting track info
                // Live streams start a RemoteInfoTask only when isNewHtml says the uri differs
                // from lastHtml; otherwise the dialog opens at once with StreamInfo.none().
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {// Internet stream?
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            // The result goes to showTrackInfo, which replaces the spinner with
                            // the info dialog.
                            RemoteInfoTask.Listener callback = new RemoteInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            RemoteInfoTask infoRequester = new RemoteInfoTask(callback);
                            pendingInfoTask = infoRequester;
                            infoRequester.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.none());
                        }
                    } else {
                        // For files, success and error both open the dialog with
                        // StreamInfo.none(), so only the item's own title and description are
                        // shown.
                        pendingTrackItem = item;
                        AudioInfo.InfoCallback callback = new AudioInfo.InfoCallback() {
                            @Override
                            public void handleAudioInfo(AudioInfo info) {
                                showTrackInfo(item, StreamInfo.none());
                            }

                            @Override
                            public void reportError(Exception e) {
                                showTrackInfo(item, StreamInfo.none());
                            }
                        };
                        // Asset paths are joined with the playlist folder when it is non-empty;
                        // for example folder sounds and uri a.mp3 open sounds/a.mp3.
                        if (item.isAsset()) { // Asset file?
                            AssetInfoTask infoRequester = new AssetInfoTask(callback);
                            pendingInfoTask = infoRequester;
                            AssetFileDescriptor afDescr = null;
                            try {
                                String filename = item.uri;
                                String path = playlist.folder;
                                if ((path != null) && !"".equals(path)) {
                                    filename = path + "/" + filename;
                                }
                                afDescr = getAssets().openFd(filename);
                                infoRequester.execute(afDescr);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                // When the asset cannot be opened, the pending state is dropped
                                // and the dialog still opens, posted so it happens after this
                                // prepare call returns.
                                pendingInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show track info anyway, without file info
                                            showTrackInfo(item, StreamInfo.none());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-stream items are read from their uri by StreamInfoTask.
                            StreamInfoTask infoRequester = new StreamInfoTask(callback);
                            pendingInfoTask = infoRequester;
                            infoRequester.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item means nothing to fetch; removal is posted because this
                    // dialog is being prepared right now.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends a fetch and swaps the spinner for the info dialog. The pending state is cleared at
     * once, while the dialog swap is posted to the handler so it runs on the handler's thread
     * after the calling code returns.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // A new dialog starts at the top; onPrepareDialog reads this value.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the title gains the current song after a blank line and the shoutcast
     * block lists status, listeners, peak, maximum and bitrate on separate lines; for example item
     * Radio and song Tune give Radio, blank line, Tune. Without it only the item title and
     * description are used.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if ((info != null) && (info != StreamInfo.none())) {
            String nl = System.getProperty("line.separator");
            // An empty song title keeps just the item title.
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + nl + nl + info.getSongTitle() : item.title;

            // A status of 0 reads as offline; any other value reads as online.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += nl + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Artist, album and year were set to empty on every path above, so their rows are always
        // hidden.
        trackInfoDescription = item.description;
    }

    /**
     * True only for a non-null uri that differs from lastHtml; while lastHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String uri) {
        return ((uri != null) && !uri.equals(lastHtml));
    }

    /**
     * False when the cache service is gone or the name is null or empty; otherwise checks the file
     * at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the pending request, then asks the user to allow system settings writes. OK opens the
     * system ACTION_MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
     * onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        pendingRequestCode = permissionRequest;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.calsazo.abdurrahmanalossi"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Request code 50 returns from the write-settings screen. The grant is checked again with
     * canWriteSettings and resultCode is not read. If granted and a request is pending, the
     * storage permission step runs next; otherwise the pending values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == 50) {
            if(canWriteSettings()) {
                // Both values must still be set; a cleared pair means the request was abandoned
                // meanwhile.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    runWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop go to the service only while it is
     * connected. Prev and next go through the service when it holds this playlist; otherwise they
     * move the local current index and redraw the list, or toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the index defaults to 0.
                intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // With the service on another playlist only the local index moves; the list is
                // redrawn so the highlighted row follows.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // The next mode is chosen from getRepeatMode(): OFF leads to ONE_TRACK, ONE_TRACK to
            // ALL_TRACKS and ALL_TRACKS to OFF, each with a toast naming the new mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Hands the playlist manager a playlist built from the expander with this screen's id and
     * modes but no tracks added. It then starts EXPAND with the four resource array ids and the
     * file name, asking for a save afterwards. The spin starts now and stops on PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31791_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Podcast31791/podcast_playlist_4";
        playlistExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = "net.calsazo.abdurrahmanalossi.Podcast31791_Episode";
        // The playlist goes through the manager's static setCurrentPlaylist, not through the
        // intent.
        Podcast31791_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31791_track_files);
        expandIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31791_track_titles);
        expandIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31791_track_descriptions);
        expandIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31791_track_types);
        expandIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.FILENAME", "Podcast31791_playlist.json");
        // The expanded playlist is saved by this request, which is why playlistReceiver saves only
        // after a plain load.
        expandIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpin();
    }

    /**
     * Moves the service onto newPlaylist while keeping its place. If the service playlist is
     * neither equal to the field playlist nor the same playlist as newPlaylist, it returns without
     * changes. Otherwise the current index is carried over when needed, the service state is
     * copied in and newPlaylist is installed. With no service playlist, newPlaylist is installed
     * as is.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Callers set the field playlist to newPlaylist first, so equality here means the
                // service already holds the same content and no index carry-over is needed.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service index is kept only while its item matches the service's current
                    // item; otherwise the item is looked up, first by item and then by uri. For
                    // example, a current uri moved from row 3 to row 5 is found at 5.
                    if ((currentIndex == -1) || !audioService.getCurrentItem().isSameItem(servicePlaylist.getItem(currentIndex))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's state so menus that read playlist.playerState see the real
                // player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Attaches a new PlaylistAdapter on first call, or gives the existing one the new playlist and
     * cache, then restores the saved scroll position. With the service connected, a pending
     * auto-play starts only if the service is stopped, or paused on another playlist, so playback
     * already running here is not interrupted.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        // The cache may still be null here; cacheConnection passes it to the adapter when it
        // connects.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    playlistAdapter.setCacheSource(cacheService);
                }
            }
        }

        // Runs after the adapter has its data, so the saved position refers to real rows.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // Should we auto-advance to this track?
            if (autoPlayTrack >= 0) {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean needToPlay = false;
                // A paused service on this same playlist is left paused; a playing service is
                // never restarted.
                if (audioService.isStopped()) {
                    needToPlay = true;
                } else {
                    if (audioService.isPaused()) {
                        if (!isOurPlaylist) {
                            needToPlay = true;
                        }
                    }
                }
                if (needToPlay) {
                    playTrackAt(autoPlayTrack);
                }

                // The explicit index is consumed even when nothing was played, so a later
                // setupList call does not play it.
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean needToPlay = false;
                    if (audioService.isStopped()) {
                        needToPlay = true;
                    } else {
                        if (audioService.isPaused()) {
                            if (!isOurPlaylist) {
                                needToPlay = true;
                            }
                        }
                    }
                    if (needToPlay) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the listIndex saved by saveListPosition, or to 0 when none is saved; the
     * preferences are private to this activity.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state name and current index,
     * for restoreListPosition; called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition() returns RecyclerView.NO_POSITION (-1) if no
            // item is completely visible. Making sure it has a minimum value of 0 (zero).
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Stored by enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 come from runWithStoragePermission. The pending request is cleared in
     * every case, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // pendingTrackIndex is read here, so it has to survive until this result; only the
        // rationale dialog's negative and cancel paths clear it earlier.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reloads the content ad into the same layout used in onCreate after the base class's delayed
     * load step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * True when the service is connected and holds the same playlist as this screen; the playback
     * receiver and the prev and next buttons use it to tell whether the service is playing this
     * list.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the rows, deletion of one of our
     * uris shows a toast, loading either cache file starts a new CacheSyncTask, and errors toast
     * their message. Registered in onStart and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update the list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if(
                    "net.calsazo.abdurrahmanalossi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                            "net.calsazo.abdurrahmanalossi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String audioUri = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
                if ((audioUri != null) && (audioUri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(audioUri);
                    }
                }
            } else if ("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.DELETED".equals(action)) {
                String audioUri = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
                if ((audioUri != null) && (audioUri.length() > 0)) {
                    if (playlist != null) {
                        // The toast shows only when the deleted uri belongs to this playlist.
                        if (playlist.indexOfUri(audioUri) != -1) {
                            Toast.makeText(Podcast31791.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME");
                if (filename != null) {
                    // Only the two files selected in cacheConnection and onStart trigger a sync;
                    // loads of other cache files are ignored.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast31791_cache.dat")) {
                        // Sync the cache with the playlist
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Do nothing
            } else if ("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.ERROR".equals(action)) {
                // An error without a message shows nothing.
                String message = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast31791.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both are accepted
     * without any action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.abdurrahmanalossi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Success - do nothing
            } else if ("net.calsazo.abdurrahmanalossi.SetRingtoneService.ERROR".equals(action)) {
                // Error - do nothing
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces ours, takes
     * repeat and shuffle from getRepeatMode and getShuffleMode, is applied to the service and
     * shown. A failed load falls back to expanding from resources, and an ERROR_EXPANDING error
     * stops the spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service playlist with
                // the old one; it is also true when the service has no playlist.
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The new playlist takes its repeat and shuffle modes from getRepeatMode and
                // getShuffleMode, not from the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast31791_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    setupList();
                    // The loaded playlist is written back to the file at once; the expanded branch
                    // skips this because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports the file was not loaded, expansion from the resource
                // arrays starts.
                expandPlaylist();
            } else if ("net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast31791_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    setupList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs whether or not an expanded playlist was available, so the spin never stays
                // on after this broadcast.
                stopRefreshSpin();
            } else if ("net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name the enum does not have.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts but drops every one of them unless the service holds this
     * screen's playlist. State changes redraw the rows, position changes update seek bar and time,
     * and errors become status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Is this our playlist?
            if (!isPlaylistActive()) {
                // Broadcasts about another screen's playlist would otherwise move this screen's
                // seek bar.
                return;
            }

            if ("net.calsazo.abdurrahmanalossi.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.STATE");
                intent.getIntExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.abdurrahmanalossi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing
            } else if ("net.calsazo.abdurrahmanalossi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPos = intent.getIntExtra("net.calsazo.abdurrahmanalossi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String timeStr = TimeFormat.formatMillis(seekPos);
                        currentTimeView.setText(timeStr);
                    }
                }
            } else if ("net.calsazo.abdurrahmanalossi.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing - wait for state to change
            } else if ("net.calsazo.abdurrahmanalossi.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and player. It unpins
     * entries whose files are gone, pins downloaded ones whose files exist, resets those without
     * files, starts queued downloads when online and marks the current track's play state. The
     * list is redrawn afterwards only if something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Returns a Boolean inside Object because the task is a raw AsyncTask.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean somethingHappened = false;
            // Read once: onStop and onDestroy set the fields to null while this may still run.
            final AudioCacheService cacheService = Podcast31791.this.cacheService;
            final AudioService audioService = Podcast31791.this.audioService;

            // Nothing to reconcile without a playlist or cache; the result is false.
            if ((playlist == null) || (cacheService == null)) {
                return somethingHappened;
            }

            // Storage readiness and connectivity are sampled once for the whole pass.
            boolean cacheUsable = NetworkState.isStorageReady();
            boolean connected = NetworkState.isOnline();

            if (audioService != null) {
                // ourPlaylist decides whether the service's current item is compared at all; for
                // another playlist AudioItem.none() is used instead.
                boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentTrack = ourPlaylist ? audioService.getCurrentItem() : AudioItem.none();
                int totalItems = playlist.size();
                // isCancelled is checked for every row, so onStop's cancel ends the loop between
                // rows.
                for (int i = 0; (i < totalItems) && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if(item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.isSameItem(currentTrack);
                        if (cacheService.contains(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // A pinned entry stays pinned only while the cache is usable and its
                            // file exists.
                            if (cacheItem.downloaded) { // Pinned?
                                boolean okToPin = cacheUsable && cachedFileExists(cacheItem.fileName);
                                if (!okToPin) {
                                    cacheService.setFlag(uri, false);
                                    somethingHappened = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) { // Pinnable?
                                // A downloaded but unpinned entry is pinned when its file exists
                                // and otherwise reset to NONE; either way the list needs a redraw.
                                boolean okToPin = cacheUsable && cachedFileExists(cacheItem.fileName);
                                if (okToPin) {
                                    cacheService.setFlag(uri, true);
                                } else { // File has disappeared or the cache can't be used
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                somethingHappened = true;
                            }
                            CacheItem.CacheStatus currentStatus = cacheItem.status;

                            // Start queued downloads when connected
                            if (connected && (currentStatus == CacheItem.CacheStatus.QUEUED)) {
                                // Queued remote, non-live items start downloading when online.
                                if (item.isRemote()) {
                                    if (!item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                            } else {
                                // A PLAYING or STREAMING mark left on any row that is not the
                                // service's current item is reset to STOPPED.
                                if ((currentStatus == CacheItem.CacheStatus.PLAYING) || (currentStatus == CacheItem.CacheStatus.STREAMING)) {
                                    if (!ourPlaylist || !isCurrent) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        somethingHappened = true;
                                    }
                                }
                            }
                        }
                        // The current row gets STREAMING or PLAYING while the service plays and
                        // PAUSED while paused; a stopped service leaves its status as it was.
                        if (ourPlaylist && isCurrent) {
                            boolean playing = audioService.isPlaying();
                            if (playing) {
                                cacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                somethingHappened = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                somethingHappened = true;
                            }
                        }
                    }
                }
            } else { // Service is not active
                // Without a service only the pin checks run; play statuses are left as they are.
                AudioItem item = null;
                int totalItems = playlist.size();
                for (int i = 0; (i < totalItems) && !isCancelled(); i++) {
                    item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (cacheService.contains(uri)) {
                            boolean okToPin = false;
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.downloaded) { // Unpin if nothing in cache
                                okToPin = cacheUsable && cachedFileExists(cacheItem.fileName);
                                if (!okToPin) {
                                    cacheService.setFlag(uri, false);
                                    somethingHappened = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                okToPin = cacheUsable && cachedFileExists(cacheItem.fileName);
                                if (okToPin) {
                                    cacheService.setFlag(uri, true);
                                } else { // File has disappeared or the cache can't be used
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                somethingHappened = true;
                            }
                        }
                    }
                }
            }

            return somethingHappened;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Unboxes the Boolean returned by doInBackground.
            boolean somethingHappened = (Boolean) result;
            if (!isCancelled() && somethingHappened) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Opens the episode screen for the tapped row through AdManager.launchAfterAd with a
     * DeferredLaunch. The playlist is passed through the manager's static setCurrentPlaylist, not
     * the intent. A negative index is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast31791_Episode.class);
        // CLEAR_TOP finishes activities above an existing episode screen in the task instead of
        // stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast31791_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.launchAfterAd(this, new DeferredLaunch(this, intent));
    }

    /**
     * Builds the menu for one row: the menu item id is the row index and the group id names the
     * action handled in onContextItemSelected. Remote, non-local, uncached items get download,
     * cancel, stream, pause, stop and rewind entries by cache status; other items get play, pause,
     * stop, rewind and delete by player state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int contextMenuItemId) {
        if (playlist == null) {
            return;
        }
        // Get the playlist item whose context menu is getting created.
        if (playlist.isValidIndex(contextMenuItemId)) {
            AudioItem item = playlist.getItem(contextMenuItemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Every entry except share needs a bound cache service.
            if (cacheService != null) {
                boolean itemIsRemote = false;
                if (item != null) {
                    itemIsRemote = item.isRemote();
                }
                // item is non-null here because itemIsRemote can only be true for a non-null item.
                if (itemIsRemote && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    if (downloadsEnabled) {
                        if (isDownloadable(item.uri)) {
                            // Download and play is hidden while the item streams; plain download
                            // still shows.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    if (isDownloading(item.uri)) {
                        menu.add(13, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    if (isStreamable(item.uri)) {
                        menu.add(14, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // Pause needs the service playing this row; stop also shows while paused, and
                    // rewind when the service position is past 0.
                    boolean ourPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (ourPlaylist && playlist.isCurrentIndex(contextMenuItemId)) {
                        if (audioService.isPlaying()) {
                            // Now playing - show "Pause"
                            menu.add(16, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        // Show "Stop" if something is happening
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            menu.add(17, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_stop);
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(18, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // For a row that is not playing, rewind shows when the cache holds a
                            // saved position above 0.
                            if (cacheService.getProgress(item.uri) > 0) {
                                menu.add(18, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean ourPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = false;
                    // With another playlist in the service, every row is treated as stopped and
                    // not current.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
                    if (ourPlaylist) {
                        isCurrentTrack = playlist.isCurrentIndex(contextMenuItemId);
                        // Uses the player state stored on the playlist object rather than asking
                        // the service.
                        playerState = playlist.playerState;
                    }
                    // Play shows for any other row and for the current row unless its state is
                    // Playing, so a Preparing track still offers play.
                    if (!isCurrentTrack || (playerState != AudioService.PlaybackState.Playing)) { // Could be preparing
                        menu.add(15, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing)) {
                            // Show "Pause"
                            menu.add(16, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            // Show "Stop" if something is happening
                            menu.add(17, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for items the cache holds.
                    boolean itemIsCached = false;
                    if (item != null) {
                        itemIsCached = cacheService.isCached(item.uri);
                    }
                    if (itemIsCached) {
                        menu.add(19, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row, with or without a cache service.
            if (shareEnabled) {
                menu.add(4, contextMenuItemId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Downloadable unless queued, downloading, downloaded or playing; false when the cache service
     * is not bound.
     */
    private boolean isDownloadable(String audioUri) {
        boolean isDownloadable = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(audioUri);
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING) ||
                    (status == CacheItem.CacheStatus.DOWNLOADED) || (status == CacheItem.CacheStatus.PLAYING)) {
                isDownloadable = false;
            } else {
                isDownloadable = true;
            }
        }
        return isDownloadable;
    }

    private boolean isDownloading(String audioUri) {
        boolean isDownloading = false;
        if (cacheService != null) {
            isDownloading = (cacheService.getStatus(audioUri) == CacheItem.CacheStatus.DOWNLOADING);
        }
        return isDownloading;
    }

    /**
     * Streamable unless already streaming, downloading, downloaded or playing; false without the
     * cache service.
     */
    private boolean isStreamable(String audioUri) {
        boolean isStreamable = false;
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(audioUri);
            if ((status == CacheItem.CacheStatus.STREAMING) || (status == CacheItem.CacheStatus.DOWNLOADING) ||
                    (status == CacheItem.CacheStatus.DOWNLOADED) || (status == CacheItem.CacheStatus.PLAYING)) {
                isStreamable = false;
            } else {
                isStreamable = true;
            }
        }
        return isStreamable;
    }

    /**
     * Dispatches by group id, with the row index as item id. Item id -1 and unknown groups go to
     * the superclass; every other case returns true even when its checks make it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Setting a sound needs write-settings access first and then storage
                    // permission; either step may defer to a dialog and resume later from the
                    // stored pending values.
                    if (canWriteSettings()) {
                        runWithStoragePermission(1, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(1, item.getItemId());
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(2, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(2, item.getItemId());
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(3, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(3, item.getItemId());
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            String track = describeTrack(audioItem);
                            if (track.length() == 0) {
                                track = getString(R.string.listening_to, ActivityLabels.getLabel(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId()); // Get audioItem with context menu
                    // Only remote, non-live items can be downloaded.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this play PendingIntent apart from earlier
                        // ones.
                        int requestCode = RequestCodes.next();
                        PendingIntent pending = pendingPlayIntent(Podcast31791.this, playlist, item.getItemId(), audioItem.title, requestCode);
                        if (pending != null) {
                            // The bound cache service receives the play PendingIntent directly;
                            // without it, a DOWNLOAD intent with the AUTOPLAY extras starts the
                            // service instead.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent("net.calsazo.abdurrahmanalossi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Start downloading
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId()); // Get audioItem with context menu
                    // Same checks as download-and-play, but no play intent is attached.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("net.calsazo.abdurrahmanalossi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancel downloading
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(item.getItemId()); // Get audioItem with context menu
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Start streaming
            case 14:
            case 15: {
                // Stream and play both go through playTrackAt, which resumes from any saved cache
                // position.
                playTrackAt(item.getItemId());
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {// Pause
                boolean ourPlaylist = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                // Pause and stop act only on the row the service is currently playing from this
                // playlist.
                boolean isCurrentTrack = ourPlaylist && playlist.isCurrentIndex(item.getItemId());
                if (isCurrentTrack) {
                    audioService.playerType = 2;
                    audioService.setUpdateNeeded(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {// Stop
                boolean ourPlaylist = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = ourPlaylist && playlist.isCurrentIndex(item.getItemId());
                if (isCurrentTrack) {
                    audioService.playerType = 2;
                    audioService.setUpdateNeeded(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {// Rewind
                if ((audioService != null) && (playlist != null)) {
                    boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = ourPlaylist && playlist.isCurrentIndex(item.getItemId());
                    boolean somethingHappened = false;
                    // Rewinding the current row seeks the service to 0 and zeroes the saved cache
                    // position; another row only has its saved position zeroed, which needs the
                    // cache service.
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setUpdateNeeded(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(item.getItemId()), 0);
                        }
                        somethingHappened = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(item.getItemId()), 0);
                            somethingHappened = true;
                        }
                    }
                    if (somethingHappened) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete goes to the bound cache service, or is sent as a DELETE intent when it is not
            // bound.
            case 19: // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId()); // Get audioItem with context menu
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.calsazo.abdurrahmanalossi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Information
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId()); // Get audioItem with context menu
                    if (audioItem != null) {
                        // The item is set before showDialog(3), whose onPrepareDialog reads it and
                        // starts the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        handled = true;
        return handled;
    }

    /**
     * Reads the play mode, binds AudioService and starts and binds AudioCacheService unless
     * already bound or pending, selects the cache files again when already bound, and registers
     * each of the four local receivers that is not yet registered.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Determine the desired player mode
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
        // playlistConnection does the rest once it connects.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.calsazo.abdurrahmanalossi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 2);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("net.calsazo.abdurrahmanalossi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is also started, so it can keep running after onStop unbinds it.
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // Already bound: the cache files are reselected so changes made while stopped are
            // merged in.
            if (cacheBound && (cacheService != null)) {
                cacheService.select("audio_cache.dat");
                cacheService.loadAndMerge("Podcast31791_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.abdurrahmanalossi.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.calsazo.abdurrahmanalossi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.calsazo.abdurrahmanalossi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.calsazo.abdurrahmanalossi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.calsazo.abdurrahmanalossi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.abdurrahmanalossi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.calsazo.abdurrahmanalossi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the sync task and unbinds
     * AudioService. It then detaches and saves the cache, unbinds the cache service, unregisters
     * the receivers and drops looked-up views. The cache must be saved before cacheService is
     * nulled below.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save the current playlist to make sure it is up-to-date.
        if (playlistExpandable && !Podcast31791_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Cancelled before the services go away, because the task reads cacheService and
        // audioService in the background.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when only a request is pending, and resets both flags so onStart binds
        // again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Detach the cache from the adapter
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheSource(null);
        }

        // Save the cache state before unbinding the service
        AudioCacheService.saveCache(Podcast31791.this, cacheService);

        // cacheService is nulled only after saveCache above has used it.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * With the refresh item present, puts the progress layout into it and clears refreshSpinning;
     * without it, leaves refreshSpinning set so onCreateOptionsMenu starts the spin once the item
     * exists.
     */
    private void startRefreshSpin() {
        refreshSpinning = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
    }

    /**
     * Removes the progress view, if the item exists, and clears the deferred flag.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Puts playlist in the manager's static slot and starts SAVE for Podcast31791_playlist.json;
     * playlistReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.action.SAVE", null, this, Podcast31791_PlaylistManager.class);
        saveIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.FILENAME", "Podcast31791_playlist.json");
        Podcast31791_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, an EXPANDED status rebuilds from the resource arrays and a
        // SAVED status reloads the file with a one-day max age; other statuses do nothing.
        if (playlistExpandable) {
            long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast31791_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows goto_current_track only when the service holds this playlist and the playlist has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean foundOurTrack = false;
            if (playlist != null) {
                if (audioService != null) {
                    boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (ourPlaylist && (currentTrack != -1)) {
                        foundOurTrack = true;
                    }
                }
            }
            item.setVisible(foundOurTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is kept only when shareMenuShown is set, and refresh only when needRefreshAction
     * is set. refreshItem is kept for the spin calls and is null when refresh is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon when shown, and removed
        // otherwise.
        if (shareMenuShown) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept for the spin calls; a spin requested before the menu existed starts
        // here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles toolbar items; ids not handled here, and repeat items without a playlist, fall
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = null;
                    switch (item.getItemId())
                    {
                        case R.id.repeat_mode_off:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                    }
                    // A null toast text sets the mode without a toast.
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.goto_current_track: {
                // Opens the episode screen for the current row only when the service holds this
                // playlist and a row is current.
                if ((playlist != null) && (audioService != null)) {
                    boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (ourPlaylist && (currentTrack != -1)) {
                        intent = new Intent(this, Podcast31791_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast31791_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                // With no current track the user gets a toast and the item still counts as
                // handled.
                if (!handled) {
                    Toast.makeText(Podcast31791.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // The position is saved before refreshing so the rebuilt list can return to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String share = "";
                // A prepared service shares its now-playing text followed by a space and the
                // current uri; for example text Song and uri u give listening_to(Song), a space
                // and u. Otherwise the local current item goes through describeTrack.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track text is skipped so it is never shared as a title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        share = describeTrack(currentItem);
                    }
                }
                // Nothing to share falls back to listening_to with this screen's label.
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, ActivityLabels.getLabel(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves everything onCreate reads back: the pending info item, track info strings and scroll,
     * refresh flags and status text. The scroll offset is written only while the dialog shows;
     * otherwise onCreate reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written only when a fetch is pending, so onCreate finds null otherwise.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels any info fetch and drops the service reference; this is the only place audioService
     * is cleared.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }
}
