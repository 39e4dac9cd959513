/*
 * Runs FileDownloader over real HTTP against a local server and watches the local broadcasts it
 * sends. setUp starts the server with a fast track and a slow one, registers a receiver that keeps
 * every broadcast, and creates the service. send then hands it intents with rising start ids, and
 * count idles the main looper before counting broadcasts of one action for one uri. Tests wait on
 * the real clock, since downloads run off the main thread.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The rules of FileDownloader driven by its intents: what a cancel stops and reports, and when a
 * file already there is fetched again.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix shared by the action, broadcast and extra names the tests build by hand.
     */
    private static final String P = "net.calsazo.abdurrahmanalossi.";

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Counts requests for track.mp3 only, to show when a download skipped the server.
     */
    private final AtomicInteger trackRequests = new AtomicInteger();
    private final byte[] track = "not really audio".getBytes();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<FileDownloader> controller;
    private File dir;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        dir = app.getDir("downloads", Context.MODE_PRIVATE);
        // Port 0 takes any free port, read back into base once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a second request be served while the slow response is still being
        // written.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> {
            trackRequests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces 10,000,000 bytes but writes 1000 chunks of 1000 bytes with 10 ms pauses,
            // about ten seconds for a tenth of it, so the download is still running when the test
            // cancels it; the write error once the client has gone is swallowed.
            exchange.sendResponseHeaders(200, 10000000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // All four broadcast actions go to one receiver, which keeps them in arrival order.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // One created service receives every intent of a test.
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    private Intent request(String name, String toPath) {
        return new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "/" + name)
                .putExtra(P + "extra.TO_PATH", toPath);
    }

    private Intent cancel(String name) {
        return new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "/" + name);
    }

    private int startId;

    private void send(Intent intent) {
        // Each command gets the next start id, counting from 1.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private int count(String action, String name) {
        // Local broadcasts are delivered through the main looper, so it is idled before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        int count = 0;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "FileDownloader.broadcast." + action)
                    && (base + "/" + name).equals(intent.getStringExtra(P + "extra.FROM_URI"))) {
                count++;
            }
        }
        return count;
    }

    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms, idling the main looper each pass so broadcasts from the download
        // thread arrive, and fails after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void cancelDropsAQueuedDownloadAtOnceAndStopsARunningOne() throws Exception {
        File slow = new File(dir, "slow.mp3");
        File queued = new File(dir, "queued.mp3");
        send(request("slow.mp3", slow.getPath()));
        send(request("track.mp3", queued.getPath()));
        // The slow download is running once its DOWNLOADING broadcast has come; track.mp3 waits in
        // the queue behind it.
        waitUntil("slow download", () -> count("DOWNLOADING", "slow.mp3") == 1);

        // The queued one ends at once, without a request to the server.
        send(cancel("track.mp3"));
        assertEquals(1, count("CANCELLED", "track.mp3"));
        // Cancelling the queued download leaves the running one alone.
        assertEquals(0, count("CANCELLED", "slow.mp3"));
        send(cancel("slow.mp3"));
        waitUntil("slow cancelled", () -> count("CANCELLED", "slow.mp3") == 1);

        // Cancelling the running download removes its .part file and leaves no finished file for
        // either one.
        assertFalse(new File(slow.getPath() + ".part").exists());
        assertFalse(slow.exists() || queued.exists());
        // The queued download was dropped before it ever reached the server.
        assertEquals(0, trackRequests.get());
        assertEquals(0, count("DOWNLOADED", "track.mp3") + count("DOWNLOADED", "slow.mp3"));
        assertEquals(0, count("DOWNLOADING", "track.mp3"));
        // A cancel for a uri it has no download of still tells that it ended.
        send(cancel("lost.mp3"));
        assertEquals(1, count("CANCELLED", "lost.mp3"));
    }

    @Test
    public void aFileAlreadyThereIsFetchedAgainOnlyWithOverwrite() throws Exception {
        File target = new File(dir, "track.mp3");
        // A file is already at the target path, with other content than the server's.
        Files.write(target.toPath(), "old".getBytes());

        send(request("track.mp3", target.getPath()));
        // Without OVERWRITE the existing file counts as downloaded and the server is never asked.
        waitUntil("downloaded", () -> count("DOWNLOADED", "track.mp3") == 1);
        assertEquals(0, trackRequests.get());

        // With OVERWRITE set to true, the file is fetched again and its content replaced.
        send(request("track.mp3", target.getPath()).putExtra(P + "extra.OVERWRITE", true));
        waitUntil("downloaded again", () -> count("DOWNLOADED", "track.mp3") == 2);
        assertEquals(1, trackRequests.get());
        assertArrayEquals(track, Files.readAllBytes(target.toPath()));
        // With no work left, the service stops itself.
        waitUntil("stop when idle", () -> shadowOf(controller.get()).isStoppedBySelf());
    }
}
