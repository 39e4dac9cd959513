/*
 * Runs one MediaPlayer over the tracks of a playlist that a bound screen hands in with setPlaylist
 * or that a playlist manager delivers through the static hooks. onStartCommand turns each command
 * intent into handlePlay, pause, stop or skip. play() releases any old player, builds a new one
 * and prepares it asynchronously; onPrepared then starts it and onCompletion asks the playlist for
 * the next track. Every state change goes through setState, which also writes the state onto the
 * playlist object the screens share. A PLAY for a playlist not yet held waits in the pending
 * fields until playlistLoaded arrives with it.
 */
package net.calsazo.abdurrahmanalossi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind it to read its state and
 * hand it their playlist, and send it commands as start intents (getPlayAction() etc.). It tells
 * them what happens through local broadcasts. Everything here runs on the main thread; the static
 * hooks the playlist managers call from their worker threads post to it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    /**
     * The player's state. The names travel in the STATE extra and are read back with valueOf.
     */
    public enum PlaybackState
    {
        Preparing,
        Playing,
        /**
         * Paused does not mean prepared: pause() moves a track still preparing to Paused, so code
         * that touches the player checks prepared rather than the state.
         */
        Paused,
        Stopped
    }

    static final String ACTION_START = "net.calsazo.abdurrahmanalossi.audio.action.START";
    /**
     * The screens build their command intents from the same literal strings, so a change to an
     * action or extra name here must be made in each screen too.
     */
    static final String ACTION_PLAY = "net.calsazo.abdurrahmanalossi.audio.action.PLAY";
    static final String ACTION_PAUSE = "net.calsazo.abdurrahmanalossi.audio.action.PAUSE";
    static final String ACTION_STOP = "net.calsazo.abdurrahmanalossi.audio.action.STOP";
    static final String ACTION_PREVIOUS = "net.calsazo.abdurrahmanalossi.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "net.calsazo.abdurrahmanalossi.audio.action.NEXT";

    /**
     * EXTRA_PLAYER_TYPE is read from every command that carries it, not only from PLAY.
     */
    static final String EXTRA_PLAYER_TYPE = "net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE";
    static final String EXTRA_TRACK_INDEX = "net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = "net.calsazo.abdurrahmanalossi.extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = "net.calsazo.abdurrahmanalossi.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "net.calsazo.abdurrahmanalossi.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "net.calsazo.abdurrahmanalossi.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.calsazo.abdurrahmanalossi.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "net.calsazo.abdurrahmanalossi.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "net.calsazo.abdurrahmanalossi.extra.CURRENT_ITEM";
    static final String EXTRA_NOW_PLAYING_TEXT = "net.calsazo.abdurrahmanalossi.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "net.calsazo.abdurrahmanalossi.extra.SEEK_POSITION";
    static final String EXTRA_FILE = "net.calsazo.abdurrahmanalossi.extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = "net.calsazo.abdurrahmanalossi.extra.ERROR_MESSAGE";

    /**
     * All of these go out through send(), which adds CATEGORY_DEFAULT, so a receiver's filter must
     * list that category to match them.
     */
    static final String BROADCAST_STATE_CHANGED = "net.calsazo.abdurrahmanalossi.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.calsazo.abdurrahmanalossi.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "net.calsazo.abdurrahmanalossi.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "net.calsazo.abdurrahmanalossi.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "net.calsazo.abdurrahmanalossi.broadcast.ERROR";

    /** The download cache's shared items file, as the screens select it on AudioCacheService. */
    static final String CACHE_ITEMS_FILE = "audio_cache.dat";

    /** The instance the static hooks reach; set between onCreate and onDestroy, on the main thread. */
    private static AudioService runningService;

    /**
     * Which kind of screen handed over the playlist (the PLAYER_TYPE the screens send: 0 for the
     * audio list, 2 for the podcast screens). It goes out with every state broadcast.
     */
    public int playerType;
    /** Index in the playlist of the track the player holds, -1 for none. */
    public int trackIndex = -1;

    /**
     * The same instance the screens show, null while none is held; setState and setPlaylist write
     * the player state onto it.
     */
    private Playlist playlist;
    /**
     * Never null: it is reset to AudioItem.none() instead, so fail, setState and the position
     * broadcasts read it without a null check.
     */
    private AudioItem currentItem = AudioItem.none();
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * A fresh player per track, null when none; each listener callback compares its MediaPlayer
     * with this field so that callbacks of a released player are ignored.
     */
    private MediaPlayer player;
    /**
     * Set only in onPrepared and cleared in releasePlayer, so while it is true player is non-null,
     * which getPosition and getDuration rely on.
     */
    private boolean prepared;
    /**
     * streaming and playingFromCache are set by play() for the chosen data source and both cleared
     * by releasePlayer.
     */
    private boolean streaming;
    private boolean playingFromCache;
    /** Where the track being prepared starts, in milliseconds. */
    private int startPosition;
    /** False when PAUSE came while the track was still preparing. */
    private boolean startWhenPrepared;
    /**
     * Never null: setNowPlayingText stores an empty string for null.
     */
    private String nowPlayingText = "";
    /** Whether the screens want the position to keep (POSITION_CHANGED) when playback pauses or stops. */
    private boolean updateNeeded;

    /** A PLAY for a playlist the service does not hold waits here until that playlist arrives. */
    private String pendingPlaylistId;
    /**
     * Index and seek position of the waiting PLAY; they mean something only while
     * pendingPlaylistId is set.
     */
    private int pendingTrackIndex;
    private int pendingSeekTo;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy()
    {
        // Releasing here keeps a destroyed service from holding the MediaPlayer and its listeners.
        releasePlayer();
        // Cleared only if the field still points at this instance, so a newer instance created
        // meanwhile keeps its hook.
        if (runningService == this)
            runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets its own binder around this instance; the screens reach the getters and
        // setters through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or one without an action is ignored.
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        // Only a command that carries the extra changes playerType; the others keep the type the
        // last screen sent.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE))
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action))
            handlePlay(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREVIOUS.equals(action))
            skip(false);
        else if (ACTION_NEXT.equals(action))
            skip(true);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver commands.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    // ---------------------------------------------------------------------------------------
    // Hooks of the playlist managers (called on their worker threads)

    /**
     * A manager loaded a playlist (fresh from its file). A PLAY waiting for it is carried out; a
     * service holding an older instance of it takes this one and keeps its track.
     */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        // The Runnable reads runningService when it runs on the main thread, not when it is
        // posted, so a service destroyed in between is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if ((runningService != null) && (playlist != null))
                    runningService.playlistLoaded(playlist);
            }
        });
    }

    /**
     * A manager replaced oldPlaylist with an expanded copy, which it hands to the screens (they
     * pass it on with setPlaylist, keeping the current track). A stopped service lets go of the
     * old one, so the next screen to bind gives it the expanded copy instead of taking the old
     * one back; a busy service keeps playing it.
     */
    public static void onPlaylistExpanded(final Playlist oldPlaylist)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = runningService;
                // Only a Stopped service drops its playlist; a Playing, Paused or Preparing one
                // keeps the old instance until a screen calls setPlaylist.
                if ((service != null) && (oldPlaylist != null) && oldPlaylist.isSamePlaylist(service.playlist)
                    && (service.state == PlaybackState.Stopped))
                {
                    // No setState runs here, so nothing is broadcast; the state stays Stopped.
                    service.playlist = null;
                    service.trackIndex = -1;
                    service.currentItem = AudioItem.none();
                }
            }
        });
    }

    private void playlistLoaded(Playlist loaded)
    {
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(loaded.id))
        {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            // The index and seek position captured when the PLAY arrived are checked against the
            // loaded playlist by play(), after setPlaylist has made it the held one.
            play(pendingTrackIndex, pendingSeekTo);
        }
        else if ((playlist != null) && (playlist != loaded) && playlist.isSamePlaylist(loaded))
            setPlaylist(loaded);
    }

    // ---------------------------------------------------------------------------------------
    // What the screens read and set

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Hands the service a playlist. Another instance of the playlist it holds keeps the player's
     * track (found by item, then by uri), and is made to show it as current while it plays or is
     * paused; a different playlist stops the player first.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        // The same instance is already held; nothing to update.
        if (newPlaylist == playlist)
            return;
        if ((newPlaylist != null) && newPlaylist.isSamePlaylist(playlist))
        {
            // The held track is looked up in the new instance instead of reusing trackIndex, so
            // trackIndex follows the item: a track found at row 5 sets trackIndex to 5.
            int index = newPlaylist.indexOf(currentItem);
            if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            // When neither lookup finds it, trackIndex becomes -1 and currentItem none; the player
            // itself is not touched.
            if (index == -1)
                currentItem = AudioItem.none();
            else if (state != PlaybackState.Stopped)
                newPlaylist.setCurrentIndex(index);
            playlist = newPlaylist;
            trackIndex = index;
        }
        else
        {
            // stopPlayer broadcasts Stopped and writes it onto the old playlist while that is
            // still held, before it is replaced.
            stopPlayer();
            playlist = newPlaylist;
            trackIndex = -1;
            currentItem = AudioItem.none();
        }
        // Mirrors the current state onto the new instance without a broadcast.
        if (playlist != null)
            playlist.playerState = state;
    }

    public int getPlayerType()
    {
        return playerType;
    }

    /**
     * The track the player holds; AudioItem.none() when there is none.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return (state == PlaybackState.Playing);
    }

    public boolean isPaused()
    {
        return (state == PlaybackState.Paused);
    }

    public boolean isStopped()
    {
        return (state == PlaybackState.Stopped);
    }

    /**
     * True while a track is ready to play (playing or paused): then position and duration are known.
     */
    public boolean isPrepared()
    {
        return prepared;
    }

    /** The track comes from a server as it plays. */
    public boolean isStreaming()
    {
        return streaming;
    }

    /** The track is a remote one played from its downloaded copy in the cache. */
    public boolean isPlayingFromCache()
    {
        return playingFromCache;
    }

    /** Playback position in milliseconds, -1 when no track is prepared. */
    public int getPosition()
    {
        // prepared implies a non-null player, since releasePlayer clears both together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, -1 when no track is prepared or it has none (a live stream). */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * With updates needed, the position is broadcast (POSITION_CHANGED with the track's uri as
     * FILE) whenever playback pauses, stops or ends, so a screen can keep it as the track's resume
     * position.
     */
    public void setUpdateNeeded(boolean updateNeeded)
    {
        this.updateNeeded = updateNeeded;
    }

    /**
     * A track still preparing starts at the position when ready.
     */
    public void seekTo(int position)
    {
        // Without a player the call is ignored. While preparing, the value becomes startPosition,
        // which onPrepared applies only when above 0, so seekTo(0) there just starts from the
        // beginning.
        if (prepared)
            player.seekTo(position);
        else if (player != null)
            startPosition = position;
    }

    // ---------------------------------------------------------------------------------------
    // Commands

    private void handlePlay(Intent intent)
    {
        // Without TRACK_INDEX the playlist's current index is used, which play() keeps equal to
        // trackIndex, so a bare PLAY after a pause resumes the same track; -1 when no playlist is
        // held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : -1);
        // -1 means no seek was asked for.
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Any new PLAY discards a PLAY still waiting for its playlist.
        pendingPlaylistId = null;
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
        {
            // A play intent made for later (after a download): the playlist is loaded by its
            // manager and reaches onPlaylistLoaded.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null)
            {
                fail(getString(R.string.error_no_playlist));
                return;
            }
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingSeekTo = seekTo;
            // The title is shown at once, since no track is open to supply it until the playlist
            // arrives.
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null)
                setNowPlayingText(title);
            try
            {
                // Sending starts the manager's load; the result comes back through
                // onPlaylistLoaded on the main thread, where the waiting fields are used.
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                pendingPlaylistId = null;
                fail(getString(R.string.error_no_playlist));
            }
            return;
        }
        // PLAY on the paused track resumes it.
        if ((state == PlaybackState.Paused) && (index == trackIndex))
        {
            // A prepared track resumes at once; one paused while still preparing goes back to
            // Preparing and starts in onPrepared, at seekTo if one was given.
            if (prepared)
            {
                if (seekTo >= 0)
                    player.seekTo(seekTo);
                player.start();
                setState(PlaybackState.Playing);
            }
            else
            {
                if (seekTo >= 0)
                    startPosition = seekTo;
                startWhenPrepared = true;
                setState(PlaybackState.Preparing);
            }
            return;
        }
        // Any other index, or any state but Paused, opens the track afresh, even the one already
        // playing.
        play(index, seekTo);
    }

    /**
     * A track still preparing stays paused once it is ready.
     */
    private void pause()
    {
        // Paused and Stopped are left as they are.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
            // The position is read after pausing, so the kept resume point matches where playback
            // halted.
            broadcastPositionToKeep(player.getCurrentPosition());
        }
        else if (state == PlaybackState.Preparing)
        {
            startWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        // A waiting PLAY is dropped even when nothing plays.
        pendingPlaylistId = null;
        if (state != PlaybackState.Stopped)
        {
            // -1 when not prepared, as when stopped while preparing, and then no position is kept.
            int position = getPosition();
            if (position >= 0)
                broadcastPositionToKeep(position);
            stopPlayer();
        }
        // stopSelf ends only the started state; a screen still bound keeps the service alive.
        stopSelf();
    }

    /**
     * PREVIOUS and NEXT move through the play order of the playlist; both wrap around.
     */
    private void skip(boolean forward)
    {
        if ((playlist == null) || (playlist.size() == 0))
            return;
        // Syncing the playlist's current index first makes next and previous step from the
        // player's track, not from whatever index the playlist held last.
        playlist.setCurrentIndex(trackIndex);
        if (forward)
            playlist.next(Playlist.AdvanceReason.MANUAL);
        else
            playlist.previous();
        // -1 starts the new track from its beginning.
        play(playlist.getCurrentIndex(), -1);
    }

    /**
     * Opens the playlist's track at index and starts it when prepared, at seekTo if that is above 0.
     */
    private void play(int index, int seekTo)
    {
        if (playlist == null)
        {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index))
        {
            fail(getString(R.string.player_error_no_track));
            return;
        }
        // The old player is released first, so its late callbacks fail the mp == player checks,
        // and the streaming and cache flags start cleared.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        // Playlist index, trackIndex and currentItem are all set before any broadcast, so a
        // receiver that reads the service sees the new track.
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        // Negative seeks become 0, e.g. -1 from skip, which onPrepared treats as no seek.
        startPosition = Math.max(seekTo, 0);
        startWhenPrepared = true;
        // TRACK_CHANGED goes out with the new index before the Preparing state.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        send(trackChanged);
        // An untitled item shows its uri instead.
        setNowPlayingText(((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri);
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try
        {
            if (item.isAsset())
            {
                // Assets are opened as folder + "/" + name, like the screens open them.
                String fileName = item.uri;
                // A null or empty folder leaves the bare name: folder audio with uri a.mp3 opens
                // audio/a.mp3, no folder opens a.mp3.
                if ((playlist.folder != null) && (playlist.folder.length() > 0))
                    fileName = playlist.folder + "/" + fileName;
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                try
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // The descriptor is closed in finally, whether setDataSource took it or threw.
                    afd.close();
                }
            }
            else
            {
                // For a remote item, a downloaded copy takes precedence over the network.
                String cachedPath = getCachedPath(item);
                if (cachedPath != null)
                {
                    playingFromCache = true;
                    player.setDataSource(cachedPath);
                }
                else
                {
                    // streaming is true only for a remote item with no usable cached copy.
                    streaming = item.isRemote();
                    player.setDataSource(item.uri);
                }
            }
            // Returns at once; onPrepared or onError follows later on the main thread.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A missing asset or a data source the player rejects ends in fail(), which reports
            // the item's uri.
            fail(getString(R.string.player_error_unable_to_play, item.uri));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Ignores a player released before it finished preparing.
        if (mp != player)
            return;
        prepared = true;
        // The seek completes asynchronously, and onSeekComplete then broadcasts the new position.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        // False when pause() came during preparing: the track stays prepared and Paused until a
        // PLAY starts it.
        if (startWhenPrepared)
        {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * A track that ended is followed as the playlist says: by itself only in AUTOMATIC advance
     * mode, then again (ONE_TRACK), the next one, or from the start (ALL_TRACKS) after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
            return;
        // A finished track keeps position 0, so it resumes from the start next time.
        broadcastPositionToKeep(0);
        if ((playlist != null) && (playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC) && (trackIndex != -1))
        {
            playlist.setCurrentIndex(trackIndex);
            playlist.next(Playlist.AdvanceReason.AUTOMATIC);
            int next = playlist.getCurrentIndex();
            // -1 means the playlist gives no next track for its repeat setting; the current index
            // is then put back on the finished track.
            if (next != -1)
            {
                play(next, 0);
                return;
            }
            playlist.setCurrentIndex(trackIndex);
        }
        // With no track to follow, playback stops and the started service ends.
        stopPlayer();
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player)
            fail(getString(R.string.player_error_unable_to_play, currentItem.uri));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion for it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        // Unlike the position-to-keep broadcasts, this one goes out after every seek on the
        // prepared player, whether or not updateNeeded is set.
        if ((mp != player) || !prepared)
            return;
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        send(intent);
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Ends playback on an error: the player is released, and the screens get the Stopped state,
     * then the message (so that it stays on show).
     */
    private void fail(String message)
    {
        releasePlayer();
        // Stopped is broadcast even when the service was already stopped, unlike in stopPlayer.
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
        stopSelf();
    }

    private void stopPlayer()
    {
        releasePlayer();
        // Only a real change is broadcast.
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // The flags are reset even when there was no player.
        prepared = false;
        streaming = false;
        playingFromCache = false;
    }

    /**
     * The downloaded copy of a remote item, from the download cache's shared items map (the file
     * the screens select on AudioCacheService), or null when there is none on storage.
     */
    private static String getCachedPath(AudioItem item)
    {
        // Local items and live streams are never looked up in the cache.
        if (!item.isRemote() || item.type.isLiveStream())
            return null;
        AudioCacheMap cache = AudioCacheService.findMap(CACHE_ITEMS_FILE);
        if ((cache == null) || !cache.isCached(item.uri))
            return null;
        String path = cache.pathOf(item.uri);
        // An empty path or a file gone from storage falls back to playing from the uri.
        return ((path.length() > 0) && new File(path).exists()) ? path : null;
    }

    private void broadcastPositionToKeep(int position)
    {
        // Without updateNeeded no position is kept.
        if (!updateNeeded)
            return;
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        send(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = (text != null) ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(intent);
    }

    /**
     * The state is kept on the playlist too, where the screens' lists read it.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // Sent as the enum's name; receivers rebuild it with PlaybackState.valueOf.
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The item goes along with the state, so a receiver can tell which track the state refers
        // to.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        send(intent);
    }

    private void send(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
