/*
 * Two static helpers over Environment: one checks whether storage is mounted, the other gives the
 * fixed path of the download cache folder.
 */
package net.calsazo.abdurrahmanalossi;

import android.os.Environment;

import java.io.File;

/**
 * External storage checks and the folder the download cache keeps its files in.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's folder for downloaded audio on external storage. It is not created here.
     */
    public static File getCacheDirectory() {
        // The folder name comes from this class's Java package, giving <external
        // storage>/Android/data/net.calsazo.abdurrahmanalossi/files/audio_cache.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + StorageUtils.class.getPackage().getName() + "/files/audio_cache");
    }
}
