/*
 * Runs the app's background info tasks under Robolectric and checks what their listeners hear.
 * RemoteInfoTask fetches a stream server's status page from a local HttpServer. AssetInfoTask,
 * StreamInfoTask and TrackInfoTask read tags through the shadow MediaMetadataRetriever, which
 * answers from metadata or exceptions each test registers per DataSource before starting the task.
 * Every test starts a task with execute and calls finish, which waits for the background part and
 * then idles the main looper so the queued onPostExecute reaches the recorder. A fresh server on a
 * free port and the DataSource transform are set up before each test and stopped or reset after
 * it.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Track info: a live stream's Shoutcast status page, and the tags of assets, files and remote
 * files as the screens ask for them.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest
{
    /**
     * The shadow registrations key on this asset's descriptor, so openFd in the tests and the path
     * passed to TrackInfoTask must name the same asset.
     */
    private static final String ASSET = "Audio314651/playlist_0/tone.ogg";

    private HttpServer server;
    /**
     * Each entry is a request's path and its User-Agent header joined by a space. It is appended
     * on the server's handler thread and read only after finish, once the request has been
     * answered.
     */
    private final List<String> requests = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception
    {
        // An asset is told apart by where it starts in the APK: the same key for every openFd of
        // it, without the reflection on FileDescriptor that Robolectric's default key needs.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Port 0 lets the system pick a free port, which streamUrl reads back from getAddress, and
        // backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void stopServer()
    {
        // Stops at once without waiting for open exchanges; DataSource.reset then drops the
        // transform set in startServer so it does not carry into later tests.
        server.stop(0);
        DataSource.reset();
    }

    /** Serves the body with the status code at the path, and notes each request's path. */
    private void serve(String path, final int code, final String body)
    {
        // Only registered paths are answered; any other path gets a 404 from HttpServer, which is
        // how noStatusGivesAnErrorCodeAndThenNoInfo gets its missing status page.
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length passed is the UTF-8 byte count rather than the character count, so
            // Content-Length matches what is written.
            exchange.sendResponseHeaders(code, bytes.length);
            // Closing the body stream completes the exchange; without it the client would keep
            // waiting for the rest of the response.
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
    }

    private String streamUrl()
    {
        // The task does not request this path: the first test's request log shows it asks the same
        // host and port for /7.html.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Waits for the background work, then runs onPostExecute on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        // get with a timeout fails the test after 10 seconds instead of hanging, and rethrows any
        // exception from the background work.
        task.get(10, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper, and Robolectric runs it only when that
        // looper is idled; without this the listener would record nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a RemoteInfoTask.Listener heard, in order. */
    private static class Heard implements RemoteInfoTask.Listener
    {
        /**
         * Each entry is the code, a space, then the message, so tests check the code with
         * startsWith(code + " ").
         */
        final List<String> errors = new ArrayList<>();
        final List<StreamInfo> infos = new ArrayList<>();

        @Override
        public void onStreamInfo(StreamInfo info)
        {
            infos.add(info);
        }

        @Override
        public void onError(String message, int code)
        {
            errors.add(code + " " + message);
        }
    }

    @Test
    public void streamInfoHasTheSevenFieldsOfTheServersStatusPage() throws Exception
    {
        // Seven comma-separated fields inside an HTML page. The title itself holds a comma and an
        // &amp; entity, and the assertions show the task keeps everything after the sixth comma as
        // the title and unescapes the entity: 12,1,40,100,9,128 fill the six numbers in order.
        serve("/7.html", 200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Band &amp; Friends - Song, Part 2</body></html>");
        Heard heard = new Heard();
        RemoteInfoTask task = new RemoteInfoTask(heard);
        task.execute(streamUrl());
        finish(task);

        // Exactly one request was made, for /7.html, and it carried the User-Agent Mozilla/5.0.
        assertEquals("[/7.html Mozilla/5.0]", requests.toString());
        assertEquals(0, heard.errors.size());
        assertEquals(1, heard.infos.size());
        StreamInfo info = heard.infos.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band & Friends - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void noStatusGivesAnErrorCodeAndThenNoInfo() throws Exception
    {
        // No status page: the server answers 404.
        Heard heard = new Heard();
        // Nothing is served yet, so the status page request gets a 404.
        RemoteInfoTask task = new RemoteInfoTask(heard);
        task.execute(streamUrl());
        finish(task);
        assertTrue(heard.errors.toString(), heard.errors.get(0).startsWith(RemoteInfoTask.ERROR_HTTP + " "));
        // After the error the listener still gets exactly the shared StreamInfo.none() instance,
        // which is why assertSame is used.
        assertSame(StreamInfo.none(), heard.infos.get(0));

        // Something else than seven fields, e.g. a server that sends the stream itself.
        serve("/7.html", 200, "ICY 200 OK, not a status page");
        heard = new Heard();
        task = new RemoteInfoTask(heard);
        task.execute(streamUrl());
        finish(task);
        assertEquals(1, heard.errors.size());
        assertTrue(heard.errors.get(0).startsWith(RemoteInfoTask.ERROR_NOT_STATUS_PAGE + " "));
        assertSame(StreamInfo.none(), heard.infos.get(0));

        // Nobody listens on the port.
        int port;
        // Binding port 0 and closing the socket yields a port that was just free, so the
        // connection is refused and the task reports ERROR_UNREACHABLE.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        heard = new Heard();
        task = new RemoteInfoTask(heard);
        task.execute("http://127.0.0.1:" + port + "/stream");
        finish(task);
        assertTrue(heard.errors.get(0).startsWith(RemoteInfoTask.ERROR_UNREACHABLE + " "));
        // Even when the host is unreachable there is exactly one info delivery, StreamInfo.none().
        assertEquals(1, heard.infos.size());
        assertSame(StreamInfo.none(), heard.infos.get(0));
    }

    @Test
    public void aListenerWithoutOnErrorGetsNoInfoAndACancelledTaskReportsNothing() throws Exception
    {
        final List<StreamInfo> infos = new ArrayList<>();
        // A lambda can stand in for Listener, so onError has a default body. The test shows that
        // such a listener still gets StreamInfo.none() after a failed request.
        RemoteInfoTask task = new RemoteInfoTask(info -> infos.add(info));
        task.execute(streamUrl());
        finish(task);
        assertEquals(1, infos.size());
        assertSame(StreamInfo.none(), infos.get(0));

        serve("/7.html", 200, "1,1,1,1,1,64,Song");
        infos.clear();
        task = new RemoteInfoTask(info -> infos.add(info));
        task.execute(streamUrl());
        // Cancelling right after execute makes AsyncTask call onCancelled instead of
        // onPostExecute. finish cannot be used here because get on a cancelled task throws, so the
        // looper is idled directly.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, infos.size());
    }

    /** What an AudioInfo.InfoCallback heard. */
    private static class Tags implements AudioInfo.InfoCallback
    {
        AudioInfo info;
        Exception error;

        @Override
        public void handleAudioInfo(AudioInfo audioInfo)
        {
            info = audioInfo;
        }

        @Override
        public void reportError(Exception e)
        {
            error = e;
        }
    }

    @Test
    public void assetInfoTaskDeliversTheAssetsTagsOrItsError() throws Exception
    {
        // Because of the transform, the DataSource key depends only on the asset's start offset,
        // so it matches the descriptor the task reads from this same AssetFileDescriptor.
        AssetFileDescriptor afd = context.getAssets().openFd(ASSET);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Tags tags = new Tags();
        AssetInfoTask task = new AssetInfoTask(tags);
        task.execute(afd);
        finish(task);
        assertEquals("Tone", tags.info.getTitle());
        assertEquals("Sox", tags.info.getArtist());
        // A key with no registered metadata comes back as an empty string, not null.
        assertEquals("", tags.info.getAlbum());
        assertEquals("2024", tags.info.getYear());

        // A fresh descriptor for the same asset gives the same key as above. The assertions show
        // the registered exception is what the task gets: reportError receives the very instance,
        // and handleAudioInfo is never called.
        afd = context.getAssets().openFd(ASSET);
        IllegalArgumentException unreadable = new IllegalArgumentException("not audio");
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), unreadable);
        tags = new Tags();
        task = new AssetInfoTask(tags);
        task.execute(afd);
        finish(task);
        assertNull(tags.info);
        assertSame(unreadable, tags.error);
    }

    @Test
    public void streamInfoTaskDeliversTheTagsOfARemoteOrDeviceFileOrItsError() throws Exception
    {
        // The key is built from the URL and an empty header map, so it matches only if the task
        // passes the URL with empty headers. Nothing listens on this port; the shadow answers
        // without connecting.
        String remote = "http://127.0.0.1:8001/a.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live at home");
        Tags tags = new Tags();
        StreamInfoTask task = new StreamInfoTask(tags);
        task.execute(remote);
        finish(task);
        assertEquals("Live at home", tags.info.getAlbum());
        assertEquals("", tags.info.getTitle());

        File file = new File(context.getFilesDir(), "b.ogg");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "On device");
        tags = new Tags();
        task = new StreamInfoTask(tags);
        task.execute("file://" + file.getPath());
        finish(task);
        assertEquals("On device", tags.info.getTitle());

        IllegalArgumentException unreadable = new IllegalArgumentException("no such file");
        // A plain path with no scheme is looked up as given.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/missing.mp3"), unreadable);
        tags = new Tags();
        task = new StreamInfoTask(tags);
        task.execute("/sdcard/missing.mp3");
        finish(task);
        assertNull(tags.info);
        assertSame(unreadable, tags.error);
    }

    @Test
    public void trackInfoTaskReadsArtistAlbumGenreOfAnAssetOrGivesNull() throws Exception
    {
        AssetFileDescriptor afd = context.getAssets().openFd(ASSET);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The descriptor is closed as soon as the key is built: the key needs only the offset, and
        // TrackInfoTask opens the asset itself from its path.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");
        final List<TrackInfo> infos = new ArrayList<>();
        TrackInfoTask task = new TrackInfoTask(context, info -> infos.add(info));
        task.execute(ASSET);
        finish(task);
        assertEquals("Sox", infos.get(0).artist);
        assertEquals("Tones", infos.get(0).album);
        assertEquals("Test", infos.get(0).genre);

        task = new TrackInfoTask(context, info -> infos.add(info));
        // A missing asset makes the task deliver null rather than fail, so the list grows to two
        // entries with null second.
        task.execute("Audio314651/playlist_0/missing.ogg");
        finish(task);
        assertEquals(2, infos.size());
        assertNull(infos.get(1));
    }
}
