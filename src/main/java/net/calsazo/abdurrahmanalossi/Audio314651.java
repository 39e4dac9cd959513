/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService through action
 * intents. A player bar (seek bar, times, title, play/pause, shuffle and repeat indicators) is
 * kept in step by local broadcasts from that service. The playlist is built straight from resource
 * arrays when static, or fetched through Audio314651_PlaylistManager when expandable. In that case
 * playlists pass between the two through the manager's static setLoadedPlaylist/getLoadedPlaylist,
 * and replies arrive as PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts. onStart binds the player
 * and registers three receivers; onStop unbinds, unregisters and, for expandable playlists, asks
 * the manager to save. Row context menus open a track-info dialog, set a track as ringtone,
 * notification or alarm after permission prompts, share it, or drive AudioCacheService downloads,
 * and shuffle and repeat modes persist in SharedPreferences.
 */
package net.calsazo.abdurrahmanalossi;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshAdapter passes this activity to PlaylistAdapter more
 * than once.
 */
public class Audio314651 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker navChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityLabels.getDefaultColor, and the
	 * share fallbacks use it to fetch the activity label.
	 */
	int accentSwatch = -1;
	/**
	 * Set only by onToolbarSwatchReady when a real swatch color arrives, and then painted onto the
	 * player bar.
	 */
	private int toolbarColor;
	/**
	 * Replaced by applyThemeColors from the toolbar theme or the swatch text color; the initial
	 * value holds only until onCreate runs that method.
	 */
	private int activeColor = -536870913;
	/**
	 * Derived from activeColor in applyThemeColors and used for the shuffle and repeat indicators
	 * when their mode is off.
	 */
	private int inactiveColor = -536870913;

	// The intent requests descriptions.
	private static final int REQUEST_SAVE_RINGTONE = 1;
	/**
	 * Values 1 to 3 are also passed as the requestCode to ActivityCompat.requestPermissions, so
	 * onRequestPermissionsResult switches on them to choose the sound type.
	 */
	private static final int REQUEST_SAVE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SAVE_ALARM_SOUND = 3;
	/**
	 * Used only with startActivityForResult for the system write-settings screen; it differs from
	 * 1 to 3 so onActivityResult can tell this return apart.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Dialog IDs.
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Preparing the wait dialog in onPrepareDialog starts the info lookup, and each lookup path
	 * ends with removeDialog so the next showDialog builds and prepares it again.
	 */
	private static final int DIALOG_TRACK_INFO_WAIT = 3;

	// Context menu groups.
	private static final int MENU_CONTEXT_FILE_RINGTONE = 1;
	/**
	 * Each context item stores its action as the group id and the row position as the item id;
	 * onContextItemSelected reads both.
	 */
	private static final int MENU_CONTEXT_FILE_NOTIFICATION = 2;
	private static final int MENU_CONTEXT_FILE_ALARM = 3;
	private static final int MENU_CONTEXT_SHARE = 4;
	private static final int MENU_CONTEXT_FILE_INFO = 6;
	/**
	 * Groups from here down are acted on in onContextItemSelected by row index, mostly through the
	 * player service or the cache service.
	 */
	private static final int MENU_CONTEXT_PLAY_AFTER_DOWNLOAD = 11;
	private static final int MENU_CONTEXT_DOWNLOAD_FOR_PLAY = 12;
	private static final int MENU_CONTEXT_CANCEL_QUEUED_DOWNLOAD = 13;
	private static final int MENU_CONTEXT_PLAY = 14;
	private static final int MENU_CONTEXT_PLAY_STREAM = 15;
	private static final int MENU_CONTEXT_PAUSE_PLAYING = 16;
	private static final int MENU_CONTEXT_STOP_PLAYING = 17;
	private static final int MENU_CONTEXT_SEEK_TO_START = 18;
	private static final int MENU_CONTEXT_DELETE_CACHED = 19;

	/**
	 * -1 means no save is pending; together with pendingTrackIndex it carries a ringtone,
	 * notification or alarm request across the permission dialogs and the settings screen, and
	 * every outcome resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	// Toast for showing messages.
	private Toast toast = null;
	// App behavior options.
	private boolean ringtoneEnabled = true;
	/**
	 * Each flag both adds its context-menu entry and is checked again when that entry is selected.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Last text written to the title view; it is saved in the bundle and compared with
	 * R.string.no_track to decide whether newer text may replace it.
	 */
	private String statusText;

	// Audio player service
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before onServiceConnected, so onStart does not bind
	 * twice and onStop unbinds even if the connection never finished.
	 */
	private boolean bindRequested = false;
	/**
	 * Comes from the binder in onServiceConnected and may be null, so most uses check it first;
	 * onDestroy clears it.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// serviceRef.get() may yield null, which the null checks below and across the activity
			// allow for.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Runs before any playlist sync so the bar reflects the service's state at once.
			updatePlayerUi();
			// A service paused on this activity's playlist makes the current time blink.
			if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
				startTimeBlinking();
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or absent service playlist is replaced with this activity's; a
				// non-empty one is adopted only when it is the same playlist.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// If the service has a matching playlist, make this activity's
					// playlist the service's one.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's instance means index and state changes the
						// service makes show in the list, so the adapter is pointed at the same
						// object.
						playlist = servicePlaylist;
						// Every hand-over of a playlist to the service in this class also resets
						// playerType to 0 and calls setUpdateNeeded(false).
						audioService.playerType = 0;
						audioService.setUpdateNeeded(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// If the service has no playlist, give it this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setUpdateNeeded(false);
				}
				// autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is
				// consumed once here; for example an extra of 3 calls playTrack(3) and resets the
				// field to -1, so a later reconnect does not replay it.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Runs last so the indicators reflect whichever playlist is now in use.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * -1 means no track to start automatically.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	// Audio cache service
	private boolean cacheBound;
	/**
	 * Filled by cacheConnection; when it is null the context actions start AudioCacheService with
	 * intents instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaylistCacheTask cacheTask;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// Set the names of the persistence files for the cache items
			// and for the playlist.
			audioCacheService.select("audio_cache.dat");
			// The cache list file is selected first, then this activity's own cache file is merged
			// into it.
			audioCacheService.loadAndMerge("Audio314651_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Clearing cacheSource keeps it from outliving the cache connection.
			cacheSource = null;
		}
	};

	// The audio playlist.
	private Playlist playlist;
	/**
	 * Reset whenever the cache service disconnects.
	 */
	private CacheSource cacheSource;
	/**
	 * True when the track type array marks the playlist as dynamic; it chooses between the
	 * playlist manager and a playlist built straight from resources, and is saved in the bundle.
	 */
	private boolean playlistExpandable;

	// Audio track info.
	private View trackInfoView;
	/**
	 * True while the info dialog is up; the dialog's OK and cancel clear it, and the bundle keeps
	 * it across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Restored into the dialog's ScrollView after layout, and read back from it in
	 * onSaveInstanceState.
	 */
	int trackInfoScrollY;
	/**
	 * Each trackInfo string fills one dialog section, and a null or empty value hides that whole
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is parcelled into the bundle so a recreated activity
	 * still counts as showing track info.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info lookup, cancelled from the wait dialog's cancel listener and from
	 * onDestroy.
	 */
	InfoTask infoTask;
	/**
	 * Compared with a live stream's URL by hasTrackInfoChanged; it is saved and restored under the
	 * LastBad7Html key.
	 */
	volatile String lastInfoHtml;

	// List UI items.
	protected RecyclerView recyclerView;
	/**
	 * Also read by saveListState and restoreListScroll for the scroll position.
	 */
	protected LinearLayoutManager layoutManager;

	// List refresh UI items.
	private boolean needRefreshAction;
	/**
	 * Set when the activity retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True means the spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu then starts it, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshAnimating;
	/**
	 * Null whenever the refresh item was removed from the menu or not yet created.
	 */
	private MenuItem refreshMenuItem;

	// Player UI items.
	private boolean timeBlinkState = false;
	/**
	 * Looked up again on each updatePlayerUi and set to null in onStop, so progressUpdater stops
	 * quietly once the activity stops.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean shareActionVisible = true;

	// Audio receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * A non-null receiver means it is registered; onStart creates and registers each one, and
	 * onStop unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Local broadcasts stay inside this process, so the receivers only hear this app's services.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Time display updater.
	private final Handler handler = new Handler();
	/**
	 * Each tick shows the label if the flag was true and hides it if false, then flips the flag,
	 * so from false the label goes hidden, then visible, and so on.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (timeBlinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeBlinkState = !timeBlinkState;
			}
		}
	});
	/**
	 * Moves the seek bar and current-time label to the service position and reposts itself every
	 * 1000 ms only while playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Returning here also skips the repost, which ends the loop.
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int position = audioService.getPosition();
			// A position of -1 means the service has none, and the label then reads 0:00.
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.formatMillis(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(this, 1000);
		}
	};
	// Current display rotation
	private int displayRotation = -1;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Audio314651_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Always false.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		boolean result = false;

		return(result);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The possible parent activities come from the activity_000_classes string array.
		String[] array = getResources().getStringArray(R.array.activity_000_classes);
		return(array);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return(false);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		boolean parentReachable = navChecker.isReachable(this, "material");
		return(parentReachable);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio314651_activity_title);
		// With NO_ID the inflated root keeps the id from its own layout, which
		// onToolbarSwatchReady later looks up as R.id.music_controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		// The buttons may be missing from the layout, so every one is checked before a listener is
		// attached.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is used with no null check here, so the layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentSwatch == -1)
			accentSwatch = ActivityLabels.getDefaultColor(this);
		boolean localShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Recover various elements' states.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Kept apart from the field so a pending info fetch can count as showing without
			// setting showingTrackInfo.
			localShowingTrackInfo = showingTrackInfo;
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch means the wait dialog was up, so the playlist is treated as having
			// track info shown.
			if (pendingInfoItem != null)
				localShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Get track status info.
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text before the player service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			// Set refresh action state.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// These restored flags decide whether the refresh item stays in the menu and whether
			// its spinner restarts.
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already loading or expanding, this activity starts the playlist
		// itself; otherwise only the flags and spinner are restored and the manager's broadcast
		// delivers the result.
		if (!Audio314651_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Determine whether this is a static or dynamic playlist.
			int fileArrayResId = R.array.Audio314651_track_files;
			int typeArrayResId = R.array.Audio314651_track_types;
			playlistExpandable = Playlist.isExpandable(this, typeArrayResId, fileArrayResId);
			if (playlistExpandable)
			{
				// Load the dynamic playlist.
				needRefreshAction = true;
				// Maximum playlist age is 0 while track info is showing or pending, forcing a
				// fresh load, and otherwise 24*60*60*1000 = 86,400,000 ms, one day.
				refreshPlaylist(showingTrackInfo || localShowingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				// Read static playlist from XML.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The static playlist is built at once from the resource arrays, and the adapter
				// is filled without waiting for any broadcast.
				expander.playlistId = "Audio314651/playlist_0";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio314651_track_files, R.array.Audio314651_track_titles, R.array.Audio314651_track_descriptions, R.array.Audio314651_track_types);
				tracksExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				// Shuffle and repeat come from saved preferences, so a rebuilt static playlist
				// keeps the user's modes.
				playlist = tracksExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			// After recreation these flags already came from the bundle, so they are recomputed
			// only on a fresh launch.
			if (savedInstanceState == null)
			{
				// Determine whether this is a static or dynamic playlist.
				int fileArrayResId = R.array.Audio314651_track_files;
				int typeArrayResId = R.array.Audio314651_track_types;
				playlistExpandable = Playlist.isExpandable(this, typeArrayResId, fileArrayResId);
				needRefreshAction = playlistExpandable;
			}
			// startRefreshAnimation only marks the spinner as pending if the menu is not built
			// yet.
			if (Audio314651_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Volume keys then change the music stream while this activity has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 makes applyThemeColors read the active color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									// Clearing the flag stops onSaveInstanceState from reopening
									// the dialog after recreation.
									showingTrackInfo = false;
								}
							}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									// Cancel by back key or outside touch clears the flag the same
									// way as OK.
									showingTrackInfo = false;
								}
							}
						)
						.create();
				break;

			case DIALOG_TRACK_INFO_WAIT:
			{
				// Indeterminate spinner shown while a track's info is being fetched.
				ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Only acts if a lookup is running: it cancels the task, drops the
							// pending item and removes the dialog so the next request builds it
							// fresh.
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								pendingInfoItem = null;
								removeDialog(DIALOG_TRACK_INFO_WAIT);
							}
						}
					}
				);
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return(result);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When visible, share is pinned as a toolbar action with the share icon; otherwise it is
		// removed from the menu.
		if (shareActionVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Without refresh support the item is removed and the stored reference cleared, so the
		// spinner methods do nothing.
		if (needRefreshAction)
		{
			// Get a reference to the refresh item icon so we can go in and
			// out of animating.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts a spinner that was asked for before this menu existed.
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Loads the banner again into the same layout as onCreate.
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running info lookup and drops the references; the player service is unbound
		// earlier, in onStop.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.refresh:
			{
				// The scroll position is saved first because the expanded playlist ends up in
				// refreshAdapter, which restores it from preferences.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track:
				// Always shows the no-current-track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
			{
				// The message is built in three ways: from the playing service's text and
				// shareable URI, else from the playlist's current item, else from the activity
				// label.
				String message = "";
				if ((audioService != null) && audioService.isPrepared())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					// The service's text is skipped when empty or equal to the no-track
					// placeholder.
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, nowPlayingText);
					AudioItem currentPlaylistItem = audioService.getCurrentItem();
					if ((currentPlaylistItem != null) && currentPlaylistItem.hasShareableUri())
					{
						// A space separates the URI from any text before it; for example text
						// "Listening to X" gives "Listening to X <uri>".
						if (message.length() > 0)
							message += " ";
						message += currentPlaylistItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem currentItem = playlist.getCurrentItem();
					message = buildNowPlayingText(currentItem);
				}
				// The activity label is the fallback when neither source produced any text.
				if (message.length() == 0)
					message = getString(R.string.listening_to, ActivityLabels.getLabel(this, accentSwatch));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				// handled stays false for both shuffle items, so super.onOptionsItemSelected also
				// receives them.
				setShuffleMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Each repeat choice applies only when a playlist exists.
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop goes to the service as a started action intent rather than a direct
					// call.
					Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				handled = true;
				break;
			}
		}
		// Items not handled here fall through to the base class.
		return(handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll position and the player state each time the activity leaves the
		// foreground.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Runs on every showDialog; it fills nothing unless the dialog is meant to be
				// shown and its view exists.
				if (!showingTrackInfo || (trackInfoView == null))
					break;
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// An empty or missing title shows the placeholder string instead.
					String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(title);
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown or hidden together, and GONE
				// leaves no gap; album, year, shoutcast and description below follow the same
				// pattern.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				// Shoutcast text is filled only by fillStreamTrackInfo for live streams with
				// stream info, so for file tags this section stays hidden.
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted because the text has just been set and the view is
						// not laid out yet, so scrolling at once would be clamped.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the saved scroll position once the view is laid out.
							scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
				break;
			}
			case DIALOG_TRACK_INFO_WAIT:
			{
				// Final copy so the callbacks keep the item even after the field is cleared.
				final AudioItem audioItem = pendingInfoItem;
				if (audioItem != null)
				{
					// Live streams fetch stream metadata only when the URL differs from
					// lastInfoHtml; otherwise the dialog opens with StreamInfo.none(). Other
					// items read tags from the asset or the stream.
					if (audioItem.type.isLiveStream())
					{
						// Check the URL for info.
						if (hasTrackInfoChanged(audioItem.uri))
						{
							// The remote lookup's listener calls showTrackInfo, which posts the
							// dialog change to the handler.
							pendingInfoItem = audioItem;
							RemoteInfoTask.Listener callback = new RemoteInfoTask.Listener()
								{
									@Override
									public void onStreamInfo(StreamInfo streamInfo)
									{
										showTrackInfo(audioItem, streamInfo);
									}
								};
							RemoteInfoTask streamInfoTask = new RemoteInfoTask(callback);
							// Stored so the wait dialog's cancel can stop it.
							infoTask = streamInfoTask;
							streamInfoTask.execute(audioItem.uri);
						}
						else
							showTrackInfo(audioItem, StreamInfo.none());
					}
					else
					{
						// Check the tag info of the local file.
						pendingInfoItem = audioItem;
						// Both callback paths clear infoTask and pendingInfoItem first, so a later
						// save does not bring back the wait dialog.
						AudioInfo.InfoCallback callback = new AudioInfo.InfoCallback()
							{
								@Override
								public void handleAudioInfo(final AudioInfo audioInfo)
								{
									infoTask = null;
									pendingInfoItem = null;
									if (handler != null)
									{
										handler.post(new Runnable()
											{
												@Override
												public final void run()
												{
													removeDialog(DIALOG_TRACK_INFO_WAIT);
													// Fields set on the item win over file tags; a tag
													// is used only when the item's field is null or
													// empty, so an item title "" with a tag title "Song"
													// shows "Song".
													trackInfoTitle = ((audioItem.title != null) && (audioItem.title.length() > 0)) ? audioItem.title : audioInfo.getTitle();
													trackInfoArtist = ((audioItem.artist != null) && (audioItem.artist.length() > 0)) ? audioItem.artist : audioInfo.getArtist();
													trackInfoAlbum = ((audioItem.album != null) && (audioItem.album.length() > 0)) ? audioItem.album : audioInfo.getAlbum();
													trackInfoYear = ((audioItem.year != null) && (audioItem.year.length() > 0)) ? audioItem.year : audioInfo.getYear();
													// An empty shoutcast string hides that section for
													// non-stream items.
													trackInfoShoutcast = "";
													trackInfoDescription = audioItem.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(DIALOG_TRACK_INFO);
												}
											}
										);
									}
								}

								@Override
								public void reportError(Exception e)
								{
									infoTask = null;
									pendingInfoItem = null;
									if (handler != null)
									{
										handler.post(new Runnable()
											{
												@Override
												public final void run()
												{
													removeDialog(DIALOG_TRACK_INFO_WAIT);
												}
											}
										);
									}
								}
							};
						// Bundled assets are opened by path with the playlist folder in front, so
						// folder "audio" and uri "a.mp3" open "audio/a.mp3".
						if (audioItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							infoTask = assetInfoTask;
							try
							{
								String fileName = audioItem.uri;
								String folderName = playlist.folder;
								// Check to see if there's a folder name.
								if ((folderName != null) && !"".equals(folderName))
									fileName = folderName + "/" + fileName;
								// openFd throws IOException for a missing asset, caught below.
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								assetInfoTask.execute(afd);
							}
							catch (IOException e)
							{
								// On failure the state is cleared and the wait dialog removed
								// through the handler, as in the callback's error path.
								e.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(DIALOG_TRACK_INFO_WAIT);
											}
										}
									);
								}
							}
						}
						else
						{
							// Items that are neither live streams nor assets have their tags read
							// from their URI.
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							infoTask = streamInfoTask;
							streamInfoTask.execute(audioItem.uri);
						}
					}
				}
				else
				{
					// With nothing pending, as after a recreation without a saved item, the dialog
					// is just removed, posted so it happens after this prepare call returns.
					if (handler != null)
					{
						handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_TRACK_INFO_WAIT);
								}
							}
						);
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the current shuffle mode, SEQUENTIAL mapping to
		// off and anything else to on.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int modeId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(modeId);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Starts at off so any mode other than ONE_TRACK or ALL_TRACKS checks the off
				// entry.
				int modeId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
					{
						modeId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						modeId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem item = subMenu.findItem(modeId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are reloaded on restart, chosen by the manager's stored
		// status; any status other than EXPANDED or SAVED does nothing here.
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio314651_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				// Same one-day maximum age as onCreate, 86,400,000 ms.
				long playlistAge = 24 * 60 * 60 * 1000;
				refreshPlaylist(playlistAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is keeping state; onPause clears it again.
		retainingConfig = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The item is parcelled only when a fetch is running; onCreate reads it back to reopen the
		// wait dialog.
		if (pendingInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		// Save various elements' states.
		savedInstanceState.putString("LastBad7Html", lastInfoHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll is read from the live view only while the dialog is shown; otherwise the key is
		// absent and restore falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Refreshed on every start so a changed preference applies when the user returns.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binds once per start with the START action and player type 0; BIND_AUTO_CREATE creates
		// the service if it is not running.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent actionIntent = new Intent("net.calsazo.abdurrahmanalossi.audio.action.START", null, this, AudioService.class);
			actionIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 0);
			bindService(actionIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only when null, and onStop nulls them, so each start registers
		// one fresh set.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("net.calsazo.abdurrahmanalossi.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.calsazo.abdurrahmanalossi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.calsazo.abdurrahmanalossi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.calsazo.abdurrahmanalossi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.calsazo.abdurrahmanalossi.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("net.calsazo.abdurrahmanalossi.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.calsazo.abdurrahmanalossi.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null)
		{
			// Playlist manager broadcasts carry this activity's Audio314651 prefix, so only its
			// own manager's replies arrive here.
			IntentFilter intentFilter = new IntentFilter("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		// Updates the bar at once, though the service may connect only later.
		updatePlayerUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			// Save the current dynamic playlist if it's not being saved or
			// expanded by the playlist manager.
			if (!Audio314651_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		// A running cache sync is cancelled so it does not outlive the visible activity.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds when either flag is set, because bindService registered the connection even
		// before onServiceConnected ran.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached views makes the next updatePlayerUi and setTrackTitle look them up
		// again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch color, so only the text colors are applied.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout playerLayoutView = (LinearLayout)findViewById(R.id.music_controls);
			if (playerLayoutView != null)
				playerLayoutView.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Supplies R.layout.audio_main as this activity's content.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the settings screen resultCode is ignored; canWriteSettings is asked
		// again, and if granted the saved request continues into the storage permission check.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					requestSaveTrack(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		// Buttons are told apart by view id; a null view is ignored.
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this playlist to the service and starts it at the playlist's current
				// index, or at 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				actionIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX", trackIndex);
				actionIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 0);
				startService(actionIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(actionIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(actionIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist, previous goes to the service; otherwise only
			// the local cursor moves and the rows are redrawn.
			if (isPlaylistActive())
			{
				Intent actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(actionIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// Same split as previous: the service advances when it holds this playlist, else the
			// local cursor moves with reason MANUAL.
			if (isPlaylistActive())
			{
				Intent actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(actionIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
			// mode.
			Playlist.RepeatMode currentMode = getRepeatMode();
			switch (currentMode)
			{
				case OFF:
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// A negative index, such as a row without a position, is ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Positions outside the playlist produce no menu.
		if ((playlist == null) || !playlist.isValidIndex(position))
			return;
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			// Only a found item gets its title as header and an info entry; otherwise a generic
			// header is used.
			menu.add(MENU_CONTEXT_FILE_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also needs a telephony device, which hasTelephony checks.
		if (ringtoneEnabled && hasTelephony())
			menu.add(MENU_CONTEXT_FILE_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(MENU_CONTEXT_FILE_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(MENU_CONTEXT_FILE_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(MENU_CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position, and -1 means an item this activity did not add.
		int index = item.getItemId();
		if (index == -1)
			return(super.onContextItemSelected(item));
		switch (item.getGroupId())
		{
			case MENU_CONTEXT_FILE_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// The item is stored before showDialog because onPrepareDialog for the
						// wait dialog reads it to start the lookup.
						pendingInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_WAIT);
					}
				}
				break;
			}

			// Write-settings access is checked first; the storage permission is checked afterwards
			// in requestSaveTrack.
			case MENU_CONTEXT_FILE_RINGTONE:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestSaveTrack(REQUEST_SAVE_RINGTONE, index);
					else
						requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE, index);
				}
				break;

			case MENU_CONTEXT_FILE_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestSaveTrack(REQUEST_SAVE_NOTIFICATION_SOUND, index);
					else
						requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION_SOUND, index);
				}
				break;

			case MENU_CONTEXT_FILE_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestSaveTrack(REQUEST_SAVE_ALARM_SOUND, index);
					else
						requestWriteSettingsPermission(REQUEST_SAVE_ALARM_SOUND, index);
				}
				break;

			// Shares the item's now-playing text, falling back to the activity label when that
			// text is empty.
			case MENU_CONTEXT_SHARE:
				if (shareEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0)
								nowPlayingText = getString(R.string.listening_to, ActivityLabels.getLabel(this, accentSwatch));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;

			// Builds a play intent wrapped in a PendingIntent for the cache service to fire once
			// the download finishes; it also carries a playlist load intent so the manager can
			// reload the playlist.
			case MENU_CONTEXT_PLAY_AFTER_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// Fresh codes from RequestCodes.next keep each PendingIntent distinct,
						// since Android reuses one whose request code and intent match.
						int playIntentCode = RequestCodes.next();
						String title = audioItem.title;
						Intent intent = new Intent("net.calsazo.abdurrahmanalossi.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX", index);
						intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYLIST_ID", playlist.id);
						intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYLIST_MANAGER_PREFIX", Audio314651_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
							intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TITLE", title);
						// Send a playlist load intent to the playlist manager
						// as an extra in the play intent.
						Intent loadIntent = Audio314651_PlaylistManager.createLoadIntent(this, "Audio314651_playlist.json");
						intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// Create the intent for starting the service to
						// play the specified item.
						PendingIntent playIntent = PendingIntent.getService(this, playIntentCode, intent, 0);
						if (playIntent != null)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent carrying the same URI and autoplay intent starts it.
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, playIntent);
							else
							{
								Intent actionIntent = new Intent("net.calsazo.abdurrahmanalossi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								actionIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", audioItem.uri);
								actionIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY", true);
								actionIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY_INTENT", playIntent);
								startService(actionIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Queues a download with no autoplay, directly or by intent depending on whether the
			// cache service is bound.
			case MENU_CONTEXT_DOWNLOAD_FOR_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent actionIntent = new Intent("net.calsazo.abdurrahmanalossi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							actionIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", audioItem.uri);
							actionIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY", false);
							startService(actionIntent);
						}
						else
							audioCacheService.download(audioItem.uri, false);
					}
				}
				break;

			case MENU_CONTEXT_CANCEL_QUEUED_DOWNLOAD:
				// Cancelling needs the bound cache service; without it nothing happens.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;

			case MENU_CONTEXT_PLAY:
			case MENU_CONTEXT_PLAY_STREAM:
				// Both play groups start the track the same way.
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_CONTEXT_PAUSE_PLAYING:
				// Pause and stop apply only when the row is the current track of the playlist the
				// service holds.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 0;
					audioService.setUpdateNeeded(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_CONTEXT_STOP_PLAYING:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 0;
					audioService.setUpdateNeeded(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_CONTEXT_SEEK_TO_START:
				// For the playing track the service seeks to 0 and the cached progress resets; for
				// any other track only the cached progress resets, which needs the cache service.
				if ((audioService != null) && (playlist != null))
				{
					boolean updated = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 0;
						audioService.setUpdateNeeded(false);
						audioService.seekTo(0);
						// Update progress on the track in the cache.
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						updated = true;
					}
					if (updated)
					{
						// Rows are redrawn only if some progress was changed.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case MENU_CONTEXT_DELETE_CACHED:
				// Deletes the cached file directly or through a DELETE intent when the cache
				// service is not bound.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("net.calsazo.abdurrahmanalossi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
							audioCacheService.delete(audioItem.uri);
					}
				}
				break;

			default:
				return(super.onContextItemSelected(item));
		}
		// Every handled group reports the event as consumed.
		return(true);
	}

	/**
	 * True whenever the service holds a playlist that isSamePlaylist() as this one, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlaylistActive()
	{
		// Return true if audioService holds the currently-selected
		// playlist, or false otherwise.
		return((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private String buildNowPlayingText(AudioItem audioItem)
	{
		// With a title the text is title, then any artist, album and year in parentheses, then a
		// shareable URI; for example title "T", artist "A", year "Y" gives "T (A, Y)".
		String nowPlayingText = "";
		// A null item still returns the listening_to string, with empty text.
		if (audioItem == null)
			return(getString(R.string.listening_to, nowPlayingText));
		// Without a title the URI is used alone, and artist, album and year are not added.
		if ((audioItem.title == null) || (audioItem.title.length() <= 0))
		{
			if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
				nowPlayingText = audioItem.uri;
		}
		else
		{
			nowPlayingText = audioItem.title;

			boolean hasArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
			boolean hasAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
			boolean hasYear = (audioItem.year != null) && (audioItem.year.length() > 0);
			if (hasArtist || hasAlbum || hasYear)
			{
				nowPlayingText += " (";
				if (hasArtist)
				{
					nowPlayingText += audioItem.artist;
					if (hasAlbum)
						nowPlayingText += ", " + audioItem.album;
					if (hasYear)
						nowPlayingText += ", " + audioItem.year;
				}
				else if (hasAlbum)
				{
					nowPlayingText += audioItem.album;
					if (hasYear)
						nowPlayingText += ", " + audioItem.year;
				}
				else if (hasYear)
					nowPlayingText += audioItem.year;
				nowPlayingText += ")";
			}
			if (audioItem.hasShareableUri())
			{
				// Add the URI to the now-playing text.
				if (nowPlayingText.length() > 0)
					nowPlayingText += " ";
				nowPlayingText += audioItem.uri;
			}
		}
		return(getString(R.string.listening_to, nowPlayingText));
	}

	/**
	 * Applies the active and inactive colors to the player controls.
	 */
	private void applyThemeColors(int textColor)
	{
		// -1 means no swatch text color, so the active color comes from the toolbar theme when
		// that theme resolves to a non-zero id.
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
			activeColor = textColor;

		// Generate inactive color.
		inactiveColor = activeColor;
		// Without a toolbar theme the inactive color stays equal to the active one.
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

		// Buttons, title and times use the active color, while shuffle and repeat start inactive
		// until the indicator updates repaint them.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings()
	{
		// Before API 23 the write-settings permission is granted at install time, so the check
		// only applies from M, where Settings.System.canWrite exists.
		boolean result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
		return(result);
	}

	private void expandPlaylist()
	{
		// Expansion runs in the manager service; its reply comes as PLAYLIST_EXPANDED and the
		// expanded playlist is read back through getLoadedPlaylist.
		Intent actionIntent = new Intent("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio314651_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio314651/playlist_0";
		expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager is seeded through its static setter with an empty playlist carrying the id,
		// advance mode and current shuffle and repeat modes.
		Audio314651_PlaylistManager.setLoadedPlaylist(expander.build());
		actionIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio314651_track_files);
		actionIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio314651_track_titles);
		actionIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio314651_track_descriptions);
		actionIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio314651_track_types);
		actionIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.FILENAME", "Audio314651_playlist.json");
		// The manager also saves the expanded playlist to the JSON file.
		actionIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(actionIntent);
		// Shows the spinner now, or marks it pending until the menu exists.
		startRefreshAnimation();
	}

	private static String getEventName()
	{
		// Always yields "audio_event".
		String eventName = "Audio".toLowerCase() + "_event";
		return(eventName);
	}

	private String getSoundTypeName(int soundType)
	{
		int soundNameResId = R.string.ringtone;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundNameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				soundNameResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundNameResId = R.string.notification_sound;
				break;
			default:
				// Only the ringtone, alarm and notification types are accepted; any other value
				// throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		String soundName = getString(soundNameResId);
		return(soundName);
	}

	private SharedPreferences getPrefs()
	{
		// Modes live in this named private file, apart from getPreferences, which holds the scroll
		// position and player state.
		SharedPreferences prefs = getSharedPreferences("net.calsazo.abdurrahmanalossi.AudioActivity", Context.MODE_PRIVATE);
		return(prefs);
	}

	private Playlist.RepeatMode loadRepeatModePref()
	{
		SharedPreferences prefs = getPrefs();
		// Defaults to OFF; valueOf throws if the stored string is not a RepeatMode name.
		return((prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	/**
	 * Gets the current repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Playlist, service and OFF are used only when the preference read gives null, which needs
		// getPrefs to return null; otherwise the stored value or its OFF default wins.
		Playlist.RepeatMode mode = loadRepeatModePref();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return(mode);
	}

	private Playlist.ShuffleMode loadShuffleModePref()
	{
		SharedPreferences prefs = getPrefs();
		// Stored under the PLAYLIST_MODE key with SEQUENTIAL as default; valueOf throws on a name
		// that is not a ShuffleMode.
		return((prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}

	/**
	 * Gets the current shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode: the stored preference first, then playlist, service, and
		// SEQUENTIAL.
		Playlist.ShuffleMode mode = loadShuffleModePref();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return(mode);
	}

	private boolean hasTelephony()
	{
		// Checks whether the device has a telephony modem.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; otherwise any phone type except
		// PHONE_TYPE_NONE does.
		boolean result = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return(result);
	}

	private boolean hasTrackInfoChanged(String metadataUrl)
	{
		// A null URL never counts as changed.
		boolean changed = (metadataUrl != null) && !metadataUrl.equals(lastInfoHtml);
		return(changed);
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// Needs the bound cache service to turn the name into a path and a non-empty name; the
		// file must also exist on disk.
		return((audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists());
	}

	private static boolean isExternalStorageMounted()
	{
		String extStorageState = Environment.getExternalStorageState();
		// Only the MEDIA_MOUNTED state counts; read-only or other states return false.
		boolean available = Environment.MEDIA_MOUNTED.equals(extStorageState);
		return(available);
	}

	private void playTrack(int index)
	{
		// The current index is set even when no play command follows below.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter; without an item or a service no command is sent.
		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setUpdateNeeded(false);
			Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			actionIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX", index);
			startService(actionIntent);
			// Dropping the cached view makes updatePlayerUi fetch fresh now-playing text for the
			// new track.
			trackTitleView = null;
			// If not bound yet it binds and returns, since onServiceConnected will update the bar.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(actionIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		// The first call creates the adapter, and later calls swap the playlist into it.
		if (recyclerView.getAdapter() == null)
		{
			// Create initial RecyclerView adapter from playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio314651));
		}
		else
		{
			// Change contents of RecyclerView adapter.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Scroll is restored from the position saveListState stored.
		restoreListScroll();
		if (playlist != null)
		{
			if (audioService != null)
			{
				// Auto-play fires only when the service is stopped or paused on a different
				// playlist, so it never cuts into playback of this one; the request is cleared
				// either way.
				if (autoPlayTrack >= 0)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}
	}

	private void refreshPlaylist(long expiresIn)
	{
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
		// expandPlaylist; a file older than expiresIn milliseconds is not used.
		Intent actionIntent = new Intent("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.action.LOAD", null, this, Audio314651_PlaylistManager.class);
		final String fileName = "Audio314651_playlist.json";
		actionIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.FILENAME", fileName);
		actionIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresIn);
		startService(actionIntent);
	}

	/**
	 * Gives the service the loaded playlist, keeping the service's current track where possible.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist)
	{
		// Nothing happens without a service or a loaded playlist.
		if ((audioService != null) && (loadedPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				// The receivers set playlist to loadedPlaylist before calling this, so this
				// compares the service's copy with the new one.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service playlist with a different identity keeps playing untouched and
					// receives nothing.
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if its item matches what the service is
					// playing; otherwise the item is searched in the loaded playlist by identity,
					// then by URI.
					if ((trackIndex == -1) || !servicePlaylist.getItem(trackIndex).isSameItem(audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
						}
						else
							trackIndex = -1;
					}
					// An index of -1, or one out of range, leaves the loaded playlist's current
					// index as it was.
					if (loadedPlaylist.isValidIndex(trackIndex))
						loadedPlaylist.setCurrentIndex(trackIndex);
				}
				// Copying the service state lets the list show the playing or paused track right
				// after the swap.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 0;
		}
	}

	private void requestSaveTrack(int requestCode, int index)
	{
		// Stored first, so a permission callback or dialog can pick the request back up.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// A rationale dialog comes before the system prompt only when Android says one should
			// be shown.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why we need to write external storage.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission. A callback indicates the user's
									// granting or denying the permission.
									ActivityCompat.requestPermissions(Audio314651.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									// The prompt uses pendingRequestCode, which equals requestCode
									// unless a dialog reset it.
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					};
				showConfirmDialog(message, onOk, onCancel);
			}
			else
				// Request the permission. A callback indicates the user's
				// granting or denying the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// Do the save (permission is already granted).
			int soundType;
			// Request codes map to RingtoneManager types; unknown codes do nothing.
			switch (requestCode)
			{
				case REQUEST_SAVE_RINGTONE:
					soundType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(index, soundType);
					break;
				case REQUEST_SAVE_NOTIFICATION_SOUND:
					soundType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(index, soundType);
					break;
				case REQUEST_SAVE_ALARM_SOUND:
					soundType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(index, soundType);
					break;
				default:
					break;
			}
			// With the save started, the pending request is cleared.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		// Explain to the user why we need to write the settings.
		String message = getString(R.string.write_settings_permission_request);
		// OK opens the system write-settings screen for this package; cancel, the negative button
		// or dismissal drop the pending request.
		DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI sends the settings screen straight to this app's
							// entry.
							intent.setData(Uri.parse("package:net.calsazo.abdurrahmanalossi"));
							// A callback to onActivityResult() indicates the user's
							// granting or denying the permission.
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			};
		showConfirmDialog(message, onOk, onCancel);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
	{
		// The same listener handles both buttons and uses which to tell them apart.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The stored pendingTrackIndex chooses the track, and both pending fields are reset after
		// any result, including codes passed to super.
		switch (requestCode)
		{
			case REQUEST_SAVE_RINGTONE:
				// An empty grantResults, as when the request is interrupted, counts as denied.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_SAVE_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_SAVE_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void restoreListScroll()
	{
		// The position is read from activity-private preferences, defaulting to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	private void saveListState()
	{
		if (layoutManager == null)
			return;
		// The first fully visible row is stored, with NO_POSITION mapped to 0.
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION)
			firstVisible = 0;
		// Remember current selection for when you come back.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstVisible);
				if (playlist != null)
				{
					// Player state and current index are stored beside the scroll position.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the value is on disk before onPause returns.
				editor.commit();
			}
		}
	}

	private void savePlaylist()
	{
		// Save the dynamically-loadable playlist.
		Intent actionIntent = new Intent("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.action.SAVE", null, this, Audio314651_PlaylistManager.class);
		// The same file name is used for load, expand and save.
		final String fileName = "Audio314651_playlist.json";
		actionIntent.putExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.FILENAME", fileName);
		// Hand the playlist to the playlist manager through a static variable.
		Audio314651_PlaylistManager.setLoadedPlaylist(playlist);
		// The manager saves the playlist handed to it through the static setter.
		startService(actionIntent);
	}

	/**
	 * Sets the repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// The mode goes to service, playlist, indicator and preferences, and the toast shows only
		// for non-empty text.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * Sets the shuffle mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		// Choosing SHUFFLE reshuffles this activity's playlist at once.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is reshuffled only when its tracks differ from this
				// activity's, or when there is no local playlist.
				boolean playlistChanged = (playlist != null) ? !servicePlaylist.hasSameTracks(playlist) : true;
				if (playlistChanged)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Saved under PLAYLIST_MODE, the key loadShuffleModePref reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	private void setAsRingtone(int index, int soundType)
	{
		// Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
		// telephony for the ringtone type; each failure shows its own toast.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// SetRingtoneService gets the item, playlist folder and sound type; its
						// result comes back to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.calsazo.abdurrahmanalossi.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.calsazo.abdurrahmanalossi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.calsazo.abdurrahmanalossi.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	private void setCurrentTime(String timeText)
	{
		// The view is looked up on first use and cached.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	private void setTrackTitle(String statusText)
	{
		// The text is recorded even when the view is missing, so the bundle still saves it.
		this.statusText = statusText;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}

	private void showToast(String message)
	{
		if ((message == null) || (message.length() <= 0))
			return;
		// One Toast is reused so fast mode toggles replace its text rather than queueing several
		// toasts.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Fills the track info fields from the item and its stream metadata.
	 */
	private void fillStreamTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
	{
		String shoutcastText;
		// Real stream info puts the song on the title after two line breaks and builds the status
		// block; none or null leaves just the item title and empty shoutcast text.
		if ((streamInfo != null) && (streamInfo != StreamInfo.none()))
		{
			String lineBreak = System.getProperty("line.separator");
			trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? audioItem.title + lineBreak + lineBreak + streamInfo.getSongTitle() : audioItem.title;
			// A non-zero status reads as online; the other lines show current and unique, peak and
			// max listeners, and bitrate.
			shoutcastText = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineBreak
					+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
					+ lineBreak
					+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
					+ lineBreak
					+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
					+ lineBreak
					+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are emptied so their sections hide for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		// Cleared at once so a save before the post runs does not bring back the wait dialog.
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_TRACK_INFO_WAIT);
						fillStreamTrackInfo(audioItem, streamInfo);
						// Scroll starts at the top for newly fetched info.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						hasTrackInfoChanged(audioItem.uri);
					}
				}
			);
		}
	}

	private void startRefreshAnimation()
	{
		boolean pending;
		// With no menu item yet the spinner stays pending, and onCreateOptionsMenu starts it
		// later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		}
		else
			pending = true;
		refreshAnimating = pending;
	}

	private void stopRefreshAnimation()
	{
		// Removing the action view brings back the plain refresh icon.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshAnimating = false;
	}

	/**
	 * Refreshes UI with track and time info.
	 */
	private void updatePlayerUi()
	{
		// The seek bar is looked up on every call; without it nothing is updated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		// When the service does not hold this playlist the bar is reset to a disabled no-track
		// state and the rows are redrawn.
		if ((audioService == null) || !isPlaylistActive())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}

		// Enable player UI.
		seekBar.setEnabled(true);
		// An unprepared service only zeroes the progress and leaves the times and title as they
		// were.
		if (audioService.isPrepared())
		{
			// Max and progress use the unit of getDuration() and getPosition(); -1 from
			// either shows 0:00.
			seekBar.setMax(audioService.getDuration());
			// Title text is replaced only when the view is not cached, no status text exists, or
			// it is the no-track placeholder, so error text stays.
			if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
			{
				String nowPlayingText = audioService.getNowPlayingText();
				setTrackTitle(nowPlayingText);
			}
			int progress = audioService.getPosition();
			if (progress != -1)
			{
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormat.formatMillis(progress));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			if (duration != -1)
				setTotalTime(TimeFormat.formatMillis(duration));
			else
				setTotalTime("0:00");
			// Starts the once-a-second progress loop while playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
			seekBar.setProgress(0);
		// A fresh listener is attached each call; user drags seek the service only while it holds
		// this playlist, but the time label always follows.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && (audioService != null))
					{
						if (isPlaylistActive())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormat.formatMillis(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			}
		);
		// Finally sets play or pause visibility from the service's playing flag.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void resetSeekBar()
	{
		// Reuses the cached bar or finds it, then zeroes both progress and label.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void startTimeBlinking()
	{
		// Starts blinking the current-time label.
		if (timeBlinker != null)
			timeBlinker.start();
	}

	private void stopTimeBlinking()
	{
		// The label is made visible again so a stop mid-blink does not leave it hidden.
		if ((timeBlinker == null) || (currentTimeView == null))
			return;
		timeBlinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void updateModeIndicators()
	{
		// Reads the modes the same way the menus do, so the indicators match the checked items.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Shows the repeat mode in the UI.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null)
			return;
		int color;
		// OFF uses the repeat icon in the inactive color, ONE_TRACK the repeat-one icon, and
		// ALL_TRACKS the repeat icon in the active color.
		switch (mode)
		{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Shows the shuffle mode in the UI.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null)
			return;
		int color;
		// SEQUENTIAL sets the shuffle icon in the inactive color; SHUFFLE keeps the current icon
		// and only switches to the active color.
		switch (mode)
		{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing and the service holds this playlist; otherwise play shows.
		boolean isVisible = playing && isPlaylistActive();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isVisible ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Handles messages from the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A successful set shows nothing; an error shows the service's message in a long
			// toast.
			String action = intent.getAction();
			if ("net.calsazo.abdurrahmanalossi.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.calsazo.abdurrahmanalossi.SetRingtoneService.ERROR".equals(action))
			{
				Toast.makeText(context, intent.getStringExtra("net.calsazo.abdurrahmanalossi.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Handles all messages the app receives from the Audio playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced: true when the service has no playlist or
				// holds the same one as the old list.
				boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap because getRepeatMode and getShuffleMode can fall
				// back to the current playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Get loaded playlist, apply shuffle & repeat modes.
				Playlist loadedPlaylist = Audio314651_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// The loaded playlist is saved back to the file right away.
					savePlaylist();
					if (isCurrentPlaylist)
					{
						// Set service to current playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlayerUi();
					// A service paused on the new playlist makes the time blink again.
					if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
						startTimeBlinking();
				}
			}
			else if ("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Get loaded playlist, apply shuffle & repeat modes.
				Playlist loadedPlaylist = Audio314651_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (isCurrentPlaylist)
					{
						// Set service to current playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The spinner stops after expansion even if no playlist came back.
				stopRefreshAnimation();
			}
			else if (!"net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.calsazo.abdurrahmanalossi.Audio314651.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The only other broadcast acted on is ERROR; its STATUS extra must name a
				// PlaylistStatus, and only ERROR_EXPANDING stops the spinner.
				String statusName = intent.getStringExtra("net.calsazo.abdurrahmanalossi.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Handles messages the app receives from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast it receives.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles messages the app receives from the Audio service (player state, now-playing text, etc.).
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored while the service holds some other playlist.
			if (!isPlaylistActive())
				return;
			if ("net.calsazo.abdurrahmanalossi.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.STATE");
				intent.getIntExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title with pause visible; Stopped zeroes the bar;
				// Playing refreshes everything; Paused shows play and blinks the time.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null)
						{
							String nowPlayingText = audioService.getNowPlayingText();
							setTrackTitle(nowPlayingText);
						}
						updatePlayPauseButtons(true);
						stopTimeBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlinking();
						// On stop the title is blanked unless it already shows the no-track
						// placeholder.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so they can show the current track's
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.calsazo.abdurrahmanalossi.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra seeks the display to 0.
					int seekPosition = intent.getIntExtra("net.calsazo.abdurrahmanalossi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.formatMillis(seekPosition));
				}
			}
			else if ("net.calsazo.abdurrahmanalossi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text shows the placeholder, and when stopped any other incoming text is
				// blanked unless the title already reads as no track.
				String nowPlayingText = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"net.calsazo.abdurrahmanalossi.broadcast.TRACK_CHANGED".equals(action)
					&& "net.calsazo.abdurrahmanalossi.broadcast.ERROR".equals(action))
			{
				// TRACK_CHANGED is ignored; ERROR puts the service's message in the title.
				String errorMessage = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Synchronizes the cache status of the playlist's tracks with the player and the cached files.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * doInBackground reads activity without a null check, so it must be set before execute.
		 */
		Audio314651 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean modified = false;
			// Without a playlist or a cache service there is nothing to sync, and false is
			// returned.
			if ((activity.playlist == null) || (activity.audioCacheService == null))
			{
				if (activity.playlist != null)
				{
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
				return(modified);
			}
			// Both checks are taken once before the loop and used for every item.
			boolean cacheUsable = NetworkState.isStorageReady();
			boolean connected = NetworkState.isOnline();
			if (activity.audioService != null)
			{
				boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service holds another playlist, items are compared with
				// AudioItem.none() instead of the service's item.
				AudioItem currentlyPlayingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
				int totalItems = activity.playlist.size();
				// The loop stops early once the task is cancelled.
				for (int index = 0; (index < totalItems) && !isCancelled(); index++)
				{
					AudioItem audioItem = activity.playlist.getItem(index);
					if (audioItem != null)
					{
						String streamUri = audioItem.uri;
						boolean isCurrent = audioItem.isSameItem(currentlyPlayingItem);
						// A downloaded flag with no file on disk clears the flag; a DOWNLOADED
						// status without the flag sets it if the file exists, or resets the status
						// to NONE.
						if (activity.audioCacheService.contains(streamUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(streamUri);
							if (cacheItem.downloaded)
							{
								boolean localFileExists = cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!localFileExists)
								{
									activity.audioCacheService.setFlag(streamUri, false);
									modified = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								boolean localFileExists = cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName);
								if (localFileExists)
									activity.audioCacheService.setFlag(streamUri, true);
								else
									activity.audioCacheService.setStatus(streamUri, CacheItem.CacheStatus.NONE);
								modified = true;
							}
							CacheItem.CacheStatus status = cacheItem.status;
							// Queued remote non-stream items restart downloading when online;
							// stale PLAYING or STREAMING marks on non-current items become
							// STOPPED.
							if (connected && (status == CacheItem.CacheStatus.QUEUED))
							{
								if (audioItem.isRemote() && !audioItem.type.isLiveStream())
									activity.audioCacheService.download(audioItem.uri, false);
							}
							else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && (!isCurrentPlaylist || !isCurrent))
							{
								activity.audioCacheService.setStatus(streamUri, CacheItem.CacheStatus.STOPPED);
								modified = true;
							}
						}
						// The current item's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED when paused.
						if (isCurrentPlaylist && isCurrent)
						{
							// Set the status of the currently-playing cache item.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setStatus(streamUri, CacheItem.CacheStatus.STREAMING);
								else
									activity.audioCacheService.setStatus(streamUri, CacheItem.CacheStatus.PLAYING);
								modified = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(streamUri, CacheItem.CacheStatus.PAUSED);
								modified = true;
							}
						}
					}
				}
			}
			else
			{
				// With no player service only the file checks run, and play statuses stay as they
				// were.
				int totalItems = activity.playlist.size();
				for (int index = 0; (index < totalItems) && !isCancelled(); index++)
				{
					AudioItem audioItem = activity.playlist.getItem(index);
					if (audioItem != null)
					{
						String streamUri = audioItem.uri;
						if (activity.audioCacheService.contains(streamUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(streamUri);
							if (cacheItem.downloaded)
							{
								boolean localFileExists = cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!localFileExists)
								{
									activity.audioCacheService.setFlag(streamUri, false);
									modified = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								boolean localFileExists = cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName);
								if (localFileExists)
									activity.audioCacheService.setFlag(streamUri, true);
								else
									activity.audioCacheService.setStatus(streamUri, CacheItem.CacheStatus.NONE);
								modified = true;
							}
						}
					}
				}
			}
			return(modified);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is the Boolean built in doInBackground, and the list is redrawn only if
			// something changed and the task was not cancelled.
			Boolean modified = (Boolean)result;
			// Refresh the list if it changed.
			if (!isCancelled() && modified && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
