/*
 * Checks ColumnGridLayoutManager's span count on a real activity: the count set at construction
 * holds until the first layout gives a width, then becomes the count whose columns come nearest
 * the ideal width, and a later reattach keeps that count.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The worked example of ColumnGridLayoutManager's comment: 600dp at xhdpi is a reference width of
 * 1200 px; with 3 initial columns the ideal column is 400 px, and a 1700 px wide list gets 4.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w850dp-h600dp-xhdpi")
public class ColumnGridLayoutManagerTest
{
    @Test
    public void spanCountClosestToTheIdealColumnWidth()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(1200, ThemeUtils.getReferenceWidth(activity));
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Attached before its first layout, the manager waits for the width and then recounts.
        assertEquals(3, layoutManager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // w850dp at xhdpi, two pixels per dp, gives a list filling the screen 1700 px; 1700 / 400
        // is 4.25, and the nearest whole count is 4.
        assertEquals(1700, recyclerView.getWidth());
        assertEquals(4, layoutManager.getSpanCount());
        // Attached again, as on return from the back stack, it keeps that count.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layoutManager.getSpanCount());
    }
}
