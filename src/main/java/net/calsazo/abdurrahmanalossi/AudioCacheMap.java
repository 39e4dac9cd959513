/*
 * Items live in an access-ordered LinkedHashMap guarded by the instance's lock. Readers get copies
 * or single values. Every write goes through change(), which updates under the lock and then, with
 * the lock released, trims and tells the status listener. Deleting files and calling the listeners
 * always happen outside the lock, so a listener can call back into the map. save and load are the
 * binary form that AudioCacheSaver writes and AudioCacheLoader reads. mergeFrom joins two maps,
 * keeping the newer copy of each item.
 */
package net.calsazo.abdurrahmanalossi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by uri, at most maxSize of them. When a new key would
 * make the map larger, the least recently used item that is not being downloaded is dropped and
 * its file deleted; the outcome is told to the map listener. Every change of an item is told to
 * the status listener. Safe to use from several threads.
 */
public class AudioCacheMap {

    /**
     * Told when a dropped item's file has been deleted, or could not be.
     */
    public interface MapListener {
        void onDeleteResult(String id, String name, boolean deleted);
    }

    /** A shared map that stays empty. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    public MapListener mapListener;
    public CacheSource.StatusListener statusListener;
    private final int maxSize;
    /** In access order, so the eldest entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, MapListener mapListener) {
        this.maxSize = maxSize;
        this.mapListener = mapListener;
    }

    /**
     * The folder the files of this cache are kept in.
     */
    public String cacheDir() {
        return StorageUtils.getCacheDirectory().getPath();
    }

    public synchronized boolean contains(String id) {
        // containsKey does not count as an access, so contains leaves an item's place in the order
        // alone. Methods that go through get() make the item the most recently used.
        return id != null && items.containsKey(id);
    }

    /**
     * True when the item's file is in the cache.
     */
    public synchronized boolean isCached(String id) {
        CacheItem item = get(id);
        return item != null && item.downloaded;
    }

    /**
     * A copy of the item, or an empty item for an unknown key.
     */
    public synchronized CacheItem itemOf(String id) {
        CacheItem item = get(id);
        // A copy is returned, so a caller cannot change an item without the lock or without the
        // listener being told.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized String nameOf(String id) {
        CacheItem item = get(id);
        return item != null ? item.fileName : "";
    }

    /**
     * Full path of the item's file, or "" when it has none.
     */
    public synchronized String pathOf(String id) {
        CacheItem item = get(id);
        return item != null && item.fileName.length() > 0 ? new File(cacheDir(), item.fileName).getPath() : "";
    }

    /**
     * Path a download of the key is written to: in the cache folder, named after the last segment
     * of the uri with a hash of the whole uri in front, so two uris never share a file.
     */
    public String tempPathOf(String id) {
        String name = id;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(cacheDir(), Integer.toHexString(id.hashCode()) + "_" + name).getPath();
    }

    /**
     * Saved play position, 0 for an unknown key.
     */
    public synchronized int progressOf(String id) {
        CacheItem item = get(id);
        return item != null ? item.progress : 0;
    }

    public synchronized CacheItem.CacheStatus statusOf(String id) {
        CacheItem item = get(id);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setFlag(String id, boolean downloaded) {
        change(id, null, downloaded, null, null);
    }

    public void setPath(String id, String path) {
        // Only the name is kept: "/dir/ab_song.mp3" is stored as "ab_song.mp3". pathOf rebuilds
        // the full path from cacheDir() each time it is asked.
        change(id, null, null, null, new File(path).getName());
    }

    public void setProgress(String id, int progress) {
        change(id, null, null, progress, null);
    }

    public void setProgress(String id, int progress, CacheItem.CacheStatus status) {
        change(id, status, null, progress, null);
    }

    public void setStatus(String id, CacheItem.CacheStatus status) {
        change(id, status, null, null, null);
    }

    /**
     * Takes over each item of the other map that this map lacks or holds in an older state.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock before this lock is taken. Two maps
        // merging into each other therefore never hold both locks at once, and the two maps share
        // no items.
        List<CacheItem> others = other.snapshot();
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem own = items.get(item.key);
                // The later time wins, and on equal times this map keeps its own copy. Merged
                // items do not reach the status listener.
                if (own == null || own.time < item.time) {
                    items.put(item.key, item);
                }
            }
        }
        // trim runs after the lock is released, because it starts deletions and callbacks.
        trim();
    }

    /**
     * Writes every item to the stream, eldest first.
     */
    public void save(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The snapshot is in access order, eldest first. load puts items back in the same order,
        // which restores their ranking by last use.
        List<CacheItem> all = snapshot();
        out.writeInt(FILE_VERSION);
        out.writeInt(all.size());
        for (CacheItem item : all) {
            out.writeUTF(item.key);
            out.writeUTF(item.fileName);
            // The status is stored by its constant name. Renaming a CacheStatus constant makes
            // older files fail to load with an IOException.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
            // writeUTF accepts at most 65535 encoded bytes. A longer key or name throws
            // UTFDataFormatException.
            out.writeLong(item.time);
        }
        out.flush();
    }

    /**
     * Reads a map written by {@link #save}. A stream of another version or with an unknown status
     * gives an IOException.
     */
    public static AudioCacheMap load(InputStream stream, int maxSize) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            item.fileName = in.readUTF();
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            item.time = in.readLong();
            // Items are put in directly, with no trim and no listener call.
            map.items.put(item.key, item);
        }
        return map;
    }

    /**
     * Callers hold the lock. items.get counts as an access and moves the item to the newest end.
     */
    private CacheItem get(String id) {
        return id != null ? items.get(id) : null;
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> all = new ArrayList<>();
        for (CacheItem item : items.values()) {
            all.add(new CacheItem(item));
        }
        return all;
    }

    /**
     * Applies the non-null values to the item of the key, creating it if need be, and tells the
     * status listener when anything changed.
     */
    private void change(String id, CacheItem.CacheStatus status, Boolean downloaded, Integer progress, String fileName) {
        // Null or empty keys are ignored.
        if (id == null || id.length() == 0 || this == EMPTY_MAP) {
            return;
        }
        CacheItem.CacheStatus newStatus;
        boolean added;
        synchronized (this) {
            CacheItem item = items.get(id);
            // A setter for an unknown key creates the item. For example, setProgress("u", 5) adds
            // "u" with progress 5.
            added = item == null;
            if (added) {
                item = new CacheItem(id);
                items.put(id, item);
            }
            // A new item always counts as changed, even when the given values equal the defaults.
            // It is therefore stamped and the listener is told.
            boolean changed = added;
            if (status != null && status != item.status) {
                item.status = status;
                changed = true;
            }
            // A null argument means the field is left as it is. The comparison unboxes, so it
            // compares values, not references.
            if (downloaded != null && downloaded != item.downloaded) {
                item.downloaded = downloaded;
                changed = true;
            }
            if (progress != null && progress != item.progress) {
                item.progress = progress;
                changed = true;
            }
            if (fileName != null && !fileName.equals(item.fileName)) {
                item.fileName = fileName;
                changed = true;
            }
            if (!changed) {
                return;
            }
            // mergeFrom uses this time to decide which copy of an item is newer.
            item.time = System.currentTimeMillis();
            newStatus = item.status;
        }
        // Only a new key can make the map larger, so trim runs only then.
        if (added) {
            trim();
        }
        // The listener is read once into a local, so if another thread clears the field between
        // the check and the call, the call does not fail.
        CacheSource.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(id, newStatus);
        }
    }

    /**
     * Drops least recently used items that are not queued or downloading until the map holds at
     * most maxSize, deleting the files of dropped items that were in the cache.
     */
    private void trim() {
        List<CacheItem> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // Example: maxSize 2 with A (DOWNLOADING), B and C, then D is added. A is skipped, B
            // and C are removed, and A and D remain. If every item is pinned, the loop ends with
            // the map still over size.
            while (items.size() > maxSize && iterator.hasNext()) {
                CacheItem item = iterator.next().getValue();
                if (item.status != CacheItem.CacheStatus.QUEUED && item.status != CacheItem.CacheStatus.DOWNLOADING) {
                    iterator.remove();
                    // Items without a cached file are dropped with no deletion and no listener
                    // call.
                    if (item.downloaded && item.fileName.length() > 0) {
                        dropped.add(item);
                    }
                }
            }
        }
        for (final CacheItem item : dropped) {
            new AsyncFileDelete(new AsyncFileDelete.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    // mapListener is read when the result arrives, not when the item was dropped.
                    MapListener listener = mapListener;
                    if (listener != null) {
                        listener.onDeleteResult(item.key, item.fileName, deleted);
                    }
                }
            }).execute(new File(cacheDir(), item.fileName).getPath());
        }
    }
}
