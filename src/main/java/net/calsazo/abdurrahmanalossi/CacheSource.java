/*
 * Read-only view of the download cache for a playlist row. Given an item's uri it returns the
 * status and the saved position, and StatusListener is the push side that reports changes to that
 * same status.
 */
package net.calsazo.abdurrahmanalossi;

/**
 * Source of the cache state of playlist items, keyed by the item's uri. The list adapter reads
 * each row's status and saved position through it.
 */
public interface CacheSource {

    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus cacheStatus);
    }

    /**
     * Returns {@link CacheItem.CacheStatus#NONE} for a key the cache does not know.
     */
    CacheItem.CacheStatus getStatus(String key);

    /**
     * Saved play position of the item in milliseconds; 0 for a key the cache does not know.
     */
    int getProgress(String key);
}
