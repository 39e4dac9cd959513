/*
 * Checks that an AudioCacheMap of size 2 that is given a third item drops the finished "old" item
 * rather than the one still DOWNLOADING. It also checks that the dropped item's file is deleted
 * from disk and that the deletion is reported to the callback passed to the constructor.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    @Test
    public void aFullMapDropsTheLeastRecentlyUsedItemThatIsNotDownloading() throws Exception
    {
        final boolean[] deleted = new boolean[1];
        AudioCacheMap map = new AudioCacheMap(2, (id, name, ok) -> deleted[0] = ok);
        File file = new File(map.cacheDir(), "old.ogg");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        map.setStatus("downloading", CacheItem.CacheStatus.DOWNLOADING);
        map.setStatus("old", CacheItem.CacheStatus.DOWNLOADED);
        map.setPath("old", file.getPath());
        map.setFlag("old", true);
        map.setStatus("new", CacheItem.CacheStatus.READY);

        assertTrue(map.contains("downloading"));
        assertFalse(map.contains("old"));
        assertTrue(map.contains("new"));
        // The deletion is reported later, so the loop idles the main looper every 20 ms until the
        // callback sets deleted[0]. It gives up after 100 rounds, about two seconds.
        for (int i = 0; i < 100 && !deleted[0]; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(deleted[0]);
        assertFalse(file.exists());
    }
}
