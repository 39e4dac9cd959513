package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    private static final int TRACK_MS = 3000;
    private static final String FILE_A = "/storage/music/a.mp3";
    private static final String FILE_B = "/storage/music/b.mp3";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    private BroadcastReceiver receiver;
    private ServiceController<AudioService> controller;
    private AudioService service;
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
        service = bind(2);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        AudioCacheService.registerMap(AudioService.CACHE_ITEMS_FILE, null);
    }

    // -------------------------------------------------------------------------------------------
    // Jobs

    @Test
    public void bindGivesTheServiceThatHoldsTheHandedPlaylist()
    {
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
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        play(1, -1);
        assertEquals(1, service.trackIndex);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.getCurrentItem().isSameItem(playlist.getItem(1)));
        assertTrue(service.isPlaying() && service.isPrepared());
        assertEquals(TRACK_MS, service.getDuration());
        assertEquals("b", service.getNowPlayingText());
        Intent state = last(AudioService.BROADCAST_STATE_CHANGED);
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
        assertEquals(listOf("Preparing", "Playing"), states());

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
        playFor(TRACK_MS);
        assertEquals(0, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertTrue(service.isPlaying());
        assertEquals(0, service.trackIndex);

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

    @Test
    public void unplayableSourceEndsInErrorAndStopped()
    {
        Playlist playlist = playlist("Test/list", FILE_A, "/storage/music/broken.mp3");
        service.setPlaylist(playlist);

        play(1, -1);

        Intent error = last(AudioService.BROADCAST_ERROR);
        assertNotNull(error);
        assertTrue(error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("broken.mp3"));
        assertEquals("Stopped", states().get(states().size() - 1));
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());

        // The service still plays what it can.
        play(0, -1);
        assertTrue(service.isPlaying());
    }

    /**
     * A download-and-play intent names a playlist the service does not hold: the service has the
     * playlist loaded and plays the track when the manager hands it over.
     */
    @Test
    public void playOfAnotherPlaylistLoadsItAndPlaysWhenItArrives()
    {
        Playlist other = playlist("Podcast31791/podcast_playlist", FILE_A, FILE_B);
        service.setPlaylist(playlist("Test/list", FILE_A));
        Intent loadIntent = new Intent("net.calsazo.abdurrahmanalossi.Podcast31791.PlaylistManager.action.LOAD")
            .setClassName(app, "net.calsazo.abdurrahmanalossi.Podcast31791_PlaylistManager");
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, other.id);
        intent.putExtra(AudioService.EXTRA_TITLE, "Episode b");
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 7, loadIntent, 0));
        send(intent);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(loadIntent.getAction(), started.getAction());
        assertTrue(service.isStopped());
        assertEquals("Episode b", service.getNowPlayingText());

        AudioService.onPlaylistLoaded(playlist("Unrelated/list", FILE_A));
        idle();
        assertTrue(service.isStopped());

        AudioService.onPlaylistLoaded(other);
        idle();
        assertSame(other, service.getPlaylist());
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());
    }

    // -------------------------------------------------------------------------------------------

    private static void addMedia(String path)
    {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10));
    }

    private AudioService bind(int playerType)
    {
        Intent start = new Intent("net.calsazo.abdurrahmanalossi.audio.action.START", null, app, AudioService.class);
        start.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", playerType);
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
            titles[i] = (name.indexOf('.') > 0) ? name.substring(0, name.indexOf('.')) : name;
        }
        return new Playlist.PlaylistExpander(id, id).addTracks(files, titles, null, null).build();
    }

    /** Sends PLAY as the screens do, and lets the player prepare. */
    private void play(int index, int seekTo)
    {
        Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TRACK_INDEX", index);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PLAYER_TYPE", 2);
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
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void playFor(int millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    private List<String> states()
    {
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
