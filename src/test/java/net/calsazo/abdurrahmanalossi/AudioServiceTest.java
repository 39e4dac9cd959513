/*
 * Drives AudioService under Robolectric, where ShadowMediaPlayer plays media registered with
 * addMedia. setUp registers 3000 ms media for two device paths and binds a service created with a
 * START intent. Each test then hands over a playlist and sends PLAY, PAUSE, NEXT and other actions
 * as start intents through send. The main looper is advanced by idle and playFor so preparing,
 * playback time and track completion happen on the looper clock. Every local broadcast of the
 * service is recorded in broadcasts, from which states and last read the state sequence and the
 * latest intent per action. tearDown clears the map registered for CACHE_ITEMS_FILE and the
 * DataSource registrations so tests do not affect each other.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService bound and driven the way the screens do it: bound with the START intent, the
 * playlist handed over through the binder, commands sent as start intents, broadcasts read back.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Duration given to every registered media file, so playFor(TRACK_MS) plays a whole track to
     * its end.
     */
    private static final int TRACK_MS = 3000;
    private static final String FILE_A = "/storage/music/a.mp3";
    private static final String FILE_B = "/storage/music/b.mp3";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    private BroadcastReceiver receiver;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Increases for each command delivered through send, as Android numbers successive starts.
     */
    private int startId;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        addMedia(FILE_A);
        addMedia(FILE_B);
        // Player type 2 goes on the START intent here and on every PLAY intent that play sends.
        service = bind(2);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // Drops any cache map a test registered under CACHE_ITEMS_FILE, since it is set through a
        // static call and would otherwise carry over.
        AudioCacheService.registerMap(AudioService.CACHE_ITEMS_FILE, null);
        // Also undoes the file descriptor transform set in the asset test.
        DataSource.reset();
    }

    // -------------------------------------------------------------------------------------------
    // Jobs

    @Test
    public void bindGivesTheServiceThatHoldsTheHandedPlaylist()
    {
        // A fresh service holds nothing: it is stopped and not prepared, position and trackIndex
        // are -1, and the current item is AudioItem.none().
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.trackIndex);
        assertSame(AudioItem.none(), service.getCurrentItem());

        Playlist playlist = playlist("Test/list", FILE_A, FILE_B);
        service.setPlaylist(playlist);
        service.playerType = 2;
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertSame(playlist, service.getPlaylist());
        // setRepeatMode writes through to the held playlist instance.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        play(1, -1);
        assertEquals(1, service.trackIndex);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.getCurrentItem().isSameItem(playlist.getItem(1)));
        assertTrue(service.isPlaying() && service.isPrepared());
        assertEquals(TRACK_MS, service.getDuration());
        // The now-playing text is the title, here b.mp3 without its extension as built by
        // playlist.
        assertEquals("b", service.getNowPlayingText());
        Intent state = last(AudioService.BROADCAST_STATE_CHANGED);
        // The state broadcast carries the player type and the current item as a parcelable.
        assertEquals(2, state.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, -1));
        AudioItem sent = state.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
        assertTrue(sent.isSameItem(playlist.getItem(1)));
    }

    /**
     * Track 0 of two plays (Preparing, Playing), pauses, goes on to track 1, and after the last
     * track starts again from track 0 with repeat ALL_TRACKS; with repeat OFF it stops there.
     */
    @Test
    public void playsPausesSkipsAndFollowsTheRepeatModeAtTheEnd()
    {
        Playlist playlist = playlist("Test/list", FILE_A, FILE_B);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);

        play(0, -1);
        assertEquals(0, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        // Both Preparing and Playing are broadcast by the time send has idled the looper.
        assertEquals(listOf("Preparing", "Playing"), states());

        // broadcasts is cleared before each step so states() shows only that step's changes.
        broadcasts.clear();
        command(service.getPauseAction());
        assertEquals(listOf("Paused"), states());
        assertTrue(service.isPaused());

        broadcasts.clear();
        command(service.getNextAction());
        assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals(listOf("Preparing", "Playing"), states());
        assertEquals("b", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
            .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));

        broadcasts.clear();
        // Playing 3000 ms ends track 1, the last one; with ALL_TRACKS the service wraps to track 0
        // and keeps playing.
        playFor(TRACK_MS);
        assertEquals(0, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertTrue(service.isPlaying());
        assertEquals(0, service.trackIndex);

        // With repeat OFF, one track length from track 0 reaches track 1, and the next one ends
        // the list and stops the service, leaving 1 as the playlist's current index.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playFor(TRACK_MS);
        assertEquals(1, service.trackIndex);
        broadcasts.clear();
        playFor(TRACK_MS);
        assertEquals(listOf("Stopped"), states());
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertEquals(1, playlist.getCurrentIndex());
    }

    /** With shuffle and repeat ALL_TRACKS, a new round starts with another track than the one that ended. */
    @Test
    public void aNewShuffledRoundStartsWithAnotherTrack()
    {
        Playlist playlist = playlist("Test/list", FILE_A, FILE_B);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        service.setPlaylist(playlist);
        play(0, -1);
        // Four completions in a row; each time the next index differs from the one that ended,
        // which with two tracks means strict alternation.
        for (int i = 0; i < 4; i++)
        {
            int ended = service.trackIndex;
            playFor(TRACK_MS);
            assertNotEquals(ended, service.trackIndex);
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void unplayableSourceEndsInErrorAndStopped()
    {
        // Only FILE_A and FILE_B were given media info in setUp, so broken.mp3 has none.
        Playlist playlist = playlist("Test/list", FILE_A, "/storage/music/broken.mp3");
        service.setPlaylist(playlist);

        play(1, -1);

        Intent error = last(AudioService.BROADCAST_ERROR);
        assertNotNull(error);
        // The error message names the file, the last state broadcast is Stopped, and the position
        // is back at -1.
        assertTrue(error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("broken.mp3"));
        assertEquals("Stopped", states().get(states().size() - 1));
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());

        // The service still plays what it can.
        play(0, -1);
        assertTrue(service.isPlaying());
    }

    /**
     * A download-and-play intent (Podcast31791.pendingPlayIntent) names a playlist the service does
     * not hold: the service sends the intent's playlist load request, and plays the track when the
     * manager has loaded the playlist.
     */
    @Test
    public void playOfAnotherPlaylistLoadsItAndPlaysWhenItArrives() throws Exception
    {
        // The target playlist is saved to Podcast31791_playlist.json while the service holds a
        // different one, so PLAY names a playlist id the service lacks.
        Playlist saved = playlist("Podcast31791/podcast_playlist", FILE_A, FILE_B);
        new Playlist.PlaylistLoader(saved).save(app, "Podcast31791_playlist.json");
        service.setPlaylist(playlist("Test/list", FILE_A));
        // As Podcast31791.buildPlayIntent makes it.
        Intent intent = new Intent("net.calsazo.abdurrahmanalossi.audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX", 1);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 2);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYLIST_ID", saved.id);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYLIST_MANAGER_PREFIX", Podcast31791_PlaylistManager.getActionPrefix());
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TITLE", "Episode b");
        Intent loadIntent = Podcast31791_PlaylistManager.createLoadIntent(app, "Podcast31791_playlist.json");
        // The load request travels inside PLAY as a PendingIntent to the manager service.
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 8, loadIntent, 0));
        // Sending the PendingIntent records a service start, which send then delivers to the bound
        // instance.
        PendingIntent.getService(app, 7, intent, 0).send();
        send(shadowOf(app).getNextStartedService());
        // The service cannot play yet without the playlist, but it already shows the TITLE extra
        // as the now-playing text.
        assertTrue(service.isStopped());
        assertEquals("Episode b", service.getNowPlayingText());

        // The next recorded start is the manager's load request, sent by the service from the
        // PendingIntent it was given.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Podcast31791_PlaylistManager.class.getName(), load.getComponent().getClassName());
        // Running the manager loads the file; after idling, the service holds the saved id and
        // plays track 1.
        Robolectric.buildIntentService(Podcast31791_PlaylistManager.class, load).create().handleIntent().destroy();
        idle();
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());
        // The Playing state is also recorded on the playlist itself.
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);
    }

    /**
     * A remote item is streamed from its URL, or played from its downloaded copy once the cache
     * holds one; a device file is neither.
     */
    @Test
    public void playsRemoteItemsStreamedOrFromTheCacheAndDeviceFiles() throws IOException
    {
        // Nothing listens on this URL; addMedia registers it as a media source, so streaming plays
        // without a network.
        String remote = "http://127.0.0.1:8002/episodes/b.mp3";
        addMedia(remote);
        Playlist playlist = playlist("Podcast31791/list", FILE_A, remote);
        service.setPlaylist(playlist);

        play(1, -1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertFalse(service.isPlayingFromCache());

        // A map of size 16 gets an empty file at the remote item's temp path, with the path and
        // flag set. It is then registered under CACHE_ITEMS_FILE, which the service checks for a
        // cached copy.
        AudioCacheMap cache = new AudioCacheMap(16, null);
        File copy = new File(cache.tempPathOf(remote));
        assertTrue(copy.getParentFile().isDirectory() || copy.getParentFile().mkdirs());
        new FileOutputStream(copy).close();
        cache.setPath(remote, copy.getPath());
        cache.setFlag(remote, true);
        AudioCacheService.registerMap(AudioService.CACHE_ITEMS_FILE, cache);
        // The copy needs its own media info, since the player now opens the file path instead of
        // the URL.
        addMedia(copy.getPath());
        // Replaying index 1 with SEEK_TO 1000 switches to the copy and resumes at 1000 ms or
        // later.
        play(1, 1000);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingFromCache());
        assertFalse(service.isStreaming());
        assertTrue(service.getPosition() >= 1000);

        // A device file is neither streamed nor played from the cache, and STOP leaves the
        // streaming flag off.
        play(0, -1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertFalse(service.isPlayingFromCache());
        command(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.isStreaming());
    }

    /**
     * An asset track is opened from the playlist's folder in the assets, as the screens open it.
     */
    @Test
    public void playsAnAssetFromThePlaylistFolder() throws IOException
    {
        // The asset's start offset is read from its descriptor. The transform turns any descriptor
        // source into asset@offset, so the string registered below matches what the player looks
        // up when the service opens the asset by descriptor.
        AssetFileDescriptor afd = app.getAssets().openFd("Audio314651/playlist_0/tone.ogg");
        final long offset = afd.getStartOffset();
        afd.close();
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform()
        {
            @Override
            public String toString(FileDescriptor fd, long startOffset)
            {
                return "asset@" + startOffset;
            }
        });
        addMedia("asset@" + offset);
        // The playlist id is the folder within the assets, and tone.ogg is tagged asset in the
        // last array passed to addTracks.
        Playlist playlist = new Playlist.PlaylistExpander("Audio314651/playlist_0", "Tones")
            .addTracks(new String[]{"tone.ogg"}, new String[]{"Tone"}, null, new String[]{"asset"}).build();
        service.setPlaylist(playlist);

        play(0, -1);

        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Tone", service.getNowPlayingText());
    }

    /**
     * What follows a finished track: the same track again (ONE_TRACK), nothing in MANUAL advance
     * mode; PREVIOUS from the first track wraps to the last, and PLAY on the paused track resumes it,
     * also one paused while preparing.
     */
    @Test
    public void completionAndSkipRules()
    {
        Playlist playlist = playlist("Test/list", FILE_A, FILE_B);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        service.setPlaylist(playlist);
        play(0, -1);
        broadcasts.clear();
        // With ONE_TRACK, the end of track 0 restarts track 0 and broadcasts Preparing and Playing
        // again.
        playFor(TRACK_MS);
        assertEquals(0, service.trackIndex);
        assertEquals(listOf("Preparing", "Playing"), states());

        playlist.advanceMode = Playlist.AdvanceMode.MANUAL;
        // In MANUAL advance mode the end of the track stops the service and leaves the index at 0.
        playFor(TRACK_MS);
        assertTrue(service.isStopped());
        assertEquals(0, service.trackIndex);

        play(0, -1);
        // PREVIOUS from index 0 wraps to index 1, the last of two.
        command(service.getPreviousAction());
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());

        command(service.getPauseAction());
        int position = service.getPosition();
        broadcasts.clear();
        // PLAY on the paused index resumes it: only Playing is broadcast, with no track change.
        // The position moves on by less than 1000 ms from where it paused, so playback did not
        // restart.
        play(1, -1);
        assertEquals(listOf("Playing"), states());
        assertNull(last(AudioService.BROADCAST_TRACK_CHANGED));
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= position);
        assertTrue(service.getPosition() < position + 1000);

        // PAUSE while the track prepares keeps it paused when ready; PLAY then starts it.
        Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX", 0);
        app.startService(intent);
        // Unlike send, this start is delivered without idling, so the service is still caught in
        // Preparing.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        command(service.getPauseAction());
        // After 1000 ms of looper time the track is ready, but it stays paused at position 0 until
        // PLAY.
        playFor(1000);
        assertTrue(service.isPaused());
        assertEquals(0, service.getPosition());
        play(0, -1);
        assertTrue(service.isPlaying());
    }

    /**
     * With updates needed (the podcast screens), pausing and stopping broadcast the position to
     * keep for the track's file; a seek is always broadcast.
     */
    @Test
    public void positionIsBroadcastForTheTrackFile()
    {
        service.setPlaylist(playlist("Podcast31791/list", FILE_A));
        play(0, -1);
        playFor(1000);
        command(service.getPauseAction());
        // Without setUpdateNeeded(true), a pause sends no POSITION_CHANGED.
        assertNull(last(AudioService.BROADCAST_POSITION_CHANGED));

        service.setUpdateNeeded(true);
        play(0, -1);
        playFor(1000);
        command(service.getPauseAction());
        // With updates needed, the pause broadcasts FILE and a SEEK_POSITION equal to the paused
        // position, which is at least the 1000 ms played.
        Intent position = last(AudioService.BROADCAST_POSITION_CHANGED);
        assertEquals(FILE_A, position.getStringExtra(AudioService.EXTRA_FILE));
        assertEquals(service.getPosition(), position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        assertTrue(service.getPosition() >= 1000);

        broadcasts.clear();
        // A seek to 2500 is broadcast with that value even though the update flag would not be
        // needed for it.
        service.seekTo(2500);
        idle();
        assertEquals(2500, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
    }

    /**
     * The managers' hooks: a newly loaded instance of the service's playlist replaces it and keeps
     * the track that plays; an expanded playlist lets a stopped service drop the old instance.
     */
    @Test
    public void playlistHooksReplaceTheServicePlaylist()
    {
        Playlist playlist = playlist("Test/list", FILE_A, FILE_B);
        service.setPlaylist(playlist);
        play(1, -1);

        // The reloaded instance has the same id with the tracks swapped. onPlaylistLoaded replaces
        // the service's playlist and follows the playing track b from index 1 to index 0 without
        // stopping.
        Playlist reloaded = playlist("Test/list", FILE_B, FILE_A);
        AudioService.onPlaylistLoaded(reloaded);
        idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(0, service.trackIndex);
        assertEquals(0, reloaded.getCurrentIndex());
        assertTrue(service.isPlaying());

        // While the service plays, onPlaylistExpanded keeps the instance; after STOP, the same
        // call leaves the service with no playlist.
        AudioService.onPlaylistExpanded(reloaded);
        idle();
        assertSame(reloaded, service.getPlaylist());

        command(service.getStopAction());
        AudioService.onPlaylistExpanded(reloaded);
        idle();
        assertNull(service.getPlaylist());
    }

    // -------------------------------------------------------------------------------------------

    private static void addMedia(String path)
    {
        // MediaInfo takes the duration and a preparation delay, here TRACK_MS and 10 ms, keyed by
        // the path's DataSource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10));
    }

    private AudioService bind(int playerType)
    {
        Intent start = new Intent("net.calsazo.abdurrahmanalossi.audio.action.START", null, app, AudioService.class);
        start.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", playerType);
        // The START intent is the service's start intent. The controller kept here is the one send
        // delivers every later command to.
        controller = Robolectric.buildService(AudioService.class, start).create();
        IBinder binder = controller.get().onBind(start);
        return (AudioService) ((ServiceBinder) binder).serviceRef.get();
    }

    /**
     * Builds a playlist the way the managers do, with one track per file; a track's title is its
     * file name without extension.
     */
    private static Playlist playlist(String id, String... files)
    {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            String name = new File(files[i]).getName();
            // The title is cut at the first dot only when that dot is past position 0, so b.mp3
            // becomes b while .hidden stays whole.
            titles[i] = (name.indexOf('.') > 0) ? name.substring(0, name.indexOf('.')) : name;
        }
        // The id is passed as both arguments of the expander.
        return new Playlist.PlaylistExpander(id, id).addTracks(files, titles, null, null).build();
    }

    /** Sends PLAY as the screens do, and lets the player prepare. */
    private void play(int index, int seekTo)
    {
        Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX", index);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 2);
        // SEEK_TO is added only for a non-negative seekTo, so -1 leaves it out.
        if (seekTo >= 0)
            intent.putExtra("net.calsazo.abdurrahmanalossi.extra.SEEK_TO", seekTo);
        send(intent);
    }

    private void command(String action)
    {
        send(new Intent(action, null, app, service.getClass()));
    }

    /** startService only records the intent; it is delivered to the bound instance as Android would. */
    private void send(Intent intent)
    {
        app.startService(intent);
        // The intent just recorded is taken back and fed to the same controller with the next
        // startId, and the looper is then idled 50 ms.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        idle();
    }

    private static void idle()
    {
        // Advances the looper clock by 50 ms, running everything that falls due, which covers the
        // 10 ms preparation delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void playFor(int millis)
    {
        // Advances by millis and then 50 ms more, so an event due exactly at the end, such as a
        // completion at 3000 ms, is handled too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    private List<String> states()
    {
        // Collects the EXTRA_STATE of every STATE_CHANGED broadcast, in order of arrival.
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
        {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction()))
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
        }
        return states;
    }

    private Intent last(String action)
    {
        // Keeps the last match, or null when no intent of that action has arrived since broadcasts
        // was last cleared.
        Intent found = null;
        for (Intent intent : broadcasts)
        {
            if (action.equals(intent.getAction()))
                found = intent;
        }
        return found;
    }

    private static List<String> listOf(String... values)
    {
        List<String> list = new ArrayList<>();
        for (String value : values)
            list.add(value);
        return list;
    }
}
