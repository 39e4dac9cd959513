/*
 * Answers two questions before a download starts: whether the device is online and whether the
 * cache folder is usable. init stores the context that isOnline needs; the storage check needs no
 * context.
 */
package net.calsazo.abdurrahmanalossi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether downloads can run now: a connected network, and external storage for the cache folder.
 * The network check needs the application context, which AudioCacheService hands over when it is
 * created; until then no network counts as available.
 */
public final class NetworkState {
    private static Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        // The application context is kept rather than the caller's, so the static field never
        // keeps a service or screen alive.
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when external storage is mounted and the cache folder exists (it is created if need be)
     * and can be written.
     */
    public static boolean isStorageReady() {
        if (!StorageUtils.isExternalStorageAvailable()) {
            return false;
        }
        File dir = StorageUtils.getCacheDirectory();
        // mkdirs is tried only when the folder is missing. A folder can exist and still not be
        // writable, hence the last check.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }
}
