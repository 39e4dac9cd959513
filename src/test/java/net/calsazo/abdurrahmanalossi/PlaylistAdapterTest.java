/*
 * Builds a real RecyclerView in a Robolectric activity around a PlaylistAdapter with a three-track
 * playlist and a stub CacheSource, then idles the main looper so the rows are laid out. It checks
 * each row's title, cache status label and current-track highlight, and that a tap and a long
 * press reach the two listeners with the row's index. It then moves the current index, drops the
 * cache source and finally the playlist, checking that the rows rebind after each call.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Rows bound from a playlist and a cache source, tapped and long-pressed, as a list screen sets
 * the adapter up.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
    /**
     * Row indices in the order the listeners were called.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private final List<Integer> contextMenus = new ArrayList<>();

    private final PlaylistAdapter.ItemClickListener clickListener = new PlaylistAdapter.ItemClickListener()
    {
        @Override
        public void onItemClick(int index)
        {
            clicks.add(index);
        }
    };

    private final PlaylistAdapter.ItemContextListener contextListener = new PlaylistAdapter.ItemContextListener()
    {
        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position)
        {
            contextMenus.add(position);
            // Setting a header title shows the menu handed to the listener is usable inside the
            // callback.
            menu.setHeaderTitle("row " + position);
        }
    };

    @Test
    public void rowsShowTitlesCacheStatusAndCurrentTrackAndReportTapsAndLongPresses()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Three tracks: an asset name, a device path and a remote URL, with titles; the other two
        // arrays are left null.
        Playlist playlist = new Playlist.PlaylistExpander("Test/playlist_0", "Test")
                .addTracks(new String[] { "a.mp3", "/sdcard/b.mp3", "http://127.0.0.1:8001/c.mp3" }, new String[] { "One", "Two", "Three" }, null, null)
                .build();
        // Row 1 is the current track, so it is expected to be activated and bold while the others
        // are not.
        playlist.setCurrentIndex(1);
        CacheSource cache = new CacheSource()
        {
            @Override
            public CacheItem.CacheStatus getStatus(String key)
            {
                // Only the remote track reports DOWNLOADING. NONE rows keep their status view
                // GONE, while the DOWNLOADING row shows the status_downloading text.
                return(key.endsWith("c.mp3") ? CacheItem.CacheStatus.DOWNLOADING : CacheItem.CacheStatus.NONE);
            }

            @Override
            public int getProgress(String key)
            {
                return(0);
            }
        };
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        PlaylistAdapter adapter = new PlaylistAdapter(activity, clickListener, contextListener, playlist, cache);
        recyclerView.setAdapter(adapter);
        activity.setContentView(recyclerView);
        // RecyclerView lays out its children only when the main looper runs, so getChildCount
        // would be 0 before this.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, recyclerView.getChildCount());
        assertEquals("Three", title(recyclerView, 2).getText().toString());
        assertEquals("http://127.0.0.1:8001/c.mp3", adapter.getItem(2).uri);
        assertEquals(View.GONE, status(recyclerView, 0).getVisibility());
        assertEquals(View.VISIBLE, status(recyclerView, 2).getVisibility());
        assertEquals(activity.getString(R.string.status_downloading), status(recyclerView, 2).getText().toString());
        assertTrue(recyclerView.getChildAt(1).isActivated());
        // The style is masked with BOLD because the typeface may combine other style flags.
        assertEquals(Typeface.BOLD, title(recyclerView, 1).getTypeface().getStyle() & Typeface.BOLD);
        assertFalse(recyclerView.getChildAt(0).isActivated());

        recyclerView.getChildAt(2).performClick();
        assertEquals(2, (int)clicks.get(0));
        // A long press goes through the view's context menu creation to contextListener, which is
        // given row 0.
        recyclerView.getChildAt(0).performLongClick();
        assertEquals(0, (int)contextMenus.get(0));

        // The current track moves and the cache goes away: the rows follow once told.
        playlist.setCurrentIndex(2);
        // setCurrentIndex alone does not refresh the rows; this call and the idle that follows are
        // what bring rows 1 and 2 up to date.
        adapter.setCacheSource(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recyclerView.getChildAt(2).isActivated());
        assertFalse(recyclerView.getChildAt(1).isActivated());
        assertEquals(View.GONE, status(recyclerView, 2).getVisibility());

        adapter.setPlaylist(null);
        shadowOf(Looper.getMainLooper()).idle();
        // A null playlist leaves no rows, and getItem then returns null for any index instead of
        // throwing.
        assertEquals(0, recyclerView.getChildCount());
        assertNull(adapter.getItem(0));
    }

    private static TextView title(RecyclerView recyclerView, int row)
    {
        return((TextView)recyclerView.getChildAt(row).findViewById(R.id.row_title));
    }

    private static TextView status(RecyclerView recyclerView, int row)
    {
        return((TextView)recyclerView.getChildAt(row).findViewById(R.id.row_status));
    }
}
