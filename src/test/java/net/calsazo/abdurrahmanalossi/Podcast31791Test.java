/*
 * Drives the list screen Podcast31791 and the episode screen Podcast31791_Episode end to end under
 * Robolectric, checking rows, texts, menus, services and cache files. setUp starts a local HTTP
 * server on the fixed port the feed URLs name, and binds AudioService and AudioCacheService so one
 * instance of each stays alive. Started-service intents are pulled from the shadow application and
 * handed to those instances by deliver. settle, runServicesUntil and runServicesUntilStarted
 * decide how long to keep pumping services and the main looper. Volatile flags set by tests shape
 * what the server answers, and tearDown undoes all of it, including the static current playlist.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The podcast screens as the app joins them: Podcast31791 started as the launcher starts it, its
 * feed and episodes served on the feed's port by a local HTTP server, the services the screens
 * start run as Android runs them, and the screens read through their views and menus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Podcast31791Test
{
    /**
     * HOST must match the port startServer binds; ONE and TWO are the enclosure URLs the feed
     * lists.
     */
    private static final String HOST = "http://127.0.0.1:8002";
    private static final String ONE = HOST + "/one.mp3";
    private static final String TWO = HOST + "/two.mp3";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application app;
    private HttpServer server;
    /**
     * The episode body is 30000 zero bytes, matching the enclosure length written by item().
     */
    private final byte[] episodeData = new byte[30000];
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * downloader is created by deliver on its first intent and destroyed in tearDown.
     */
    private ServiceController<FileDownloader> downloader;
    /**
     * Connections and screens are kept so tearDown can unbind and destroy them. startId grows with
     * every delivered intent, as Android's start ids do.
     */
    private final List<ServiceConnection> connections = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int startId;

    @Before
    public void setUp() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        // Mounted external storage is set before any service binds.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startServer();
        // Binding before anything starts keeps both services running, so start intents can be
        // delivered to these same instances.
        audioService = bind(AudioService.class);
        cacheService = bind(AudioCacheService.class);
        // Episodes of 65 s and 4 s, wherever they are played from (the server or the cache).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (source.equals(DataSource.toDataSource(TWO)) || source.equals(DataSource.toDataSource(cacheService.getPath(TWO))))
                        ? 4000 : 65000, 0));
        // Robolectric lists bound services with the started ones; these two were only bound.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown()
    {
        // slowDownloads is reset first, so a server thread still streaming stops sleeping between
        // chunks.
        slowDownloads = false;
        // Screens a test has already destroyed are skipped, so each goes through pause, stop and
        // destroy only once.
        for (ActivityController<?> screen : screens)
        {
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        }
        for (ServiceConnection connection : connections)
            app.unbindService(connection);
        if (downloader != null)
            downloader.destroy();
        // Main-looper work posted by the teardown runs before the current playlist is cleared.
        idle();
        // The current playlist is set through a static method, so it outlives a single test unless
        // cleared here.
        Podcast31791_PlaylistManager.setCurrentPlaylist(null);
        // server is null when a test stopped it without restarting it.
        if (server != null)
            server.stop(0);
    }

    // ---------------------------------------------------------------------------------------
    // Jobs

    @Test
    public void listOpensWithTheFeedsEpisodesAndRefreshExpandsItAgain()
    {
        ActivityController<Podcast31791> controller = Robolectric.buildActivity(Podcast31791.class, launcherIntent()).setup();
        screens.add(controller);
        Podcast31791 list = controller.get();
        // No saved playlist yet: the load reports none and the screen asks for the feed to be
        // expanded, spinning the refresh item meanwhile.
        Intent expand = runServicesUntilStarted(Podcast31791_PlaylistManager.class, "action.EXPAND");
        // The EXPAND intent has been taken but not yet delivered, so the spinning refresh view can
        // be checked while the expansion is pending.
        assertNotNull(MenuItemCompat.getActionView(menu(list).findItem(R.id.refresh)));
        deliver(expand);
        settle();
        assertNull(MenuItemCompat.getActionView(menu(list).findItem(R.id.refresh)));
        // Two rows in feed order, newest first.
        assertEquals(2, rows(list).getChildCount());
        assertEquals("Second episode", rowTitle(list, 0));
        assertEquals("First episode", rowTitle(list, 1));
        // After the expansion, the playlist is saved in the files directory under this name.
        assertTrue(new File(app.getFilesDir(), "Podcast31791_playlist.json").exists());

        // Refresh fetches the feed again and shows what it holds now.
        feedTitles = new String[]{"Third episode", "Second episode"};
        // performIdentifierAction returns true only when the refresh item was handled.
        assertTrue(menu(list).performIdentifierAction(R.id.refresh, 0));
        expand = runServicesUntilStarted(Podcast31791_PlaylistManager.class, "action.EXPAND");
        assertNotNull(MenuItemCompat.getActionView(menu(list).findItem(R.id.refresh)));
        deliver(expand);
        settle();
        assertNull(MenuItemCompat.getActionView(menu(list).findItem(R.id.refresh)));
        // The server now reports Third episode in the newest slot.
        assertEquals("Third episode", rowTitle(list, 0));
    }

    @Test
    public void tappingAnEpisodeOpensItsScreenWithTitlePositionDateDurationAndDescription()
    {
        Podcast31791 list = openList();
        // Row 0 is the newest episode, TWO.
        rows(list).getChildAt(0).performClick();
        Podcast31791_Episode episode = openStartedEpisode(list);

        assertEquals("Second episode", text(episode, R.id.title_text));
        // The position is one-based, so row 0 shows as 1 of 2.
        assertEquals("1 of 2", text(episode, R.id.track_text));
        // The feed dates this episode two days and one minute back, so it is just over two full
        // days old.
        assertEquals("2 days ago", text(episode, R.id.date_text));
        // 0:04 agrees with both the feed's itunes:duration and the 4000 ms the media player
        // reports for TWO.
        assertEquals("0:04", text(episode, R.id.time_total));
        assertEquals("About the second.", text(episode, R.id.description_text));
    }

    @Test
    public void episodeScreenStreamsPausesSeeksRewindsAndStops()
    {
        // Row 1 is the older episode, ONE, which the media player reports as 65000 ms, shown as
        // 1:05.
        Podcast31791_Episode episode = openEpisode(openList(), 1);
        episode.findViewById(R.id.play).performClick();
        settle();
        assertTrue(audioService.isPlaying());
        // With the default play mode, the episode streams straight from the server.
        assertTrue(audioService.isStreaming());
        assertEquals(ONE, audioService.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("1:05", text(episode, R.id.time_total));

        episode.findViewById(R.id.pause).performClick();
        settle();
        assertTrue(audioService.isPaused());
        assertEquals(app.getString(R.string.cache_status_paused), text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        // A drag of the seek bar seeks the player and keeps the position for the episode.
        SeekBar seekBar = (SeekBar)episode.findViewById(R.id.seekbar);
        // setProgress alone reports the change as not coming from the user, so the listener is
        // also called with fromUser true, as a drag would.
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        settle();
        assertEquals(30000, audioService.getPosition());
        assertEquals("0:30", text(episode, R.id.time_current));
        // The cache service keeps the position per episode URI; 30000 ms is shown as 0:30.
        assertEquals(30000, cacheService.getProgress(ONE));

        // Rewind sets the player, the seek bar and the kept position back to 0.
        assertTrue(menu(episode).performIdentifierAction(R.id.rewind, 0));
        settle();
        assertEquals(0, audioService.getPosition());
        assertEquals(0, seekBar.getProgress());
        assertEquals(0, cacheService.getProgress(ONE));

        episode.findViewById(R.id.play).performClick();
        settle();
        assertTrue(audioService.isPlaying());
        // Stop leaves the play button showing and the current time at 0:00.
        assertTrue(menu(episode).performIdentifierAction(R.id.stop, 0));
        settle();
        assertTrue(audioService.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    @Test
    public void downloadPlayModeDownloadsTheEpisodeWithProgressThenPlaysItFromTheCache()
    {
        // commit() writes synchronously, so the screen sees the DOWNLOAD play mode when it opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast31791_Episode episode = openEpisode(openList(), 1);
        // With slowDownloads the server sleeps 100 ms after each 1000-byte chunk. That makes 30
        // chunks and about 3 seconds, long enough to catch progress between 0 and the maximum.
        slowDownloads = true;
        episode.findViewById(R.id.play).performClick();
        ProgressBar progress = (ProgressBar)episode.findViewById(R.id.download_progress);
        runServicesUntil("download progress", () -> (progress.getVisibility() == View.VISIBLE)
                && text(episode, R.id.status_text).matches("Downloading .+ of .+") && (progress.getProgress() > 0));
        assertTrue(progress.getProgress() > 0);
        assertTrue(progress.getProgress() < progress.getMax());
        // Playback must not start while the file is still downloading.
        assertFalse(audioService.isPlaying());

        // Dropping the flag lets the rest of the body arrive at once; the episode then plays from
        // the cache.
        slowDownloads = false;
        runServicesUntil("playing", () -> audioService.isPlaying());
        assertTrue(cacheService.isCached(ONE));
        assertTrue(audioService.isPlayingFromCache());
        assertEquals(View.GONE, progress.getVisibility());
        // trackIndex 1 is ONE's row.
        assertEquals(1, audioService.trackIndex);

        // The options menu's download items stay hidden, as the code gates them; delete is
        // offered in the controls' context menu of a downloaded episode.
        Menu options = menu(episode);
        assertFalse(options.findItem(R.id.download).isVisible());
        assertFalse(options.findItem(R.id.cancel_download).isVisible());
        assertFalse(options.findItem(R.id.delete).isVisible());
        // The path is read before deleting, so the wait below can check that the file is gone from
        // it.
        String path = cacheService.getPath(ONE);
        assertTrue(new File(path).exists());
        // buttons is the view whose context menu offers delete for a downloaded episode.
        select(episode, contextMenu(episode, episode.findViewById(R.id.buttons)), R.string.audio_context_menu_delete);
        // Deletion is awaited through the file itself, since it may finish on another thread.
        runServicesUntil("deleted", () -> !new File(path).exists());
        settle();
        assertFalse(cacheService.isCached(ONE));
        assertEquals(app.getString(R.string.status_deleted), text(episode, R.id.status_text));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadCanBeCancelledFromTheControlsContextMenu()
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Row 0 is TWO; its download must be under way when the context menu is built.
        Podcast31791_Episode episode = openEpisode(openList(), 0);
        slowDownloads = true;
        episode.findViewById(R.id.play).performClick();
        runServicesUntil("download progress", () -> episode.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
        Menu menu = contextMenu(episode, episode.findViewById(R.id.buttons));
        // A download in progress offers cancel, not delete.
        assertNull(find(menu, R.string.audio_context_menu_delete));
        select(episode, menu, R.string.audio_context_menu_cancel_download);
        // The cancelled status is read from the cache service, and the partly written file must
        // not count as cached.
        runServicesUntil("cancelled", () -> cacheService.getStatus(TWO) == CacheItem.CacheStatus.CANCELLED);
        settle();
        assertEquals(app.getString(R.string.cache_status_cancelled), text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        assertFalse(cacheService.isCached(TWO));
        assertFalse(audioService.isPlaying());
    }

    @Test
    public void episodeScreenGoesToTheTrackThatIsPlaying()
    {
        Podcast31791 list = openList();
        Podcast31791_Episode playing = openEpisode(list, 1);
        playing.findViewById(R.id.play).performClick();
        settle();
        assertTrue(audioService.isPlaying());

        // Opening row 0 while ONE plays shows the go-to item. The item leads this screen to ONE,
        // shown as 2 of 2, after which it hides.
        Podcast31791_Episode other = openEpisode(list, 0);
        MenuItem gotoItem = menu(other).findItem(R.id.goto_current_track);
        assertTrue(gotoItem.isVisible());
        assertTrue(menu(other).performIdentifierAction(R.id.goto_current_track, 0));
        settle();
        assertEquals("First episode", text(other, R.id.title_text));
        assertEquals("2 of 2", text(other, R.id.track_text));
        assertFalse(menu(other).findItem(R.id.goto_current_track).isVisible());
    }

    @Test
    public void listContextMenuStreamsPausesRewindsStopsAndDeletesAnEpisode() throws IOException
    {
        Podcast31791 list = openList();
        // The context menu is built for row 1, ONE; its header is the episode title, which
        // ContextMenuBuilder exposes.
        Menu menu = rowMenu(list, 1);
        assertEquals("First episode", ((ContextMenuBuilder)menu).getHeaderTitle().toString());
        // Sharing is not enabled on this screen, and the download entries are gated off.
        assertNull(find(menu, R.string.audio_context_menu_share));
        assertNull(find(menu, R.string.audio_context_menu_download));
        select(list, menu, R.string.audio_context_menu_stream);
        settle();
        assertTrue(audioService.isPlaying());
        assertEquals(ONE, audioService.getCurrentItem().uri);

        // Each action rebuilds the row menu, so its entries match the current playback state.
        select(list, rowMenu(list, 1), R.string.audio_context_menu_pause);
        settle();
        assertTrue(audioService.isPaused());
        // 20000 ms is set directly on the service so that rewind has a position to undo.
        audioService.seekTo(20000);
        settle();
        select(list, rowMenu(list, 1), R.string.audio_context_menu_rewind);
        settle();
        assertEquals(0, audioService.getPosition());
        select(list, rowMenu(list, 1), R.string.audio_context_menu_stop);
        settle();
        assertTrue(audioService.isStopped());

        // A downloaded episode offers delete, which removes its file.
        cacheService.download(ONE, false);
        // The download runs on other threads, so its completion is polled.
        runServicesUntil("downloaded", () -> cacheService.isCached(ONE));
        settle();
        String path = cacheService.getPath(ONE);
        // Delete only appears once the episode is cached.
        select(list, rowMenu(list, 1), R.string.audio_context_menu_delete);
        runServicesUntil("deleted", () -> !new File(path).exists());
        settle();
        assertFalse(cacheService.isCached(ONE));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listGoesToTheCurrentTrackAndOpensThePreferences()
    {
        Podcast31791 list = openList();
        // The list has no share item, and goto_current_track stays hidden until something plays.
        assertNull(menu(list).findItem(R.id.share));
        assertFalse(menu(list).findItem(R.id.goto_current_track).isVisible());
        select(list, rowMenu(list, 1), R.string.audio_context_menu_stream);
        settle();
        assertTrue(audioService.isPlaying());

        // Opening the overflow prepares the menu again, which is what shows the go-to item once
        // playback has started.
        assertTrue(overflow(list).findItem(R.id.goto_current_track).isVisible());
        assertTrue(menu(list).performIdentifierAction(R.id.goto_current_track, 0));
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast31791_Episode.class.getName(), started.getComponent().getClassName());
        // TRACK_INDEX names the playing row, 1 for ONE.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));

        assertTrue(menu(list).performIdentifierAction(R.id.preferences, 0));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodePositionsAreKeptPerEpisodeAndRestored()
    {
        Podcast31791 list = openList();
        Podcast31791_Episode first = openEpisode(list, 1);
        first.findViewById(R.id.play).performClick();
        settle();
        first.findViewById(R.id.pause).performClick();
        settle();
        SeekBar seekBar = (SeekBar)first.findViewById(R.id.seekbar);
        // 42000 ms is kept for ONE through the seek bar, as a user drag would keep it.
        seekBar.setProgress(42000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42000, true);
        settle();
        assertEquals(42000, cacheService.getProgress(ONE));

        // Another episode plays from its own start.
        Podcast31791_Episode second = openEpisode(list, 0);
        assertEquals(0, ((SeekBar)second.findViewById(R.id.seekbar)).getProgress());
        second.findViewById(R.id.play).performClick();
        settle();
        assertEquals(TWO, audioService.getCurrentItem().uri);

        // The first episode's screen opens at its kept position, and the list resumes it there.
        Podcast31791_Episode again = openEpisode(list, 1);
        // The kept 42000 ms shows as 0:42.
        assertEquals(42000, ((SeekBar)again.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:42", text(again, R.id.time_current));
        select(list, rowMenu(list, 1), R.string.audio_context_menu_stream);
        settle();
        assertEquals(ONE, audioService.getCurrentItem().uri);
        assertTrue(audioService.isPlaying());
        // Playback resumes at the kept position; the 43000 ms upper bound leaves room for time the
        // player ran during settle.
        assertTrue(audioService.getPosition() >= 42000);
        assertTrue(audioService.getPosition() < 43000);
    }

    // ---------------------------------------------------------------------------------------
    // Rules and error paths the jobs rest on

    @Test
    public void withTheFeedServerDownTheListStaysUsableAndAFreshSavedPlaylistIsLoadedWithoutIt()
    {
        // Stopping and nulling the server makes the feed expansion fail and tells tearDown not to
        // stop it again.
        server.stop(0);
        server = null;
        ActivityController<Podcast31791> controller = Robolectric.buildActivity(Podcast31791.class, launcherIntent()).setup();
        screens.add(controller);
        Podcast31791 list = controller.get();
        settle();
        // The failed expansion still stops the refresh spinner, and the list shows no rows.
        assertNull(MenuItemCompat.getActionView(menu(list).findItem(R.id.refresh)));
        assertEquals(0, rows(list).getChildCount());

        // Once the server is back, refresh brings the episodes, and they are saved.
        startServer();
        assertTrue(menu(list).performIdentifierAction(R.id.refresh, 0));
        settle();
        assertEquals(2, rows(list).getChildCount());
        controller.pause().stop().destroy();
        settle();

        // A new start loads the saved playlist: no feed is fetched.
        server.stop(0);
        server = null;
        // openList asserts two rows, and with the server down they can only come from the saved
        // playlist.
        Podcast31791 again = openList();
        assertEquals("Second episode", rowTitle(again, 0));
        assertEquals(2, rows(again).getChildCount());
    }

    @Test
    public void aDownloadTheServerRefusesShowsItsErrorOnTheEpisode()
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast31791_Episode episode = openEpisode(openList(), 1);
        // From here on the server answers 404 for both episodes.
        episodesMissing = true;
        episode.findViewById(R.id.play).performClick();
        runServicesUntil("download error", () -> cacheService.getStatus(ONE) == CacheItem.CacheStatus.ERROR);
        settle();
        // The status shows the error_message string filled in with the status line HTTP 404 Not
        // Found.
        assertEquals(app.getString(R.string.error_message, "HTTP 404 Not Found"), text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        assertFalse(cacheService.isCached(ONE));
        assertFalse(audioService.isPlaying());
    }

    // ---------------------------------------------------------------------------------------
    // The feed server

    private volatile String[] feedTitles = {"Second episode", "First episode"};
    /**
     * These flags are written by the test thread and read on the server's pool threads, hence
     * volatile; feedTitles is swapped whole for the same reason.
     */
    private volatile boolean slowDownloads;
    private volatile boolean episodesMissing;

    private void startServer()
    {
        try
        {
            // The server binds 8002, the port in HOST, so the feed's URLs reach it; a port already
            // in use fails the test with a clear message.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8002), 0);
        }
        catch (IOException e)
        {
            throw new AssertionError("port 8002 of the podcast feed is taken", e);
        }
        // A pool lets one request be served while another, such as a slowed episode download, is
        // still streaming.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        // The response body is closed by the try block on every path, the 404 included; a 404 is
        // sent with length -1, so it has no body.
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody())
        {
            if (path.equals("/feed.xml"))
            {
                // The feed is built afresh on every request, so a change to feedTitles shows on
                // the next fetch and the dates stay relative to now.
                byte[] feed = feed().getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
                exchange.sendResponseHeaders(200, feed.length);
                out.write(feed);
            }
            else if (!episodesMissing && (path.equals("/one.mp3") || path.equals("/two.mp3")))
            {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, episodeData.length);
                // 30000 bytes in steps of 1000 is exactly 30 writes, each flushed so the client
                // sees progress chunk by chunk.
                for (int i = 0; i < episodeData.length; i += 1000)
                {
                    out.write(episodeData, i, 1000);
                    out.flush();
                    if (slowDownloads)
                        Thread.sleep(100);
                }
            }
            else
                exchange.sendResponseHeaders(404, -1);
        }
        catch (IOException | InterruptedException ignored)
        {
            // The client went away (a cancelled download), or the test ended.
        }
    }

    /** Two episodes, 2 and 9 days old; the newest comes first, as in a podcast feed. */
    private String feed()
    {
        // Locale.US keeps day and month names in English whatever the default locale; Z gives a
        // numeric zone offset.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        long now = System.currentTimeMillis();
        // TWO, two days and one minute old and 0:04 long, comes before ONE, nine days old and 1:05
        // long.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Test Podcast</title><itunes:author>Tester</itunes:author>"
                + item(feedTitles[0], "About the second.", rfc822.format(new Date(now - 2 * DAY - 60000)), TWO, "0:04")
                + item(feedTitles[1], "About the first.", rfc822.format(new Date(now - 9 * DAY)), ONE, "1:05")
                + "</channel></rss>";
    }

    private static String item(String title, String description, String date, String url, String duration)
    {
        // Values go in as given, without XML escaping; the length of 30000 matches episodeData.
        return "<item><title>" + title + "</title><description>" + description + "</description><pubDate>" + date
                + "</pubDate><enclosure url=\"" + url + "\" length=\"30000\" type=\"audio/mpeg\"/><itunes:duration>"
                + duration + "</itunes:duration></item>";
    }

    // ---------------------------------------------------------------------------------------
    // Services, run as Android runs them

    /** Binds the service as another client would, which keeps it running, and returns it. */
    @SuppressWarnings("unchecked")
    private <T extends Service> T bind(Class<T> serviceClass)
    {
        // A one-slot array lets the anonymous connection pass the service back out of its
        // callback.
        final Object[] bound = new Object[1];
        ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The binder is cast to ServiceBinder, whose serviceRef yields the service
                // instance.
                bound[0] = ((ServiceBinder<T>)binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        };
        // BIND_AUTO_CREATE creates the service if needed, and the connection is kept for tearDown
        // to unbind.
        assertTrue(app.bindService(new Intent(app, serviceClass), connection, Context.BIND_AUTO_CREATE));
        connections.add(connection);
        // The connection callback runs on the main looper, so the looper is idled before bound[0]
        // is read.
        idle();
        assertNotNull(serviceClass.getSimpleName() + " bound", bound[0]);
        return (T)bound[0];
    }

    /** Hands a started service's intent to the running instance, or runs an intent service. */
    @SuppressWarnings("unchecked")
    private void deliver(Intent intent)
    {
        // The two bound services get the intent on their live instance with a fresh start id.
        // FileDownloader is built once and reused, and any other IntentService subclass is built
        // for this one intent and handled synchronously. A loadable class that is neither is
        // passed over, and a name that does not load fails the test.
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName()))
            audioService.onStartCommand(intent, 0, ++startId);
        else if (name.equals(AudioCacheService.class.getName()))
            cacheService.onStartCommand(intent, 0, ++startId);
        else if (name.equals(FileDownloader.class.getName()))
        {
            if (downloader == null)
                downloader = Robolectric.buildService(FileDownloader.class).create();
            downloader.get().onStartCommand(intent, 0, ++startId);
        }
        else
        {
            try
            {
                Class<?> service = Class.forName(name);
                if (IntentService.class.isAssignableFrom(service))
                    Robolectric.buildIntentService((Class<? extends IntentService>)service, intent).create().handleIntent();
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs started services and the main looper until nothing is left to do. */
    private void settle()
    {
        // At most 100 rounds run; each idles the main looper and delivers one started service.
        // When none is queued, one frame is let pass, because layout and menu work can start more.
        // It returns only if the queue is still empty after that frame.
        for (int round = 0; round < 100; round++)
        {
            idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null)
            {
                frame();
                if ((started = shadowOf(app).getNextStartedService()) == null)
                    return;
            }
            deliver(started);
        }
        // A hundred deliveries without the queue emptying means services keep starting each other.
        fail("services keep starting");
    }

    /** Runs started services until the condition holds (work on other threads included). */
    private void runServicesUntil(String what, BooleanSupplier condition)
    {
        // Polls for up to 10 seconds, sleeping 5 ms between rounds, because downloads and server
        // replies run on other threads. Every queued start is delivered before each check.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
                deliver(started);
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            sleep();
        }
    }

    /** Runs started services until the given one is asked for (action tail), and returns its intent. */
    private Intent runServicesUntilStarted(Class<?> serviceClass, String actionTail)
    {
        // Every other started service is delivered on the way. The matching intent is returned
        // without being delivered, so the test can look at the screen before it runs. An empty
        // queue fails at once.
        for (int round = 0; round < 100; round++)
        {
            idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null)
                fail("no start of " + serviceClass.getSimpleName() + " " + actionTail);
            if (started.getComponent().getClassName().equals(serviceClass.getName())
                    && (started.getAction() != null) && started.getAction().endsWith(actionTail))
                return started;
            deliver(started);
        }
        fail("services keep starting");
        // fail() throws, so this is never reached; the method still needs a return on every path.
        return null;
    }

    private static void idle()
    {
        // Runs every task due now on the main looper, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a display frame pass: layout, and the toolbar's menu. */
    private static void frame()
    {
        // Advances the main looper's clock by 20 ms, running whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void sleep()
    {
        try
        {
            Thread.sleep(5);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Screens

    private static Intent launcherIntent()
    {
        // MAIN plus LAUNCHER, the intent the home screen sends.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private Podcast31791 openList()
    {
        // setup() takes the screen through create, start and resume; settle then runs the
        // expansion or load it asks for.
        ActivityController<Podcast31791> controller = Robolectric.buildActivity(Podcast31791.class, launcherIntent()).setup();
        screens.add(controller);
        settle();
        assertEquals(2, rows(controller.get()).getChildCount());
        return controller.get();
    }

    /** The episode screen the list started, opened from its intent. */
    private Podcast31791_Episode openStartedEpisode(Activity list)
    {
        // Takes the intent the list last asked to start and builds the episode screen from it, as
        // Android would.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast31791_Episode.class.getName(), intent.getComponent().getClassName());
        ActivityController<Podcast31791_Episode> controller = Robolectric.buildActivity(Podcast31791_Episode.class, intent).setup();
        screens.add(controller);
        settle();
        return controller.get();
    }

    private Podcast31791_Episode openEpisode(Podcast31791 list, int row)
    {
        rows(list).getChildAt(row).performClick();
        return openStartedEpisode(list);
    }

    private static RecyclerView rows(Activity activity)
    {
        // A frame passes first, so rows changed since the last layout are in place.
        frame();
        return (RecyclerView)activity.findViewById(R.id.recycler);
    }

    private static String rowTitle(Activity activity, int row)
    {
        return ((TextView)rows(activity).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private static Menu menu(Activity activity)
    {
        // A frame passes first, so the toolbar's menu has been built or updated.
        frame();
        return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Opens the toolbar's overflow menu, as a tap on it does, which prepares the menu again. */
    private static Menu overflow(Activity activity)
    {
        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        toolbar.showOverflowMenu();
        frame();
        Menu menu = toolbar.getMenu();
        // The overflow is hidden again; the menu returned is the one prepared while it was shown.
        toolbar.hideOverflowMenu();
        return menu;
    }

    private static Menu contextMenu(Activity activity, View view)
    {
        // The view fills a fresh ContextMenuBuilder through its normal context-menu path, as a
        // long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        return menu;
    }

    private static Menu rowMenu(Activity list, int row)
    {
        return contextMenu(list, rows(list).getChildAt(row));
    }

    private MenuItem find(Menu menu, int titleId)
    {
        // Matches items by their shown title; null means the entry is not offered.
        String title = app.getString(titleId);
        for (int i = 0; i < menu.size(); i++)
        {
            if (title.equals(menu.getItem(i).getTitle().toString()))
                return menu.getItem(i);
        }
        return null;
    }

    private void select(Activity activity, Menu menu, int titleId)
    {
        MenuItem item = find(menu, titleId);
        assertNotNull(app.getString(titleId) + " in the context menu", item);
        // onContextItemSelected must report the item as handled.
        assertTrue(activity.onContextItemSelected(item));
    }
}
