/*
 * Holds the mutable cache record for one playlist item, keyed by its uri, and the statuses it can
 * take, each tied to a string resource for display. The copy constructor takes a field-by-field
 * snapshot, and empty() gives a placeholder with a blank key. The fields are public and have no
 * locking, so whoever holds the items decides how they are shared.
 */
package net.calsazo.abdurrahmanalossi;

import android.content.Context;

/**
 * State of one entry of the download cache: the file it is kept in, its download or play status,
 * whether the file is in the cache and the saved play position.
 */
public class CacheItem {

    /**
     * The constant names are stored in the cache files and sent in the STATUS extra, so they must
     * not change.
     */
    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        READY(R.string.cache_status_ready),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        STREAMING(R.string.cache_status_streaming);

        /**
         * A string resource id that is looked up on every getDisplayText call, so the text follows
         * the locale of the context passed in.
         */
        private final int textId;

        CacheStatus(int textId) {
            this.textId = textId;
        }

        /**
         * The status as shown in the episode's status line.
         */
        public String getDisplayText(Context context) {
            return context.getString(textId);
        }
    }

    /** Uri the item was or will be downloaded from. */
    public String key;
    /** Name of the file in the cache directory, "" before a download was started. */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /** True while the downloaded file is in the cache. */
    public boolean downloaded;
    /** Saved play position in milliseconds. */
    public int progress;
    /** Time of the last change in milliseconds; the newer item wins when two maps are merged. */
    public long time;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * Copies every field. The key and file name strings are shared, which is harmless because Java
     * strings are immutable.
     */
    CacheItem(CacheItem item) {
        key = item.key;
        fileName = item.fileName;
        status = item.status;
        downloaded = item.downloaded;
        progress = item.progress;
        time = item.time;
    }

    /**
     * A fresh item with no key, status NONE and no file.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
