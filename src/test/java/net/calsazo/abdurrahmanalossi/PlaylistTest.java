/*
 * Exercises Playlist, its nested PlaylistExpander and PlaylistLoader, and AudioItem under
 * Robolectric. The tests build playlists from four parallel arrays of files, titles, descriptions
 * and types, and expand feed entries into episodes fetched over HTTP. They also save to and load
 * from a JSON file, pass an item through a Parcel, and step through tracks by repeat and shuffle
 * mode. Two nested helpers feed the code under test: TrackResources answers string-array lookups
 * through a wrapped Context, and FeedServer serves feed text on a local port. Each test gets a
 * fresh pair from setUp, and tearDown stops the server so its port and thread do not outlive the
 * test.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /** An RSS 2.0 feed: two audio episodes, one video episode and one without an enclosure. */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
        + "<channel>\n"
        + "  <title>Morning Talks</title>\n"
        + "  <itunes:author>Channel Host</itunes:author>\n"
        + "  <image><title>Logo</title><url>http://127.0.0.1/logo.png</url></image>\n"
        + "  <item>\n"
        + "    <title>Episode 2</title>\n"
        + "    <description><![CDATA[The <b>second</b> talk]]></description>\n"
        + "    <pubDate>Tue, 02 Jan 2024 08:00:00 GMT</pubDate>\n"
        + "    <itunes:duration>1:02:03</itunes:duration>\n"
        + "    <itunes:author>Guest Speaker</itunes:author>\n"
        + "    <enclosure url=\"http://127.0.0.1:1/ep2.mp3\" length=\"1000\" type=\"audio/mpeg\"/>\n"
        + "  </item>\n"
        + "  <item>\n"
        + "    <title>Video</title>\n"
        + "    <enclosure url=\"http://127.0.0.1:1/video.mp4\" type=\"video/mp4\"/>\n"
        + "  </item>\n"
        + "  <item>\n"
        + "    <title>Notes only</title>\n"
        + "    <description>No audio here</description>\n"
        + "  </item>\n"
        + "  <item>\n"
        + "    <title>Episode 1</title>\n"
        + "    <description>The first talk</description>\n"
        + "    <pubDate>Mon, 01 Jan 2024 08:00:00 GMT</pubDate>\n"
        + "    <itunes:duration>95</itunes:duration>\n"
        + "    <enclosure url=\"http://127.0.0.1:1/ep1.mp3\" type=\"audio/mpeg\"/>\n"
        + "  </item>\n"
        + "</channel>\n"
        + "</rss>\n";

    /**
     * context wraps the application so that getResources() returns the resources field, which is
     * how Playlist.isExpandable and addTracks(context, ...) see the arrays a test adds. server is
     * recreated per test, so pages put by one test never reach another.
     */
    private Context context;
    private TrackResources resources;
    private FeedServer server;

    @Before
    public void setUp() throws IOException
    {
        // resources must exist before context is built, because the wrapper hands back this very
        // instance from getResources().
        resources = new TrackResources(RuntimeEnvironment.getApplication().getResources());
        context = resources.wrap(RuntimeEnvironment.getApplication());
        server = new FeedServer();
    }

    @After
    public void tearDown()
    {
        server.close();
    }

    // Job: a screen's static playlist from its four resource arrays

    @Test
    public void staticPlaylistIsBuiltFromTheFourResourceArrays()
    {
        // The four arrays are parallel: entry i of each describes track i. STREAM is expected to
        // give a live stream, so type names are matched without regard to case. None of these
        // types is a feed, so the list cannot be expanded.
        int files = resources.add("intro.mp3", "http://127.0.0.1:8001/live", "/sdcard/Music/talk.mp3");
        int titles = resources.add("Intro", "Live", "Talk");
        int descriptions = resources.add("Welcome", "On air", "");
        int types = resources.add("asset", "STREAM", "");
        assertFalse(Playlist.isExpandable(context, types, files));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // With this id the test expects the owner tag to be the part before the slash and the
        // folder to equal the id. An asset's path is expected to be the folder, a slash, and the
        // file name, as the asserts below trace for intro.mp3.
        expander.playlistId = "Audio314651/playlist_0";
        Playlist.PlaylistExpander tracksExpander = expander.addTracks(context, files, titles, descriptions, types);
        tracksExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        tracksExpander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        tracksExpander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        tracksExpander.ownerClassName = "net.calsazo.abdurrahmanalossi.Audio314651";
        Playlist playlist = tracksExpander.build();

        assertEquals(3, playlist.size());
        assertEquals("Audio314651/playlist_0", playlist.id);
        assertEquals("Audio314651/playlist_0", playlist.folder);
        assertEquals("Audio314651", playlist.ownerTag);
        assertEquals("net.calsazo.abdurrahmanalossi.Audio314651", playlist.ownerClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // A freshly built playlist has no current track, reported as -1.
        assertEquals(-1, playlist.getCurrentIndex());
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset());
        assertEquals("intro.mp3", asset.uri);
        assertEquals("Audio314651/playlist_0/intro.mp3", asset.path);
        assertEquals("Welcome", asset.description);
        AudioItem live = playlist.getItem(1);
        assertTrue(live.type.isLiveStream());
        // The stream's http URI counts as remote and shareable; the /sdcard path below is a local
        // file and is not.
        assertTrue(live.isRemote() && live.hasShareableUri());
        // An empty type is taken from the file entry.
        assertTrue(playlist.getItem(2).isLocalFile());
        assertFalse(playlist.getItem(2).hasShareableUri());

        // Changing only the middle entry's type to podcast is enough to make the same file list
        // expandable.
        int feedTypes = resources.add("asset", "podcast", "");
        assertTrue(Playlist.isExpandable(context, feedTypes, files));
    }

    // Job: expanding a feed entry

    @Test
    public void expandingReplacesAFeedEntryWithItsAudioEpisodes()
    {
        server.put("/feed.xml", FEED);
        // This expander is built without a Context, from an id and a title; the feed entry's URL
        // points at the local server.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast31791/podcast_playlist_4", "Talks");
        Playlist playlist = expander.addTracks(new String[]{"jingle.mp3", server.url("/feed.xml")},
            new String[]{"Jingle", "Feed"}, new String[]{"", ""}, new String[]{"asset", "podcast"}).build();

        // Expected result: the jingle asset plus the two audio episodes in feed order, Episode 2
        // before Episode 1. The video item and the item with no enclosure are dropped, so 1 + 2 =
        // 3 items.
        assertNotNull(playlist);
        assertEquals(3, playlist.size());
        assertEquals("jingle.mp3", playlist.getItemUri(0));
        AudioItem second = playlist.getItem(1);
        assertEquals("Episode 2", second.title);
        // The CDATA description comes through with its markup untouched.
        assertEquals("The <b>second</b> talk", second.description);
        assertEquals("http://127.0.0.1:1/ep2.mp3", second.uri);
        assertEquals("Tue, 02 Jan 2024 08:00:00 GMT", second.pubDate);
        // Duration is in seconds: 1:02:03 gives 1*3600 + 2*60 + 3 = 3723, while a bare 95 below is
        // taken as 95 seconds.
        assertEquals(3723, second.duration);
        assertEquals("Guest Speaker", second.artist);
        // album is the channel title, while artist is the item's own itunes:author.
        assertEquals("Morning Talks", second.album);
        assertTrue(second.isRemote() && !second.type.isLiveStream() && !second.isExcluded());
        AudioItem first = playlist.getItem(2);
        assertEquals("Episode 1", first.title);
        assertEquals(95, first.duration);
        // An episode without an author of its own gets the channel's.
        assertEquals("Channel Host", first.artist);
        // The playlist keeps its entries so that it can be expanded again.
        assertArrayEquals(new String[]{"asset", "podcast"}, playlist.trackTypes);
    }

    @Test
    public void aFeedThatCannotBeFetchedOrReadFailsTheExpansion()
    {
        // There are three failure kinds: /missing.xml is never put, so the server answers 404;
        // /broken.xml is cut off mid-element; /page.html is well-formed but not RSS. Each must
        // make build() return null and leave the expander neither running nor cancelled.
        server.put("/broken.xml", "<rss><channel><item><title>Cut off");
        server.put("/page.html", "<html><body>Not a feed</body></html>");
        for (String path : new String[]{"/missing.xml", "/broken.xml", "/page.html"})
        {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
            // Null titles and descriptions are accepted; only the files and types are given.
            Playlist playlist = expander.addTracks(new String[]{server.url(path)}, null, null, new String[]{"podcast"}).build();
            assertNull(path, playlist);
            assertFalse(path, expander.isCancelled() || expander.isRunning());
        }
    }

    @Test
    public void cancelStopsAFeedDownloadUnderWay() throws Exception
    {
        // The stalled path holds its response until release is counted down, so the download stays
        // under way for as long as the test needs.
        server.stall("/slow.xml");
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.addTracks(new String[]{server.url("/slow.xml")}, null, null, new String[]{"podcast"});
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try
        {
            // build() runs on another thread so that this thread is free to cancel it while it
            // blocks on the download.
            Future<Playlist> result = executor.submit(expander::build);
            // Waiting for the server to see the request makes sure cancel() lands during the
            // download rather than before it starts.
            assertTrue(server.requestSeen.await(5, TimeUnit.SECONDS));
            assertTrue(expander.isRunning());
            expander.cancel();
            // The server is still holding the response, so a null result within five seconds shows
            // that cancel() broke off the pending read instead of waiting for it.
            assertNull(result.get(5, TimeUnit.SECONDS));
            assertTrue(expander.isCancelled());
        }
        finally
        {
            // Release comes first so the server thread stops waiting; shutdownNow then interrupts
            // the executor thread if build() is still blocked.
            server.release.countDown();
            executor.shutdownNow();
        }
    }

    // Job: save and load

    @Test
    public void savedPlaylistLoadsBackWithEveryFieldAndItsSaveTime() throws Exception
    {
        // Every settable expander field gets a distinct value, so a field lost in the JSON round
        // trip makes isEqualTo or the JSON string comparison fail.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio314651/playlist_0", "My list");
        expander.ownerClassName = "net.calsazo.abdurrahmanalossi.Audio314651";
        expander.author = "Author";
        expander.album = "Album";
        expander.genre = "Genre";
        expander.artwork = "cover.png";
        expander.description = "Description";
        expander.category = "Category";
        expander.baseUri = "http://127.0.0.1:8001/";
        expander.archiveUrlTpl = "http://127.0.0.1:8001/%s.mp3";
        expander.archiveFilename = "archive.mp3";
        expander.datePattern = "yyyy-MM-dd";
        expander.timePattern = "HH:mm";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        // A null title and an empty description are saved as well. The stream entry is a bare name
        // that the test expects to be resolved against baseUri.
        Playlist playlist = expander.addTracks(new String[]{"a.mp3", "live", "b.mp3"}, new String[]{"A", "Live", null},
            new String[]{"First", "", "Third"}, new String[]{"asset", "stream", "asset"}).build();
        // These item fields are set after build(), so the save, not the expansion, has to carry
        // them.
        playlist.getItem(0).artist = "Artist";
        playlist.getItem(0).year = "1999";
        playlist.getItem(0).pubDate = "Fri, 01 Jan 1999 00:00:00 GMT";
        playlist.getItem(0).duration = 61;
        // The current index is part of what isEqualTo compares (see lookupsAndSameness), so it is
        // given a non-default value here.
        playlist.setCurrentIndex(2);

        // The save time must fall between these two clock readings, inclusive.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "saved.json");
        long after = System.currentTimeMillis();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        Playlist loaded = loader.getPlaylist(context);

        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        assertTrue(loaded.isEqualTo(playlist));
        assertEquals("http://127.0.0.1:8001/live", loaded.getItemUri(1));
        assertEquals(playlist.toJson().toString(), loaded.toJson().toString());
        assertEquals("Audio314651", loaded.ownerTag);
        AudioItem item = loaded.getItem(0);
        assertEquals("Artist", item.artist);
        assertEquals("1999", item.year);
        assertEquals(61, item.duration);
        assertEquals("Audio314651/playlist_0/a.mp3", item.path);

        // Items also travel between the screens and the player in bundles.
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        Parcel parcel = Parcel.obtain();
        // Writing the whole Bundle runs the item's Parcelable code as a real hand-off would. The
        // read position must be rewound to 0 before reading back, and the AudioItem class loader
        // lets the Bundle recreate the item.
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle copy = parcel.readBundle(AudioItem.class.getClassLoader());
        parcel.recycle();
        AudioItem travelled = copy.getParcelable("item");
        // The copy must count as the same item and serialise to identical JSON.
        assertTrue(travelled.isSameItem(item));
        assertEquals(item.toJson().toString(), travelled.toJson().toString());
    }

    @Test
    public void loadTellsAMissingFileFromACorruptOne() throws Exception
    {
        // A file that does not exist must surface as FileNotFoundException.
        try
        {
            new Playlist.PlaylistLoader().load(context, "none.json");
            fail("loaded a missing file");
        }
        catch (FileNotFoundException expected)
        {
        }
        // There are three corrupt contents: JSON cut off before its closing braces, an object with
        // a timestamp but no playlist, and text that is not JSON. Each must throw an IOException
        // that is not a FileNotFoundException, so callers can tell a missing file from a corrupt
        // one, and the loader must record the error.
        for (String text : new String[]{"{\"timestamp\": 1, \"playlist\": {\"id\": \"x\"", "{\"timestamp\": 1}", "plain text"})
        {
            writeFile("bad.json", text);
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            // The catch order matters: FileNotFoundException is a subclass of IOException, so it
            // is caught first to fail the test before the general case accepts it.
            try
            {
                loader.load(context, "bad.json");
                fail("loaded " + text);
            }
            catch (FileNotFoundException e)
            {
                fail("corrupt file taken as missing: " + text);
            }
            catch (IOException expected)
            {
                assertTrue(loader.hasError());
            }
        }
    }

    // Job: navigation

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        // Trace with no repeat mode set: from -1 the first automatic next gives 0, two more give
        // 2, and one past the last gives -1.
        Playlist playlist = threeTracks();
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(2, playlist.getCurrentIndex());
        // Without repeat, playing ends after the last track; the user may go round.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // A manual next from the last track wraps to 0. Then previous from 0 wraps to the last
        // track, 2, and steps back to 1.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());

        // With ONE_TRACK an automatic advance stays on track 1, but a manual one still moves on to
        // 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        // With ALL_TRACKS an automatic advance from the last track, 2, wraps to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.isCurrentIndex(0));
        assertFalse(playlist.isCurrentIndex(1));

        // An out-of-range index (3 in a list of three) resets to -1 with no current item, and -1
        // never counts as the current index.
        playlist.setCurrentIndex(3);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.isCurrentIndex(-1));
    }

    @Test
    public void shuffledPlayVisitsEveryTrackOnceFromTheCurrentOne()
    {
        // Eight tracks whose URIs are their own positions, with null titles, descriptions and
        // types, so the list order can be checked afterwards.
        Playlist playlist = new Playlist.PlaylistExpander("id", "t").addTracks(
            new String[]{"0", "1", "2", "3", "4", "5", "6", "7"}, null, null, null).build();
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps the current track current, so index 5 stays 5.
        playlist.shuffle();
        assertEquals(5, playlist.getCurrentIndex());
        Set<Integer> seen = new HashSet<>();
        seen.add(playlist.getCurrentIndex());
        // Each of the seven further automatic advances must reach a track not yet seen, so
        // together with track 5 all eight are visited once.
        for (int i = 1; i < 8; i++)
        {
            playlist.next(Playlist.AdvanceReason.AUTOMATIC);
            assertTrue("repeated " + playlist.getCurrentIndex(), seen.add(playlist.getCurrentIndex()));
        }
        assertEquals(8, seen.size());
        // With no repeat mode, the advance after the eighth track ends play at -1.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        // The list order itself stays.
        for (int i = 0; i < 8; i++)
            assertEquals(String.valueOf(i), playlist.getItemUri(i));
    }

    @Test
    public void lookupsAndSameness()
    {
        Playlist playlist = threeTracks();
        // Items are matched by title and URI. A different description still finds B at 1, while a
        // different title with the same URI finds nothing.
        AudioItem copyOfB = new AudioItem("B", "other description", "b.mp3", AudioItem.TrackType.ASSET);
        assertEquals(1, playlist.indexOf(copyOfB));
        assertEquals(-1, playlist.indexOf(new AudioItem("Not B", null, "b.mp3", AudioItem.TrackType.ASSET)));
        assertEquals(1, playlist.indexOfUri("b.mp3"));
        assertEquals(-1, playlist.indexOfUri("z.mp3"));
        // Out-of-range lookups give null rather than throwing.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItemUri(3));
        assertFalse(playlist.getItem(0).isSameItem(AudioItem.none()));
        assertFalse(playlist.getItem(0).isSameItem(null));

        // Sameness has layers: isSamePlaylist compares ids, hasSameTracks compares the items
        // whatever the id, and isEqualTo also needs the same current index.
        Playlist same = threeTracks();
        assertTrue(playlist.isSamePlaylist(same) && playlist.hasSameTracks(same) && playlist.isEqualTo(same));
        same.setCurrentIndex(1);
        assertFalse(playlist.isEqualTo(same));
        assertTrue(playlist.isSamePlaylist(same));
        Playlist other = new Playlist.PlaylistExpander("other", "t").addTracks(
            new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"A", "B", "C"}, null, null).build();
        assertTrue(playlist.hasSameTracks(other));
        assertFalse(playlist.isSamePlaylist(other) || playlist.isEqualTo(other));
        // Same id with one track fewer counts as the same playlist, but not as the same tracks.
        Playlist shorter = new Playlist.PlaylistExpander("list", "t").addTracks(
            new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"}, null, null).build();
        assertTrue(playlist.isSamePlaylist(shorter));
        assertFalse(playlist.hasSameTracks(shorter));
    }

    /**
     * Builds a fresh three-asset playlist with id list and no repeat or shuffle mode set, which
     * the navigation trace relies on.
     */
    private static Playlist threeTracks()
    {
        return new Playlist.PlaylistExpander("list", "t").addTracks(new String[]{"a.mp3", "b.mp3", "c.mp3"},
            new String[]{"A", "B", "C"}, null, new String[]{"asset", "asset", "asset"}).build();
    }

    /**
     * Writes straight into the context's files directory, where load(context, name) is expected to
     * find the file.
     */
    private void writeFile(String name, String text) throws IOException
    {
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name)))
        {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * The app's resources plus string arrays a test adds, for contexts and managers to read.
     */
    static class TrackResources extends Resources
    {
        /**
         * Holds the string arrays added by the test, keyed by the ids add() hands out; entries are
         * never removed.
         */
        private final Map<Integer, String[]> arrays = new HashMap<>();

        @SuppressWarnings("deprecation")
        TrackResources(Resources base)
        {
            // Shares the base resources' assets, metrics and configuration, so every lookup other
            // than an added array behaves as the application's own.
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        }

        int add(String... values)
        {
            // Ids count up from a fixed base by the number of arrays already added. The first call
            // gets the base and the second the base plus one, so ids within one instance never
            // repeat.
            int id = 0x7f7f0000 + arrays.size();
            arrays.put(id, values);
            return id;
        }

        @Override
        public String[] getStringArray(int id)
        {
            String[] values = arrays.get(id);
            // Ids not added here fall through to the real resources.
            return (values != null) ? values : super.getStringArray(id);
        }

        Context wrap(Context base)
        {
            // Only getResources() is overridden; every other call goes to the base context.
            return new ContextWrapper(base)
            {
                @Override
                public Resources getResources()
                {
                    return TrackResources.this;
                }
            };
        }
    }

    /**
     * Serves the pages a test puts, on 127.0.0.1 and a free port; others are 404. A stalled path
     * answers only when released.
     */
    static class FeedServer implements Closeable
    {
        /**
         * Both latches are one-shot. requestSeen opens once the stalled path is first requested,
         * and release lets a stalled handler go on.
         */
        final CountDownLatch requestSeen = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Pages are put from the test thread and read on the server thread, hence the concurrent
         * map; stalledPath is volatile for the same reason.
         */
        private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
        private final HttpServer server;
        private volatile String stalledPath;
        /** Run by the server thread as each request arrives. */
        volatile Runnable onRequest;

        FeedServer() throws IOException
        {
            // Port 0 asks the system for any free port; url() reads the port actually bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange ->
            {
                String path = exchange.getRequestURI().getPath();
                // The hook is read once into a local, so a change from another thread between the
                // check and the call cannot turn it null.
                Runnable hook = onRequest;
                if (hook != null)
                    hook.run();
                if (path.equals(stalledPath))
                {
                    requestSeen.countDown();
                    try
                    {
                        // The wait is bounded to 10 seconds so a stalled request never holds the
                        // server thread for ever; an interrupt is flagged again rather than lost.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                    }
                }
                // After any stall, the page is served as RSS with its exact length. A missing page
                // gets a 404 with length -1, which tells the server there is no body.
                byte[] page = pages.get(path);
                if (page == null)
                    exchange.sendResponseHeaders(404, -1);
                else
                {
                    exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
                    exchange.sendResponseHeaders(200, page.length);
                    exchange.getResponseBody().write(page);
                }
                // Closing the exchange ends the response and frees the connection.
                exchange.close();
            });
            server.start();
        }

        /**
         * getBytes(String) declares a checked encoding exception; it is turned into an
         * AssertionError so callers need no throws clause.
         */
        void put(String path, String page)
        {
            try
            {
                pages.put(path, page.getBytes("UTF-8"));
            }
            catch (IOException e)
            {
                throw new AssertionError(e);
            }
        }

        void stall(String path)
        {
            // The stalled path serves the fixed FEED once released.
            stalledPath = path;
            put(path, FEED);
        }

        String url(String path)
        {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close()
        {
            // Release is counted down before stop(0), so a handler still waiting on a stalled
            // request returns at once instead of running out its 10 seconds.
            release.countDown();
            server.stop(0);
        }
    }
}
