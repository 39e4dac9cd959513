package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the cache map the service rests on: which item goes when the map is full, and
 * which state wins when two maps are merged.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void aFullMapDropsTheLeastRecentlyUsedIdleItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (id, name, ok) -> deleted.add(id + (ok ? " deleted" : " kept")));
        map.setStatus("busy", CacheItem.CacheStatus.DOWNLOADING);
        map.setPath("old", map.tempPathOf("old"));
        map.setFlag("old", true);
        File file = new File(map.pathOf("old"));
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        assertTrue(file.createNewFile());

        map.setStatus("new", CacheItem.CacheStatus.QUEUED);

        assertTrue(map.contains("busy") && map.contains("new"));
        assertFalse(map.contains("old"));
        long end = System.currentTimeMillis() + 10000;
        while (deleted.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("[old deleted]", deleted.toString());
        assertFalse(file.exists());
    }

    @Test
    public void aMergeKeepsTheNewerStateOfEachItem() throws InterruptedException {
        AudioCacheMap older = new AudioCacheMap(10, null);
        AudioCacheMap newer = new AudioCacheMap(10, null);
        older.setProgress("a", 100);
        older.setProgress("only", 7);
        Thread.sleep(5);
        newer.setProgress("a", 200);
        newer.setProgress("b", 300);
        Thread.sleep(5);
        older.setProgress("b", 400);

        older.mergeFrom(newer);

        assertEquals(200, older.progressOf("a"));
        assertEquals(400, older.progressOf("b"));
        assertEquals(7, older.progressOf("only"));
    }
}
