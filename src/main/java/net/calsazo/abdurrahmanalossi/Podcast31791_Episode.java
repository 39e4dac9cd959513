/*
 * Shows one podcast episode from a shared playlist and controls its playback, download and cached
 * copy through two bound services. onStart loads the playlist, shows the track, binds AudioService
 * and AudioCacheService and registers three local broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers. When a connection arrives, its callback
 * reconciles this screen's playlist with the service's and refreshes the views, and showTrack
 * fills texts, seek bar, status and menu items for the chosen index. User actions become service
 * intents or direct service calls, and the receivers feed state, position and download events back
 * into the same update helpers.
 */
package net.calsazo.abdurrahmanalossi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import net.calsazo.abdurrahmanalossi.CacheItem.CacheStatus;

/**
 * Holds the shown track index, the playlist, both service references and cached view lookups.
 * Almost every helper first checks playlist, audioService or cacheService for null, because the
 * services connect asynchronously after onStart and are dropped again in onStop.
 */
public class Podcast31791_Episode extends AndromoActivity {
    /**
     * Item ids for the context menu: onCreateContextMenu adds them through addMenuItem and
     * onContextItemSelected switches on them, so each value must stay distinct.
     */
    private static final int CM_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_DOWNLOAD = 12;
    private static final int CM_CANCEL_DOWNLOAD = 13;
    private static final int CM_STREAM = 14;
    private static final int CM_PLAY = 15;
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_REWIND = 18;
    private static final int CM_DELETE = 19;

    /**
     * Static, so it is shared by every instance and starts false. While false, onCreateContextMenu
     * offers no download entries and onPrepareOptionsMenu hides the download, cancel and delete
     * options.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Position of the Podcast31791 entry in the parent class array, found once in onCreate and
     * left at -1 when absent; showTrack passes it to ActivityLabels.getLabel.
     */
    int activityIndex = -1;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private Playlist playlist;
    /**
     * Index in playlist of the episode on screen, -1 before any is shown. It is saved under the
     * key Track across recreation and compared with audioService.trackIndex to tell whether the
     * service is on this episode.
     */
    private int currentTrack = -1;
    private boolean showShareItem = false;
    /**
     * True only once onServiceConnected has received a non-null AudioService; cleared on
     * disconnect and in onStop.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, so onStart and startAndBindService do not bind twice
     * while the connection is pending, and onStop still unbinds a bind that never connected.
     */
    private boolean audioBindRequested;
    private AudioService audioService;
    /**
     * Set on connection even when the binder yields no service, unlike serviceBound; it pairs with
     * cacheBindRequested the same way the audio flags pair.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * Read from PodcastPreferences on each onStart and passed to startPlayback by the play button
     * and the Play context entry. STREAM plays an uncached remote file directly; any other mode
     * downloads it first.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Next visibility for the blinking time text; the blink runnable applies it and then flips it.
     */
    private boolean blinkOn;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Local broadcast manager used to register and unregister the three receivers, so only
     * broadcasts sent within this app reach them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private View buttonsView;
    /**
     * Options menu items looked up in onCreateOptionsMenu. They stay null until the menu is
     * inflated, so every updater checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * Swatch background colour kept from onToolbarSwatchReady and applied to the controls and
     * header.
     */
    private int toolbarColor;
    // Tint for the playback controls and texts until the toolbar theme provides one
    private int controlsColor = 0xdfffffff;
    /**
     * Main-thread handler used to restore the status text a few seconds after a deletion message.
     */
    private final Handler handler = new Handler();
    /**
     * Created once and reused, so updatePlayPauseButtons can swap the same two listeners on the
     * buttons view.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Connection for AudioService: bound from onStart or startAndBindService and unbound in
     * onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. If it no longer yields one, the
            // method returns before serviceBound is set, so the screen behaves as if unbound.
            Podcast31791_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (Podcast31791_Episode.this.audioService == null) {
                return;
            }
            Podcast31791_Episode.this.serviceBound = true;
            Podcast31791_Episode.this.updateSeekBar();
            if (Podcast31791_Episode.this.playlist != null) {
                Playlist serviceList = Podcast31791_Episode.this.audioService.getPlaylist();
                // An idle service with no tracks takes this screen's playlist. playerType 2 marks
                // it as podcast playback, the same value sent as PLAYER_TYPE and checked by the
                // STATE_CHANGED receiver.
                if (serviceList == null || serviceList.size() == 0) {
                    Podcast31791_Episode.this.audioService.setPlaylist(Podcast31791_Episode.this.playlist);
                    Podcast31791_Episode.this.audioService.playerType = 2;
                } else if (Podcast31791_Episode.this.playlist.isSamePlaylist(serviceList)) {
                    Podcast31791_Episode.this.playlist = serviceList;
                } else if (!(serviceList.playerState == AudioService.PlaybackState.Preparing || serviceList.playerState == AudioService.PlaybackState.Playing || serviceList.playerState == AudioService.PlaybackState.Paused)) {
                    Podcast31791_Episode.this.audioService.setPlaylist(Podcast31791_Episode.this.playlist);
                    Podcast31791_Episode.this.audioService.playerType = 2;
                }
                Podcast31791_Episode.this.supportInvalidateOptionsMenu();
                // When the service is paused on the very item this screen shows, the time text
                // starts blinking, as it does for a pause broadcast.
                if (Podcast31791_Episode.this.audioService != null && Podcast31791_Episode.this.playlist.getCurrentIndex() == Podcast31791_Episode.this.currentTrack) {
                    if (Podcast31791_Episode.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = Podcast31791_Episode.this.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameItem(Podcast31791_Episode.this.audioService.getCurrentItem())) {
                            Podcast31791_Episode.this.startTimeBlinking();
                        }
                    }
                }
            } else {
                // With no playlist of its own yet, the screen adopts a non-empty podcast playlist
                // from the service. It does so only if the playlist's owner class name equals this
                // class, or its owner tag occurs in the class name, and then shows the service's
                // current track.
                Playlist serviceList = Podcast31791_Episode.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 && Podcast31791_Episode.this.audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast31791_Episode.this.getClass().getName();
                    if (activityClassName.equals(serviceList.ownerClassName) || activityClassName.contains(serviceList.ownerTag)) {
                        Podcast31791_Episode.this.playlist = serviceList;
                        Podcast31791_Episode.this.showTrack(Podcast31791_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            // audioBindRequested stays set, so onStop still unbinds and onStart does not bind a
            // second time.
            Podcast31791_Episode.this.serviceBound = false;
            Podcast31791_Episode.this.audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // cacheServiceBound is set even when the reference is null, which is why onStart's
            // re-select branch also checks cacheService.
            Podcast31791_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Podcast31791_Episode.this.cacheServiceBound = true;
            if (Podcast31791_Episode.this.cacheService != null) {
                // Selects the shared audio_cache.dat store, then loads this podcast's own cache
                // file; onStart repeats the same pair when it finds the service already bound.
                Podcast31791_Episode.this.cacheService.select("audio_cache.dat");
                Podcast31791_Episode.this.cacheService.loadCache("Podcast31791_cache.dat");
                if (Podcast31791_Episode.this.playlist != null) {
                    // Uses the displayed track, not the playlist's current index, since the screen
                    // may show an episode other than the one playing.
                    AudioItem currentItem = Podcast31791_Episode.this.playlist.getItem(Podcast31791_Episode.this.currentTrack);
                    if (currentItem != null) {
                        Podcast31791_Episode.this.updateCacheStatus(currentItem.uri);
                        boolean isSamePlaylist = false;
                        if (Podcast31791_Episode.this.audioService != null) {
                            Playlist audioPlaylist = Podcast31791_Episode.this.audioService.getPlaylist();
                            // When the service is on this exact track, its position updates drive
                            // the seek bar. Stored progress is restored only otherwise, so a saved
                            // value never overwrites the live position.
                            if (Podcast31791_Episode.this.playlist.isSamePlaylist(audioPlaylist) && Podcast31791_Episode.this.audioService.trackIndex == Podcast31791_Episode.this.currentTrack) {
                                isSamePlaylist = true;
                            }
                        }
                        if (!isSamePlaylist) {
                            Podcast31791_Episode.this.restoreSavedProgress(currentItem.uri);
                        }
                    }

                    // Download, cancel and delete visibility depends on the cache, which only
                    // becomes readable at this point.
                    Podcast31791_Episode.this.updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            Podcast31791_Episode.this.cacheServiceBound = false;
            Podcast31791_Episode.this.cacheService = null;
        }
    };
    /**
     * Each tick sets the time text to the stored visibility and then inverts it, so successive
     * ticks alternate between visible and invisible. Nothing happens until currentTimeText has
     * been looked up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (Podcast31791_Episode.this.currentTimeText != null) {
                Podcast31791_Episode.this.currentTimeText.setVisibility(Podcast31791_Episode.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Podcast31791_Episode.this.blinkOn = !Podcast31791_Episode.this.blinkOn;
            }
        }
    });

    /**
     * Repeating seek bar refresh posted on the seek bar itself. It moves the bar only when the
     * service is on this screen's track, and it stops rescheduling itself once playback is no
     * longer playing.
     */
    private Runnable seekUpdater = new Runnable() {
        public final void run() {
            if (Podcast31791_Episode.this.seekBar != null && Podcast31791_Episode.this.audioService != null &&
                    (Podcast31791_Episode.this.audioService.isPlaying() ||
                            Podcast31791_Episode.this.audioService.isPaused())) {
                // Update progress when the same track as this activity is playing
                boolean currentTrackPlaying = false;
                if (Podcast31791_Episode.this.playlist != null) {
                    Playlist audioPlaylist = Podcast31791_Episode.this.audioService.getPlaylist();
                    currentTrackPlaying = Podcast31791_Episode.this.playlist.isSamePlaylist(audioPlaylist) &&
                            Podcast31791_Episode.this.audioService.trackIndex == Podcast31791_Episode.this.currentTrack;
                }
                if (currentTrackPlaying) {
                    // Position is in milliseconds, the same unit as the seek bar max; a position
                    // of 0 or less resets the bar to 0 and the text to 0:00.
                    int position = Podcast31791_Episode.this.audioService.getPosition();
                    if (position > 0) {
                        Podcast31791_Episode.this.seekBar.setProgress(position);
                        Podcast31791_Episode.this.setCurrentTimeText(TimeFormat.formatMillis(position));
                    } else {
                        Podcast31791_Episode.this.seekBar.setProgress(0);
                        Podcast31791_Episode.this.setCurrentTimeText("0:00");
                    }
                }

                if (Podcast31791_Episode.this.audioService.isPlaying()) {
                    // Reschedules only while playing, so a paused track gets one last update;
                    // updateSeekBar starts the loop again when playback resumes.
                    Podcast31791_Episode.this.seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lazy lookup. onStop clears the field, so the view is looked up afresh after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's own status and uses the fallback only when there is no cache service or
     * it reports NONE. For example, a downloaded file that starts playing shows DOWNLOADED, while
     * a file with no cache entry shows PLAYING.
     */
    private CacheStatus getCacheStateOr(String file, CacheStatus fallback) {
        CacheStatus status;
        if (this.cacheService != null) {
            status = this.cacheService.getStatus(file);
        } else {
            status = CacheStatus.NONE;
        }
        if (status != CacheStatus.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * A colour of -1 means none was given. In that case the text colour of the toolbar theme is
     * used, or controlsColor keeps its previous value when that theme attribute does not resolve.
     * The colour then tints both button images with SRC_IN, which keeps their shape but replaces
     * their colour, and is set on the five text views.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.controlsColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.controlsColor = color;
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(this.controlsColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.controlsColor);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(this.controlsColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.controlsColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.controlsColor);
        }
    }

    /**
     * Returns the URI of the displayed item, or an empty string when nothing is shown. Receivers
     * compare incoming URIs with it, and isCurrentFile refuses empty input, so an empty value
     * never matches.
     */
    private String getCurrentFile() {
        if (this.playlist != null) {
            AudioItem currentItem = this.playlist.getItem(this.currentTrack);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    /**
     * Without a cache service, every file counts as NONE.
     */
    private CacheItem.CacheStatus getCacheState(String file) {
        return this.cacheService != null ? this.cacheService.getStatus(file) : CacheStatus.NONE;
    }

    /**
     * Current bar value in milliseconds, or 0 if the bar cannot be found; startPlayback sends it
     * as the resume point.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * True when the service holds this playlist, whatever track it is on and whether or not it is
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Compares only the playlist's own current index with the shown track and does not consult the
     * service.
     */
    private boolean isOnCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.currentTrack;
    }

    /**
     * Checks for the same playlist and the same track index in the service, but not the playback
     * state, so callers add isPlaying or isPaused where it matters.
     */
    private boolean isCurrentTrackPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.currentTrack;
    }

    /**
     * Null or empty input never matches.
     */
    private boolean isCurrentFile(String currentFile) {
        return currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile());
    }

    private boolean isDownloading(String file) {
        if (this.cacheService == null) {
            return false;
        }
        return getCacheState(file) == CacheStatus.DOWNLOADING;
    }

    /**
     * Used for the cancel entries, which are offered while a download waits in the queue as well
     * as while it runs.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (this.cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = getCacheState(file);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * A download is allowed for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for
     * example NONE, PAUSED, CANCELLED or ERROR. With no cache service it is never allowed.
     */
    private boolean canDownload(String file) {
        if (this.cacheService == null) {
            return false;
        }
        CacheStatus status = getCacheState(file);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    /**
     * An index for which the playlist has no item changes nothing, not even currentTrack. The
     * index is stored first because every helper called below reads currentTrack.
     */
    private void showTrack(int index) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                this.currentTrack = index;

                String title = item.title;
                String description = item.description;
                String date = "";
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    // A parsed date becomes a relative span measured against now, with minute
                    // resolution and abbreviated units and months. A date string that fails to
                    // parse is shown unchanged.
                    Date pubDate = DateParser.parse(item.pubDate);
                    Date now = new Date();

                    if (pubDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.pubDate;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                // Arguments are one-based: track 0 of a 12-item playlist is formatted with 1 and
                // 12.
                if (this.currentTrack != -1 && this.playlist != null) {
                    String format = getString(R.string.x_of_y, this.currentTrack + 1,
                            this.playlist.size());
                    if (trackText != null) {
                        trackText.setText(format);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                // An empty date hides the date row instead of leaving a blank line.
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                TextView descView = (TextView) findViewById(R.id.description_text);
                if (descView != null) {
                    // A null description shows the no_description text instead.
                    descView.setText(description != null ? description :
                            getString(R.string.no_description));
                }

                TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                if ("".length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Status comes from the cache, and the download bar stays visible only while this
                // file is downloading. A saved position is then put back on the seek bar.
                updateCacheStatus(item.uri);
                if (this.getCacheState(item.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreSavedProgress(item.uri);

                // Duration is in seconds and the bar works in milliseconds, so 1800 seconds sets a
                // max of 1800000. A duration of 0 leaves the max and total text as they were.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormat.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }

                // Menus and play state are refreshed last, so they see the new currentTrack and
                // cache status.
                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityLabels.getLabel(this, this.activityIndex)).append(")");
            }
        }
    }

    /**
     * Lazy lookup followed by a null check, a pattern shared by the other setters below, since the
     * view may be absent from the inflated layout.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(timeText);
        }
    }

    private void setStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(message);
        }
    }

    /**
     * The service is always started, so it keeps running independently of this screen's binding.
     * Binding only happens if not already bound; when already bound, the seek bar is refreshed at
     * once, because no new connection callback will do it.
     */
    private void startAndBindService(Intent audioIntent) {
        startService(audioIntent);
        if (!this.serviceBound) {
            this.audioBindRequested = true;
            bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds an entry only if its id is not already present, so the branches of onCreateContextMenu
     * can add the same id without creating duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Shows the bar while progress is below max and hides it when the two are equal. For example,
     * 512 of 1024 shows half full, and 1024 of 1024 hides the bar.
     */
    private void setDownloadProgress(int progress, int max) {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Needs a file, a cache service and a playlist. When the audio service is bound, its position
     * is saved with the status. A position of -1, which is also used when unbound, stores the
     * status alone.
     */
    private void saveCacheStatus(String file, CacheStatus status) {
        if (file != null && this.cacheService != null && this.playlist != null) {
            int position;
            if (this.audioService != null) {
                position = this.audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                this.cacheService.setProgressAndStatus(file, position, status);
                return;
            }
            this.cacheService.setStatus(file, status);
        }
    }

    /**
     * Maps a broadcast playback state to the buttons, blinking, seek loop and status text;
     * syncWithService applies the same mapping using the service's own state. Paused always shows
     * PAUSED, while Playing and Stopped prefer the cache's status, and STOPPED then shows as
     * blank.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        CacheStatus status;
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopTimeBlinking();
            status = getCacheStateOr(getCurrentFile(), CacheStatus.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            startTimeBlinking();
            status = CacheStatus.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopTimeBlinking();
            status = getCacheStateOr(getCurrentFile(), CacheStatus.STOPPED);
        } else {
            // Preparing only shows the buffering message, and only for a remote file not in the
            // cache; any other state leaves the status text as it is.
            if (state == AudioService.PlaybackState.Preparing) {
                stopTimeBlinking();
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(this.currentTrack);
                    if (currentItem != null && currentItem.isRemote() && (this.cacheService == null || !this.cacheService.isCached(currentItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        setStatusText(status);
    }

    /**
     * Does nothing unless the shown index is valid. Local files and assets play directly. A
     * remote, non-excluded item plays from the cache if cached, streams if the mode is STREAM, and
     * otherwise is downloaded with a pending play intent. An excluded remote item starts nothing.
     */
    private void startPlayback(PlayMode mode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.currentTrack)) {
            if (this.audioService != null) {
                // The service receives this playlist first, so the TRACK_INDEX extra sent below
                // indexes into it.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setUpdateNeeded(true);
            }
            AudioItem item = this.playlist.getItem(this.currentTrack);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isExcluded() && item.isRemote()) {
                        if (this.cacheService != null) {
                            if (this.cacheService.isCached(item.uri)) {
                                Intent playIntent = new Intent("net.calsazo.abdurrahmanalossi.audio.action.PLAY", null,
                                        this.getApplicationContext(), AudioService.class);
                                playIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX", this.currentTrack);
                                playIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 2);
                                // The bar position is both sent as SEEK_TO and stored as cache
                                // progress, so playback now and a later reopen resume from the
                                // same point.
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.SEEK_TO", seekPosition);
                                this.cacheService.setProgress(item.uri, seekPosition);
                                // The label reads STREAMING only if the service is already
                                // streaming this same file; otherwise it reads PLAYING.
                                setStatusText(this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri)
                                        && this.audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                                startAndBindService(playIntent);
                                return;
                            }
                            // The STREAM mode plays the remote file without caching it; the label
                            // reads PLAYING only if the service is already playing this file from
                            // the cache.
                            if (mode == PlayMode.STREAM) {
                                Intent playIntent = new Intent("net.calsazo.abdurrahmanalossi.audio.action.PLAY", null,
                                        this.getApplicationContext(), AudioService.class);
                                playIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX", this.currentTrack);
                                playIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.SEEK_TO", seekPosition);
                                this.cacheService.setProgress(item.uri, seekPosition);
                                setStatusText(this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri)
                                        && this.audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                                startAndBindService(playIntent);
                                return;
                            }
                            // When the file is already queued, downloading, downloaded or playing,
                            // or its URI is empty, this path does nothing and shows no message.
                            if (canDownload(item.uri)) {
                                if (item.uri != null && item.uri.length() > 0) {
                                    // Without external storage the download is not attempted, and
                                    // a toast explains why.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        this.cacheService.setProgress(item.uri, getSeekPosition());
                                        // The cache service sends the play intent once the file
                                        // has been downloaded.
                                        if (!this.cacheService.download(item.uri, false, true, Podcast31791.pendingPlayIntent(this, this.playlist, this.currentTrack, item.title, RequestCodes.next()))) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets need no cache, so they play directly; their progress
                    // is stored only if the cache service is bound.
                    Intent playIntent = new Intent("net.calsazo.abdurrahmanalossi.audio.action.PLAY", null,
                            this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX", this.currentTrack);
                    playIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.SEEK_TO", seekPosition);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(item.uri, seekPosition);
                    }
                    setStatusText(CacheStatus.PLAYING);
                    startAndBindService(playIntent);
                }
            }
        }
    }

    /**
     * Used for the stopped state and for state broadcasts about other tracks.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up again. When the service is prepared on this track, the max and total
     * come from the service's duration, and the repeating update starts if it is playing.
     * Otherwise the bar shows the cache's stored progress, or 0 without a cache service. The
     * listener is set anew on each call, and the buttons show pause only while this track is
     * playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {

            // Update progress when the same track as this activity is playing
            boolean currentTrackPlaying = false;
            if (this.playlist != null) {
                Playlist  audioPlaylist = this.audioService.getPlaylist();
                currentTrackPlaying = this.playlist.isSamePlaylist(audioPlaylist) && this.audioService.trackIndex == this.currentTrack;
            }
            if (this.audioService.isPrepared() && currentTrackPlaying) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatMillis(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = this.audioService.getDuration();

                setTotalTimeText(totalTime > 0 ? TimeFormat.formatMillis(totalTime) : "0:00");

                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;
                if (this.playlist != null) {
                    currentItem = this.playlist.getItem(this.currentTrack);
                }
                if (this.cacheService != null && currentItem != null) {
                    int position = this.cacheService.getProgress(currentItem.uri);
                    if (position > 0) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatMillis(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                // Only user drags count. The service seeks only when it is on this track, but the
                // time text and the stored progress always follow the drag, so a later play starts
                // from the dragged point through getSeekPosition.
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Podcast31791_Episode.this.audioService != null) {
                        boolean currentTrackPlaying = false;
                        if (Podcast31791_Episode.this.playlist != null) {
                            Playlist  audioPlaylist = Podcast31791_Episode.this.audioService.getPlaylist();
                            currentTrackPlaying = Podcast31791_Episode.this.playlist.isSamePlaylist(audioPlaylist) && Podcast31791_Episode.this.audioService.trackIndex == Podcast31791_Episode.this.currentTrack;
                        }
                        if (currentTrackPlaying) {
                            Podcast31791_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast31791_Episode.this.setCurrentTimeText(TimeFormat.formatMillis(progress));

                        if (Podcast31791_Episode.this.cacheService != null) {
                            Podcast31791_Episode.this.cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }

                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying() && currentTrackPlaying);
        }
    }

    /**
     * This stops the blink timer and makes the current-time text visible again.
     * It is used for every state except Paused. It returns early until currentTimeText has been
     * looked up lazily by setCurrentTimeText.
     */
    private void stopTimeBlinking() {
        if (this.timeBlinker == null || this.currentTimeText == null) {
            return;
        }
        this.timeBlinker.stop();
        this.currentTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * This starts the blink timer that toggles the current-time text. It is
     * called when playback is paused on this screen's track.
     */
    private void startTimeBlinking() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * STOPPED and READY show an empty line; every other status shows its display text.
     */
    private void setStatusText(CacheStatus status) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                this.statusText.setText("");
            } else {
                String statusString = status.getDisplayText(this);
                this.statusText.setText(statusString);
            }
        }
    }

    /**
     * Does nothing without a cache service, leaving the previous text in place.
     */
    private void updateCacheStatus(String file) {
        if (this.cacheService != null) {
            setStatusText(this.cacheService.getStatus(file));
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive stored position is applied; 0 or no entry leaves the bar and text unchanged.
     */
    private void restoreSavedProgress(String streamUri) {
        if (this.cacheService != null) {
            int playbackPosition = this.cacheService.getProgress(streamUri);
            if (playbackPosition > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(playbackPosition);
                this.setCurrentTimeText(TimeFormat.formatMillis(playbackPosition));
            }
        }
    }

    /**
     * The go-to entry appears when the service plays this playlist but on a different track from
     * the one shown. The menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (this.gotoTrackItem != null) {
            boolean visible = this.gotoTrackItem.isVisible();
            boolean show = this.audioService != null && this.currentTrack != -1 && this.isPlaylistPlaying() && !this.isOnCurrentTrack();
            if (visible != show) {
                this.gotoTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Downloadable means remote and not cached. Download shows when canDownload also allows it,
     * cancel only while actively downloading, and delete for a cached remote item. Without a
     * service or playlist all three are hidden, and the menu is invalidated only on a change.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (this.cacheService != null && this.playlist != null) {
            String fileName = this.getCurrentFile();
            AudioItem currentItem = this.playlist.getItem(this.currentTrack);
            boolean downloadable = currentItem != null && currentItem.isRemote() && !this.cacheService.isCached(fileName);
            if (this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                boolean show = downloadable && this.canDownload(fileName);
                if (visible != show) {
                    this.downloadItem.setVisible(show);
                    menuChanged = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean visible = this.cancelDownloadItem.isVisible();
                boolean show = downloadable && this.isDownloading(fileName);
                if (visible != show) {
                    this.cancelDownloadItem.setVisible(show);
                    menuChanged = true;
                }
            }
            if (this.deleteItem != null) {
                boolean visible = this.deleteItem.isVisible();
                boolean show = currentItem != null && currentItem.isRemote() && this.cacheService.isCached(this.getCurrentFile());
                if (visible != show) {
                    this.deleteItem.setVisible(show);
                    menuChanged = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                menuChanged = true;
            }
        }
        if (menuChanged) {
            this.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reads the state from the bound service instead of from a broadcast. The buttons follow
     * isPlaying whichever track is playing, and nothing happens while unbound.
     */
    private void syncWithService() {
        if (this.audioService != null) {
            updatePlayPauseButtons(this.audioService.isPlaying());
            AudioService.PlaybackState state = this.audioService.getState();
            CacheStatus status;
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopTimeBlinking();
                status = getCacheStateOr(getCurrentFile(), CacheStatus.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startTimeBlinking();
                status = CacheStatus.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopTimeBlinking();
                status = getCacheStateOr(getCurrentFile(), CacheStatus.STOPPED);
            } else {
                if (state == AudioService.PlaybackState.Preparing) {
                    stopTimeBlinking();
                    if (this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(this.currentTrack);
                        if (currentItem != null && currentItem.isRemote() && (this.cacheService == null || !this.cacheService.isCached(currentItem.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            setStatusText(status);
        }
    }

    /**
     * Pauses only when the service is on this track. The PAUSED status is stored in the cache
     * first, then the PAUSE intent is sent to the service.
     */
    private void pausePlayback() {
        boolean currentTrackPlaying = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist  audioPlaylist = this.audioService.getPlaylist();
            currentTrackPlaying = this.playlist.isSamePlaylist(audioPlaylist) && this.audioService.trackIndex == this.currentTrack;
        }
        if (currentTrackPlaying) {
            if (this.cacheService != null) {
                this.cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }
            Intent pauseIntent = new Intent("net.calsazo.abdurrahmanalossi.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Parent class names come from the same resource array that onCreate searches to find
     * activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31791_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A background of -1 means no swatch colour, so the backgrounds keep their layout colour. The
     * text colour, even -1, is passed to applyToolbarColor, which resolves -1 from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleBackgroundColor, int titleTextColor) {
        if (titleBackgroundColor != -1) {
            toolbarColor = titleBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31791_activity_title);

        // The controls are inflated from a ViewStub before the buttons are looked up, since the
        // buttons only exist after inflation. NO_ID keeps the ids from the controls layout on the
        // inflated view, and a failed inflate hides the stub.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        // Play, pause and the surrounding buttons view are registered so that a long press opens
        // the context menu.
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // Searches each listed class array for the entry that equals the Podcast31791 class name
        // once the package name and a dot are prefixed. For example, entries Main and Podcast31791
        // give index 1. The labelled break leaves both loops on the first match.
        if (this.activityIndex == -1) {
            // Find the position of the podcast activity in the parent class lists
            int[] classArrayIds = new int[1];
            classArrayIds[0] = R.array.activity_000_classes;

            int foundIndex = -1;
            search:
            for (int sectionIndex = 0; sectionIndex < classArrayIds.length; sectionIndex++) {
                int classArrayId = classArrayIds[sectionIndex];
                String[] classNames = getResources().getStringArray(classArrayId);
                String prefix = getPackageName() + ".";
                for (int classIndex = 0; classIndex < classNames.length; classIndex++) {
                    if ("net.calsazo.abdurrahmanalossi.Podcast31791".equals(prefix + classNames[classIndex])) {
                        foundIndex = classIndex;
                        break search;
                    }
                }
            }
            this.activityIndex = foundIndex;
        }

        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState; onStart then shows that episode
            // once the playlist is loaded.
            this.currentTrack = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.currentTrack != -1) {
                showTrack(this.currentTrack);
            }
        }

        if (this.playlist != null && this.currentTrack == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int trackNo = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast31791_PlaylistManager.getCurrentPlaylist();
                showTrack(trackNo);

            }
        }

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded into contentAdLayout here, and again in onDelayedAdLoad.
        AdManager.loadBanner(this, bannerLayout);

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the control colour from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarColor(-1);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps an existing playlist and otherwise takes the manager's current one. A saved track
        // takes precedence over the intent's TRACK_INDEX, which is used only when no track is
        // shown yet.
        if (this.playlist == null) {
            playlist = Podcast31791_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (this.currentTrack != -1) {
                showTrack(this.currentTrack);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int trackNo = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackNo != -1) {
                        showTrack(trackNo);
                    }
                }
            }
        }

        // Reread on every start, so a change made in the preferences screen applies on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; startAndBindService starts it when
        // playback begins.
        if (!this.serviceBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent audioIntent = new Intent("net.calsazo.abdurrahmanalossi.audio.action.START", null, this.getApplicationContext(),
                    AudioService.class);
            audioIntent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound with BIND_IMPORTANT. When it is still bound
        // from before, the cache files are selected and loaded again.
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("net.calsazo.abdurrahmanalossi.AudioCache.action.START", null, this.getApplicationContext(),
                    AudioCacheService.class);
            startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.cacheService != null) {
            this.cacheService.select("audio_cache.dat");
            this.cacheService.loadCache("Podcast31791_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // them, so every start registers each receiver once.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.abdurrahmanalossi.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.abdurrahmanalossi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.abdurrahmanalossi.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.abdurrahmanalossi.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.abdurrahmanalossi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloadReceiver = new FileDownloaderReceiver();
            if (this.downloadReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloadReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.DELETED");
            filter.addAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.LOADED");
            filter.addAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        // Returns early if the audio service is not connected yet; onServiceConnected calls
        // updateSeekBar again when it is.
        updateSeekBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Items are kept so updateMenuItems and updateGotoTrackItem can change their visibility
        // outside this callback.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With showShareItem false, the share entry is removed from the inflated menu.
        if (this.showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Handle item selection
        switch (item.getItemId()) {
            // Shows the playlist's current index, the one being played, or reports that there is
            // none.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            case R.id.rewind:
                // Rewind seeks the service to 0 whenever it holds this playlist and resets the
                // stored progress of the playlist's current item. The bar here is reset only if
                // that item is also the shown track.
                if (this.isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null) {
                        if (this.isCurrentTrackPlaying()) {
                            this.seekBar.setProgress(0);
                            this.setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            // Without a bound cache service, the request goes out as a DOWNLOAD intent with
            // AUTOPLAY false, which the service handles once started.
            case R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("net.calsazo.abdurrahmanalossi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancel has no intent fallback and does nothing while the cache service is
                // unbound.
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.delete(this.getCurrentFile());
                } else {
                    intent = new Intent("net.calsazo.abdurrahmanalossi.AudioCache.action.DELETE", null, this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", this.getCurrentFile());
                    this.startService(intent);
                }
                return true;
            case R.id.stop:
                // STOP is sent only when the service holds this playlist.
                if (this.isPlaylistPlaying()) {
                    intent = new Intent("net.calsazo.abdurrahmanalossi.audio.action.STOP", null, this.getApplicationContext(),
                            AudioService.class);
                    this.startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                return true;
            case R.id.share:
                // The shared text is the track title, then artist, album and formatted date in
                // parentheses where present, then a space and the URI. For example, title T,
                // artist A, album B and no date give T (A, B) followed by the URI. Without a
                // playlist, the activity title is used instead.
                String title = "";
                String activityTitle = this.getTitle().toString();

                String trackName = "";
                String artistName = "";
                String albumName = "";
                String pubDate = "";
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean havePubDate = false;
                Date date;

                AudioItem currentItem = null;
                if (this.playlist != null) {
                    currentItem = this.playlist.getItem(this.currentTrack);
                    if (currentItem != null) {
                    trackName = currentItem.title;
                    artistName = currentItem.artist;
                    albumName = currentItem.album;
                    pubDate = currentItem.pubDate;

                    haveArtist = artistName != null && artistName.length() > 0;
                    haveAlbum = albumName != null && albumName.length() > 0;
                    havePubDate = pubDate != null && pubDate.length() > 0;

                    title = trackName;
                    if (haveArtist || haveAlbum || havePubDate) {
                        title = trackName + " (";
                        if (haveArtist) {
                            title += artistName;
                            if (haveAlbum) {
                                title += ", " + albumName;
                            }
                            if (havePubDate) {
                                // A date that fails to parse is left out of the text.
                                date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (haveAlbum) {
                            title += albumName;
                            if (havePubDate) {
                                date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (havePubDate) {
                            date = DateParser.parse(pubDate);
                            if (date != null) {
                                title += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        title += ")";
                    }
                    title += " ";
                    title += currentItem.uri;

                    }

                } else {
                    title = activityTitle;
                }

                // A plain-text ACTION_SEND lets the user pick a sharing app; the title is
                // formatted into the listening_to string.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                this.startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Only the header is set without a cache service and playlist. A cached, local or missing
        // item gets Play, plus Pause or Stop when the service is on this track. An uncached remote
        // item gets download entries, cancel, Stream (unless already streaming, downloading,
        // downloaded, playing or paused), and Pause or Stop.
        if (this.cacheService != null && this.playlist != null) {

            AudioItem currentItem = this.playlist.getItem(this.currentTrack);
            if (currentItem == null || !currentItem.isRemote() || this.cacheService.isCached(this.getCurrentFile())) {
                if (this.audioService == null) {
                    if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, CM_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, CM_PLAY, R.string.audio_context_menu_play);
                    }
                    if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            } else {

                if (downloadsEnabled && this.canDownload(this.getCurrentFile())) {
                    addMenuItem(menu, CM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (this.isQueuedOrDownloading(this.getCurrentFile())) {
                    addMenuItem(menu, CM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                CacheStatus status;
                boolean canStream = true;
                {
                    String currentFile = this.getCurrentFile();
                    if (this.cacheService != null) {
                        status = this.cacheService.getStatus(currentFile);
                        if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING ||
                                status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED) {
                            canStream = false;
                        }
                    }
                }
                if (canStream) {
                    addMenuItem(menu, CM_STREAM, R.string.audio_context_menu_stream);
                }
                if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                    addMenuItem(menu, CM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, CM_STOP, R.string.audio_context_menu_stop);
                }
            }
            // In both branches, Rewind is added while the bar is past 0, and Delete is added when
            // the file is cached.
            if (this.seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CM_REWIND, R.string.audio_context_menu_rewind);
            }
            if (this.cacheService.isCached(this.getCurrentFile())) {
                addMenuItem(menu, CM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int requestCode;
        PendingIntent playPendingIntent;

        // Stream, Play and a started download-and-play leave the switch and reach the analytics
        // call and return true. The other entries return directly, and unknown ids go to the
        // superclass.
        switch (item.getItemId()) {
            case CM_STREAM:
                this.startPlayback(PlayMode.STREAM);
                break;
            case CM_PLAY:
                this.startPlayback(playbackMode);
                break;
            case CM_PAUSE:
                if (this.isCurrentTrackPlaying()) {
                    this.pausePlayback();
                }
                return true;
            case CM_REWIND:
                if (this.isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null) {
                        if (this.isCurrentTrackPlaying()) {
                            this.seekBar.setProgress(0);
                            this.setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case CM_DOWNLOAD:
                if (this.cacheService != null) {
                    this.cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("net.calsazo.abdurrahmanalossi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                return true;
            case CM_DOWNLOAD_AND_PLAY:
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(this.currentTrack);
                    if (currentItem != null) {
                        // Each download gets a fresh request code, so its PendingIntent is not
                        // matched with an earlier one that carries another track.
                        requestCode = RequestCodes.next();
                        playPendingIntent = Podcast31791.pendingPlayIntent(this, this.playlist, this.currentTrack, currentItem.title, requestCode);
                        if (this.cacheService != null) {
                            this.cacheService.download(this.getCurrentFile(), false, true, playPendingIntent);
                        } else {
                            // With the cache service unbound, the same pending intent travels as
                            // AUTOPLAY_INTENT with AUTOPLAY true.
                            intent = new Intent("net.calsazo.abdurrahmanalossi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", this.getCurrentFile());
                            intent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY", true);
                            intent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(intent);
                        }
                        break;
                    }
                }
                // Without a playlist or item, nothing is downloaded and true is still returned.
                return true;
            case CM_CANCEL_DOWNLOAD:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }
                return true;
            case CM_DELETE:
                if (this.cacheService != null) {
                    this.cacheService.delete(this.getCurrentFile());
                } else {
                    intent = new Intent("net.calsazo.abdurrahmanalossi.AudioCache.action.DELETE", null, this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", this.getCurrentFile());
                    this.startService(intent);
                }
                return true;
            case CM_STOP:
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent("net.calsazo.abdurrahmanalossi.audio.action.STOP", null, this.getApplicationContext(),
                            AudioService.class));
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed each time the menu is prepared. Go-to shows when the service holds this
        // playlist and its current index is set and differs from the shown track.
        if (this.gotoTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean playlistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(playlistPlaying && currentIndex != -1 && currentIndex != this.currentTrack);
            } else {
                this.gotoTrackItem.setVisible(false);
            }
        }

        // The download items follow the same rules as updateMenuItems but also require
        // downloadsEnabled, and cancel shows for queued as well as running downloads.
        if (downloadsEnabled && this.cacheService != null && playlist != null) {
            String fileName = this.getCurrentFile();
            boolean isDownloadable = false;
            AudioItem audioItem = null;
            if (this.playlist != null) {
                audioItem = this.playlist.getItem(this.currentTrack);
            }
            // Downloadable means remote and not yet cached. The download and cancel entries depend
            // on it; delete is for a remote item that is cached.
            if (audioItem != null && audioItem.isRemote() &&
                    !this.cacheService.isCached(fileName)) {
                isDownloadable = true;
            }
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(isDownloadable && this.canDownload(fileName));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(isDownloadable && this.isQueuedOrDownloading(fileName));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(audioItem != null && audioItem.isRemote() && this.cacheService.isCached(this.getCurrentFile()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before unbinding, while cacheService still refers to the service.
        AudioCacheService.saveCache(this, this.cacheService);

        // Unbinds when a bind is connected or merely pending, then clears the flags so the next
        // onStart binds afresh.
        if (this.serviceBound || this.audioBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloadReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // View caches are dropped so the next start looks them up again.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under Track and read back in onCreate.
        outState.putInt("Track", this.currentTrack);
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerLayout);

    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent replaces the playlist only when the manager has one, and switches the shown
        // track only when TRACK_INDEX is given. setIntent makes later getIntent calls see it.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast31791_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }
            int trackNo = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackNo != -1) {
                showTrack(trackNo);
            }
        }
    }

    /**
     * Shows exactly one of play and pause. A click on the buttons view pauses while playing and
     * plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        public final void onClick(View view) {
            Podcast31791_Episode.this.pausePlayback();
        }
    }

    private class PlayClickListener implements View.OnClickListener {
        public final void onClick(View view) {
            // Uses the preferred mode read in onStart.
            Podcast31791_Episode.this.startPlayback(Podcast31791_Episode.this.playbackMode);
            Podcast31791_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Listens to the audio service's local broadcasts and applies only those that concern this
     * screen's episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.abdurrahmanalossi.broadcast.STATE_CHANGED".equals(action)) {

                // The state extra must name a PlaybackState constant, since valueOf requires that.
                String state = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.STATE");
                int playerType = intent.getIntExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("net.calsazo.abdurrahmanalossi.extra.CURRENT_ITEM");

                // A state applies only for player type 2, when the playlist's current index is the
                // shown track and the broadcast item matches it. Any other state broadcast resets
                // this screen to its stopped look: bar at 0, play button shown, no blinking.
                if (playerType == 2 && Podcast31791_Episode.this.playlist != null && currentItem != null) {
                    if (Podcast31791_Episode.this.playlist.getCurrentIndex() == Podcast31791_Episode.this.currentTrack &&
                            currentItem.isSameItem(Podcast31791_Episode.this.playlist.getCurrentItem())) {
                        updatePlaybackState(AudioService.PlaybackState.valueOf(state));
                        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                            // Playing may mean the service has just moved to this playlist, so the
                            // go-to entry is re-evaluated.
                            updateGotoTrackItem();
                        }
                        return;
                    }
                }
                resetProgress();
                updatePlayPauseButtons(false);
                stopTimeBlinking();
            } else if ("net.calsazo.abdurrahmanalossi.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for another file are ignored. For this file, the bar, the time text
                // and the stored progress all take the value in milliseconds.
                String file = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILE");
                if (Podcast31791_Episode.this.isCurrentFile(file)) {
                    int pos = intent.getIntExtra("net.calsazo.abdurrahmanalossi.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = Podcast31791_Episode.this.getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(pos);
                        Podcast31791_Episode.this.setCurrentTimeText(TimeFormat.formatMillis(pos));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, pos);
                    }
                }

            } else if ("net.calsazo.abdurrahmanalossi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                } else if ("net.calsazo.abdurrahmanalossi.broadcast.TRACK_CHANGED".equals(action)) {
                    // A track change moves the screen to the new index unless it already shows it.
                    int index = intent.getIntExtra("net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX", -1);
                    if (index != Podcast31791_Episode.this.currentTrack) {
                        Podcast31791_Episode.this.showTrack(index);
                    }
                } else if ("net.calsazo.abdurrahmanalossi.broadcast.ERROR".equals(action)) {
                    // Errors are shown only while the service is bound.
                    if (Podcast31791_Episode.this.audioService != null) {
                        Podcast31791_Episode.this.setStatusText(CacheStatus.ERROR);
                    }
                }
            }
        }

    /**
     * Follows download broadcasts for the shown file only, matched on FROM_URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("net.calsazo.abdurrahmanalossi.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.calsazo.abdurrahmanalossi.extra.TOTAL_BYTES", 0);
                    // With a known total, the message shows bytes received of the total, and the
                    // bar receives both values through TimeFormat.toProgressValue. An unknown
                    // total of 0 shows only the bytes received and leaves the bar as it is.
                    if (totalBytes > 0) {
                        String format = context.getString(R.string.downloading_x_of_y_bytesize);
                        setStatusMessage(TimeFormat.formatByteProgress(context, progressBytes, totalBytes, format));
                        Podcast31791_Episode.this.setDownloadProgress(TimeFormat.toProgressValue(progressBytes), TimeFormat.toProgressValue(totalBytes));
                    } else {
                        String format = context.getString(R.string.downloading_x_bytesize);
                        setStatusMessage(TimeFormat.formatBytes(context, progressBytes, format));
                    }
                    // Menu visibility is recomputed as the cache status changes during the
                    // download.
                    updateMenuItems();
                }
            } else if ("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A non-empty error message is shown in the error_message format; otherwise
                    // the generic ERROR status is shown.
                    String errorMessage = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Follows cache service broadcasts for the shown file and keeps the status text and menu items
     * current.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME");
                // LOADED matters for either of the two cache files this screen selects and loads.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast31791_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.calsazo.abdurrahmanalossi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    // A finished or already-cached download shows DOWNLOADED and records it in the
                    // cache, together with the audio service's position when bound.
                    setStatusText(CacheStatus.DOWNLOADED);
                    Podcast31791_Episode.this.saveCacheStatus(fromUri, CacheStatus.DOWNLOADED);
                }
            } else if ("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deleted message stays for 4.5 seconds. After that, the status is rebuilt
                    // from the service's play state or, failing that, from the cache status, and
                    // the menus are refreshed.
                    Podcast31791_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast31791_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILENAME");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors carry the file in the FILE extra.
                String fromUri = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("net.calsazo.abdurrahmanalossi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.STATUS");
                    if (statusString != null) {
                        // STATUS must name a CacheStatus constant, since valueOf requires that.
                        CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
