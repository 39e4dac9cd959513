/*
 * Runs downloads as a started service. Each start command is queued on a single worker thread, so
 * files are fetched strictly one after another. The downloads list, guarded by its own lock,
 * records every queued or running job, so a CANCEL command arriving on the main thread can find
 * it. Each Download's cancelled flag, started flag and connection are guarded by the Download
 * itself and form the handshake between cancel and the worker. When a job ends, the worker posts
 * stopIfIdle to the main thread, which stops the service only once the list is empty.
 */
package net.calsazo.abdurrahmanalossi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP, one at a time in the order they were asked for. Each request names
 * the uri (FROM_URI) and the file (TO_PATH); the data goes to a ".part" file beside it, which is
 * renamed when complete and deleted on cancel or error. The CANCEL action stops the queued or
 * running downloads of a uri. Progress and results are
 * local broadcasts that carry FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends Service {
    /**
     * Minimum gap between PROGRESS broadcasts, so a fast link sends about four per second rather
     * than one per buffer.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * One thread keeps downloads sequential. shutdownNow in onDestroy interrupts the running job
     * and keeps queued ones from starting.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Downloads queued or running. */
    private final List<Download> downloads = new ArrayList<>();
    private Handler handler;
    /**
     * stopSelf(startId) is ignored when a newer start command has arrived since, so a request that
     * races with an idle check is not lost.
     */
    private int lastStartId;

    private static final class Download {
        final Intent request;
        final String uri;
        /**
         * Written by the main thread and read without the lock in the worker's copy loop, hence
         * volatile.
         */
        volatile boolean cancelled;
        /**
         * Set by the worker when it takes the job. It tells stop() whether the worker will report
         * the outcome itself.
         */
        boolean started;
        /**
         * Published under the Download's lock so stop() can disconnect it from the main thread and
         * break a blocked read.
         */
        HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            this.uri = request.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets worker completions run stopIfIdle on the main thread, the same thread
        // onStartCommand runs on.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        if ("net.calsazo.abdurrahmanalossi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancel(intent);
            stopIfIdle();
        } else {
            // The job is listed before it is queued. A CANCEL that arrives before the worker
            // reaches it still finds the job, and stopIfIdle does not stop the service early.
            final Download download = new Download(intent);
            synchronized (downloads) {
                downloads.add(download);
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        fetch(download);
                    } finally {
                        // Removal happens in finally, so a failed or cancelled fetch never leaves
                        // a job listed after it ends.
                        synchronized (downloads) {
                            downloads.remove(download);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopIfIdle();
                            }
                        });
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Every listed job is marked cancelled and its connection broken. No CANCELLED broadcast
        // is sent here, because the result of stop() is ignored.
        synchronized (downloads) {
            for (Download download : downloads) {
                stop(download);
            }
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * The emptiness test and the stop request both run under the list lock, so they see the same
     * list.
     */
    private void stopIfIdle() {
        synchronized (downloads) {
            if (downloads.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    /**
     * A queued download is dropped and reported cancelled at once; a running one is stopped and
     * reports itself. With no download of the uri at all, CANCELLED is still sent, so a caller
     * waiting on a request that was lost hears the end of it.
     */
    private void cancel(Intent intent) {
        String uri = intent.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI");
        boolean found = false;
        synchronized (downloads) {
            for (Download download : downloads) {
                // Every job with a matching uri is stopped, so duplicate requests for one uri are
                // all cancelled. A job whose stop() returns false (running or already cancelled)
                // gets no broadcast here.
                if (download.uri != null && download.uri.equals(uri)) {
                    found = true;
                    if (stop(download)) {
                        broadcast("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.CANCELLED", download.request);
                    }
                }
            }
        }
        if (!found) {
            broadcast("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.CANCELLED", intent);
        }
    }

    /**
     * Marks the download cancelled and breaks its connection. Returns true when it had not started
     * yet, so nobody else reports it.
     */
    private boolean stop(Download download) {
        HttpURLConnection connection;
        boolean started;
        // The flag and the connection are read under the same lock fetch uses. Either fetch sees
        // the cancel before storing its connection, or stop() sees that connection and disconnects
        // it.
        synchronized (download) {
            if (download.cancelled) {
                // A second stop of the same job does nothing and returns false, so CANCELLED is
                // never sent twice from here.
                return false;
            }
            download.cancelled = true;
            connection = download.connection;
            started = download.started;
        }
        if (connection != null) {
            // Done outside the lock, so the worker is never kept waiting on the Download while the
            // socket closes.
            connection.disconnect();
        }
        return !started;
    }

    private void fetch(Download download) {
        Intent request = download.request;
        // Marking the job started under the lock closes the race with stop(). A job cancelled
        // before this point is dropped silently, because cancel() has already reported it.
        synchronized (download) {
            if (download.cancelled) {
                return;
            }
            download.started = true;
        }
        String toPath = request.getStringExtra("net.calsazo.abdurrahmanalossi.extra.TO_PATH");
        File target = new File(toPath);
        // An existing target counts as done unless OVERWRITE is set. DOWNLOADED is then sent
        // without any network access.
        if (target.exists() && !request.getBooleanExtra("net.calsazo.abdurrahmanalossi.extra.OVERWRITE", false)) {
            broadcast("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.DOWNLOADED", request);
            return;
        }
        // Data goes to the .part file, so a file under the target name only ever appears complete.
        File part = new File(toPath + ".part");
        broadcast("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(download.uri).openConnection();
            // Gives up after 15 s when connecting and after 30 s without data on a read; both
            // failures are IOExceptions.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("net.calsazo.abdurrahmanalossi.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // A cancel that came while the connection was being set up is caught here; the catch
            // below then handles it as a cancellation.
            synchronized (download) {
                if (download.cancelled) {
                    throw new IOException("cancelled");
                }
                download.connection = connection;
            }
            int code = connection.getResponseCode();
            // Any 4xx or 5xx status is an error whose message holds the code and the server's
            // reason phrase.
            if (code >= 400) {
                error(request, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg". A
            // missing header gives "".
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = request.getStringArrayListExtra("net.calsazo.abdurrahmanalossi.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                error(request, getString(R.string.download_error_mime_type, mimeType));
                return;
            }
            // getContentLength gives -1 when the size is unknown, which becomes 0 here, so a
            // TOTAL_BYTES of 0 means the size is unknown.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            File dir = part.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                // The cancel flag is tested after each read, so a cancel stops the copy within one
                // 16 KB buffer, or at once when the disconnect makes the read fail.
                while ((count = in.read(buffer)) >= 0 && !download.cancelled) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Because lastProgress starts at 0, the first chunk always reports. After that
                    // there is at most one PROGRESS every 250 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        progress(request, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (download.cancelled) {
                throw new IOException("cancelled");
            }
            // This last PROGRESS is not throttled, so receivers see the full byte count before
            // DOWNLOADED.
            progress(request, done, total);
            // Any old target is deleted before the rename. If either step fails, the IOException
            // names the target, and error() in the catch then removes the .part file.
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                throw new IOException(getString(R.string.unable_to_delete_file, toPath));
            }
            broadcast("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.DOWNLOADED", request);
        } catch (IOException | RuntimeException e) {
            // A connection broken by a cancel from another thread may fail with either.
            if (download.cancelled) {
                // A cancel takes priority over whatever exception the broken connection caused.
                // The worker reports CANCELLED itself, because stop() returned false for a job
                // that had started.
                part.delete();
                broadcast("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.CANCELLED", request);
            } else {
                // Some exceptions carry no message; the exception's own text is used instead.
                error(request, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        } finally {
            if (connection != null) {
                // Disconnecting in finally also covers the early returns for HTTP errors and
                // refused types.
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, long done, long total) {
        Intent intent = new Intent("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.PROGRESS");
        copyTags(request, intent);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.PROGRESS_BYTES", done);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TOTAL_BYTES", total);
        send(intent);
    }

    private void error(Intent request, String message) {
        // Every error removes the .part file, so a failed download never leaves partial data
        // beside the target.
        new File(request.getStringExtra("net.calsazo.abdurrahmanalossi.extra.TO_PATH") + ".part").delete();
        Intent intent = new Intent("net.calsazo.abdurrahmanalossi.FileDownloader.broadcast.ERROR");
        copyTags(request, intent);
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    /**
     * DOWNLOADED carries every extra of the request; the other broadcasts only its tags.
     */
    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        if (action.endsWith(".DOWNLOADED")) {
            // The receiver gets back everything the caller put in the request, not just the three
            // tags.
            intent.putExtras(request);
        } else {
            copyTags(request, intent);
        }
        send(intent);
    }

    private static void copyTags(Intent request, Intent intent) {
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI", request.getStringExtra("net.calsazo.abdurrahmanalossi.extra.FROM_URI"));
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.TO_PATH", request.getStringExtra("net.calsazo.abdurrahmanalossi.extra.TO_PATH"));
        intent.putExtra("net.calsazo.abdurrahmanalossi.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("net.calsazo.abdurrahmanalossi.extra.AUDIO_CACHE_FILENAME"));
    }

    private void send(Intent intent) {
        // LocalBroadcastManager matches an intent only if the filter lists every one of its
        // categories, so receivers' filters must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
