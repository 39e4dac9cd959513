/*
 * Runs the download cache end to end under Robolectric. A local HttpServer on a free loopback port
 * serves a fixed byte track, an HTML page, a slow trickling stream and 404s. AudioCacheService is
 * bound directly, and its helper services (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater) are built by hand from the start intents the app records. Every local
 * AudioCache broadcast is collected in broadcasts by the receiver registered in setUp, and tests
 * find them by action and key after idling the main looper. Each built controller is kept in
 * controllers so tearDown destroys it before stopping the server.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The download cache driven the way the screens drive it: AudioCacheService bound or started
 * with its action intents, its helper services run from the intents it starts, files served by
 * a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix joined to every action and extra name used below.
     */
    private static final String P = "net.calsazo.abdurrahmanalossi.";

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Filled in setUp with (byte)(i * 7), so a byte-for-byte comparison catches shifted or
     * truncated data; index 40 gives 280, which wraps to 24 as a byte.
     */
    private final byte[] track = new byte[40000];
    /**
     * Maps each request path to the Accept header seen for it. It is a concurrent map because the
     * server's pool threads write it off the test thread, and a missing header is stored as the
     * string null by String.valueOf.
     */
    private final Map<String, String> acceptHeaders = new ConcurrentHashMap<>();
    /**
     * Filled by the receiver on the main looper, so it is read only after idling that looper.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every controller built here, destroyed in tearDown so no service outlives its test.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps the slow response, which runs for seconds, from blocking other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent's categories must all be present in the filter, so CATEGORY_DEFAULT is added
        // to let broadcasts sent with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
    }

    /**
     * Records the Accept header, then answers by path. /track.mp3 gets track with its exact
     * length, /page.html an HTML body, /slow.mp3 a stream that never completes, and anything else
     * a 404.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        acceptHeaders.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
        if (path.equals("/track.mp3")) {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        } else if (path.equals("/page.html")) {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes HttpServer send the body chunked, with no declared size.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html></html>".getBytes("UTF-8"));
            }
        } else if (path.equals("/slow.mp3")) {
            // Trickles data until the client goes away.
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 10000000 bytes but writes at most 1000 × 1000 = 1000000, 1000 bytes every
            // 10 ms. The download can therefore never complete and stays in progress until the
            // client cancels and the write fails.
            exchange.sendResponseHeaders(200, 10000000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(track, 0, 1000);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        } else {
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    /**
     * A null intent builds the service without a start intent. The controller is registered for
     * teardown before create() runs onCreate.
     */
    private ServiceController<AudioCacheService> create(Intent intent) {
        ServiceController<AudioCacheService> controller = intent != null
                ? Robolectric.buildService(AudioCacheService.class, intent) : Robolectric.buildService(AudioCacheService.class);
        controllers.add(controller);
        return controller.create();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // Calls onBind on the service directly and unwraps the instance held in
        // ServiceBinder.serviceRef, so the test calls the service as a bound client would.
        IBinder binder = controller.get().onBind(new Intent(app, AudioCacheService.class));
        return ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
    }

    /** The next service start the app asked for with the given class; earlier other ones are skipped. */
    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        // Each call removes the started intent it reads, so non-matching starts skipped here
        // cannot be found by a later call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        fail("no start of " + serviceClass.getSimpleName());
        return null;
    }

    /** Waits for the app to start the given service, skipping other starts. */
    private Intent awaitStart(Class<?> serviceClass) {
        Intent[] found = new Intent[1];
        // Unlike nextStarted, this keeps polling under waitUntil, because the start comes after
        // background download work and may not be recorded yet. Non-matching starts read meanwhile
        // are dropped.
        waitUntil(serviceClass.getSimpleName(), () -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(serviceClass.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private ServiceController<FileDownloader> runDownloader(Intent request) {
        // Runs onCreate, then onStartCommand with startId 1. Callers then poll with waitUntil for
        // the outcome rather than asserting at once.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request);
        controllers.add(controller);
        return controller.create().startCommand(0, 1);
    }

    private static void waitUntil(String what, BooleanSupplier condition) {
        // Polls for up to 10 seconds. It idles the main looper between checks so posted work and
        // local broadcasts are delivered, and sleeps 5 ms so other threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Intent broadcast(String action, String key) {
        // Idles first so pending local broadcasts reach the receiver. It returns the first intent
        // of the action whose FROM_URI, FILE or FILENAME extra equals key; a null key matches any
        // intent of that action.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
                    && (key == null || key.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                    || key.equals(intent.getStringExtra(P + "extra.FILE"))
                    || key.equals(intent.getStringExtra(P + "extra.FILENAME")))) {
                return intent;
            }
        }
        return null;
    }

    private boolean autoplaySent() {
        // Reads the app's global broadcast log rather than broadcasts, since the autoplay
        // PendingIntent goes out as an ordinary broadcast.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "test.AUTOPLAY").equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private PendingIntent autoplayIntent() {
        return PendingIntent.getBroadcast(app, 0, new Intent(P + "test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private void runLoader() {
        // Runs the loader the service last asked for synchronously on the test thread. It then
        // idles so anything the loader posted to the main looper runs before the caller asserts.
        Robolectric.buildIntentService(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Downloads /track.mp3 through the bound service and waits for DOWNLOADED. */
    private String download(AudioCacheService service) {
        String uri = base + "/track.mp3";
        assertTrue(service.download(uri, false));
        runDownloader(nextStarted(FileDownloader.class));
        waitUntil("download", () -> service.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADED);
        return uri;
    }

    @Test
    public void downloadFillsTheCacheAndSendsTheAutoplayIntent() throws IOException {
        AudioCacheService service = bind(create(null));
        String uri = base + "/track.mp3";
        List<Intent> progress = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent);
            }
        }, progressFilter);

        // The four-argument download carries the autoplay PendingIntent. Before any downloader
        // runs, the item is already QUEUED and the service has gone foreground with a
        // notification.
        assertTrue(service.download(uri, false, true, autoplayIntent()));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getStatus(uri));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Data only moves once the test runs the recorded FileDownloader start.
        runDownloader(nextStarted(FileDownloader.class));
        waitUntil("download", () -> service.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADED);

        File file = new File(service.getPath(uri));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertTrue(new File(service.getFilePath(service.getItem(uri).fileName)).exists());
        assertEquals("audio/*", acceptHeaders.get("/track.mp3"));
        assertNotNull(broadcast("DOWNLOADING", uri));
        assertEquals(file.getPath(), broadcast("DOWNLOADED", uri).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(autoplaySent());
        // The last PROGRESS broadcast reports all 40000 bytes as both done and total, the length
        // serve declared.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(track.length, last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(track.length, last.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // The notification went with the last download.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the file is not fetched again.
        assertTrue(service.download(uri, false));
        assertNotNull(broadcast("ALREADY_IN_CACHE", uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The start queue is empty: the first FileDownloader start was taken by nextStarted, and
        // the repeat request added none.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void httpErrorAndRefusedTypeEndInErrorWithAMessage() {
        AudioCacheService service = bind(create(null));
        String missing = base + "/missing.mp3";
        String page = base + "/page.html";

        // Both requests are made and their downloaders started before any waiting.
        assertTrue(service.download(missing, false));
        runDownloader(nextStarted(FileDownloader.class));
        assertTrue(service.download(page, false));
        runDownloader(nextStarted(FileDownloader.class));
        waitUntil("errors", () -> service.getStatus(missing) == CacheItem.CacheStatus.ERROR
                && service.getStatus(page) == CacheItem.CacheStatus.ERROR);

        // The 404 from serve appears in one message, and the page's text/html Content-Type in the
        // other, showing it was refused for its type and not for its status.
        assertTrue(broadcast("ERROR", missing).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(broadcast("ERROR", page).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(service.isCached(missing) || service.isCached(page));
        assertFalse(new File(service.getPath(missing)).exists() || new File(service.getPath(page)).exists());
        // The .part file, where data lands while downloading, is gone as well.
        assertFalse(new File(service.getPath(page) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        AudioCacheService service = bind(create(null));
        String uri = base + "/slow.mp3";
        assertTrue(service.download(uri, false));
        ServiceController<FileDownloader> downloader = runDownloader(nextStarted(FileDownloader.class));
        // The path is read before cancelling. The wait needs bytes in the .part file and status
        // DOWNLOADING, so the cancel hits a download that is really in progress.
        String path = service.getPath(uri);
        waitUntil("data", () -> new File(path + ".part").length() > 0
                && service.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);

        service.cancelDownload(uri);
        // cancelDownload records a new FileDownloader start. It is delivered to the same running
        // downloader with startId 2, as Android delivers a second start to a live service.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        waitUntil("cancel", () -> service.getStatus(uri) == CacheItem.CacheStatus.CANCELLED);

        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheFileAndAFailureBroadcastsError() throws IOException {
        ServiceController<AudioCacheService> controller = create(null);
        AudioCacheService service = bind(controller);
        String uri = download(service);
        File file = new File(service.getPath(uri));

        // A cached file is deleted offline too.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved and set to null to simulate being offline, then restored
        // once the delete has been checked.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // DELETE arrives as a start intent to the running service with startId 2, carrying the URI
        // in FROM_URI.
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
        waitUntil("deleted", () -> broadcast("DELETED", uri) != null);
        assertFalse(file.exists());
        // The item stays known but goes back to READY and is no longer cached.
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // A path that cannot be removed (a folder with a file in it) leaves the item cached.
        String other = base + "/track.mp3?copy=2";
        assertTrue(service.download(other, true, false, null));
        // Nothing is downloaded for this item. A directory with a child is made at its path and
        // setFlag marks it cached, so File.delete on that non-empty directory fails.
        File blocked = new File(service.getPath(other));
        assertTrue(new File(blocked, "inside").mkdirs());
        service.setFlag(other, true);
        assertTrue(service.delete(other));
        // The failed removal surfaces as an ERROR broadcast for the URI, and the item keeps its
        // cached state.
        waitUntil("error", () -> broadcast("ERROR", other) != null);
        assertTrue(blocked.exists());
        assertTrue(service.isCached(other));
    }

    @Test
    public void statusAndProgressChangesAreBroadcast() {
        AudioCacheService service = bind(create(null));
        String uri = base + "/episode.mp3";
        // An unknown URI reads as NONE with progress 0.
        assertEquals(CacheItem.CacheStatus.NONE, service.getStatus(uri));
        assertEquals(0, service.getProgress(uri));

        service.setStatus(uri, CacheItem.CacheStatus.PLAYING);
        service.setProgress(uri, 3000);
        service.setProgressAndStatus(uri, 5000, CacheItem.CacheStatus.PAUSED);
        service.setStatus(uri, CacheItem.CacheStatus.PAUSED);
        // Trace of the broadcasts: setStatus PLAYING sends PLAYING, setProgress to 3000 sends
        // again with the unchanged PLAYING, setProgressAndStatus sends PAUSED once for both
        // changes, and the repeated PAUSED sends nothing.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Every collected broadcast must carry this URI in FILE, since no other item changed.
            assertEquals(uri, intent.getStringExtra(P + "extra.FILE"));
            statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        // One broadcast per change; setting the same status again is no change.
        assertEquals(java.util.Arrays.asList("PLAYING", "PLAYING", "PAUSED"), statuses);
        assertEquals(CacheItem.CacheStatus.PAUSED, service.getStatus(uri));
        assertEquals(5000, service.getProgress(uri));
        assertTrue(service.contains(uri));
    }

    @Test
    public void theMapSurvivesASaveAndALoadInANewServiceAndSavesOnlyChanges() {
        String name = "test_save_load.dat";
        String uri = base + "/a.mp3";
        ServiceController<AudioCacheService> first = create(null);
        AudioCacheService service = bind(first);
        // select names the cache file and records an AudioCacheLoader start, which runLoader then
        // runs.
        service.select(name);
        runLoader();
        service.setProgressAndStatus(uri, 4200, CacheItem.CacheStatus.PAUSED);
        service.setFlag(uri, true);

        AudioCacheService.saveCache(app, service);
        // saveCache records an AudioCacheSaver start; it runs here synchronously, and its SAVED
        // broadcast carries the file name.
        Robolectric.buildIntentService(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(broadcast("SAVED", name));
        assertTrue(app.getFileStreamPath(name).exists());
        // A second save with nothing changed records no saver start.
        AudioCacheService.saveCache(app, service);
        assertNull(shadowOf(app).getNextStartedService());
        // The first service is destroyed by hand and removed from controllers so tearDown does not
        // destroy it twice.
        first.destroy();
        controllers.remove(first);
        // Drops any map held under this name, so the second service must read it back from the
        // file.
        AudioCacheService.registerMap(name, null);

        AudioCacheService second = bind(create(null));
        second.select(name);
        runLoader();
        assertNotNull(broadcast("LOADED", name));
        assertEquals(CacheItem.CacheStatus.PAUSED, second.getStatus(uri));
        assertEquals(4200, second.getProgress(uri));
        // The flag set before saving comes back as cached.
        assertTrue(second.isCached(uri));
    }

    @Test
    public void loadAndMergeTakesInTheOtherFileAndDeletesIt() throws IOException {
        String shared = "test_shared.dat";
        String playlist = "test_playlist.dat";
        String uri = base + "/b.mp3";
        // A separate map, never given to the service, is written straight to the playlist file so
        // the merge has something to read.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setProgress(uri, 1500, CacheItem.CacheStatus.STOPPED);
        AudioCacheSaver.write(app, playlist, old);

        AudioCacheService service = bind(create(null));
        service.select(shared);
        runLoader();
        // An entry made after the shared file loaded, to check the merge keeps it alongside the
        // merged one.
        service.setProgress(base + "/c.mp3", 10);
        // loadAndMerge records another loader start, run by runLoader.
        service.loadAndMerge(playlist);
        runLoader();

        assertNotNull(broadcast("LOADED", playlist));
        assertEquals(1500, service.getProgress(uri));
        assertEquals(10, service.getProgress(base + "/c.mp3"));
        // Polled rather than asserted at once.
        waitUntil("file deleted", () -> !app.getFileStreamPath(playlist).exists());
        // Once merged, the file is not asked for again.
        service.loadAndMerge(playlist);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws IOException {
        String first = "test_first.dat";
        AudioCacheService service = bind(create(null));
        service.select(first);
        runLoader();
        String uri = base + "/track.mp3";
        assertTrue(service.download(uri, false, true, autoplayIntent()));
        // The downloader's request is taken while the first file is selected. The service then
        // switches to test_second.dat, so the finished download belongs to a file the service no
        // longer holds.
        Intent request = nextStarted(FileDownloader.class);
        service.select("test_second.dat");

        runDownloader(request);
        // The finished download starts AudioCacheUpdater; it is awaited because the start follows
        // the downloader's work.
        Intent update = awaitStart(AudioCacheUpdater.class);
        Robolectric.buildIntentService(AudioCacheUpdater.class, update).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // Read back with AudioCacheLoader.read, the first file holds the item as DOWNLOADED and
        // cached, and its file matches track byte for byte.
        AudioCacheMap saved = AudioCacheLoader.read(app, first);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.statusOf(uri));
        assertTrue(saved.isCached(uri));
        assertArrayEquals(track, Files.readAllBytes(new File(saved.pathOf(uri)).toPath()));
        assertNotNull(broadcast("DOWNLOADED", uri));
        assertTrue(autoplaySent());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
