/*
 * Checks that each scrim layout paints exactly the inset strips it was given, and that it paints
 * nothing when no insetForeground attribute is set. Each layout is measured and laid out at 100 by
 * 200 first, then receives insets through FitsWindows, and only then is drawn onto a fresh bitmap
 * canvas whose recorded rect paints are inspected. That order matters, because the expected strip
 * coordinates come from the laid-out size combined with the stored insets.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * The three scrim layouts paint their insetForeground over the insets fitSystemWindows gives
 * them: top and bottom strips across, side strips between them. The canvas's draw history is
 * read, which works on every architecture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ScrimInsetsTest
{
    @Test
    public void scrimCoversTheGivenInsets()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff00ff00").build();
        ViewGroup[] layouts =
        {
            new ScrimInsetsFrameLayout(activity, attrs),
            new ScrimInsetsLinearLayout(activity, attrs),
            new ScrimInsetsRelativeLayout(activity, attrs)
        };
        for (ViewGroup layout : layouts)
        {
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 200);
            // Before any insets arrive, the layout is still flagged as not drawing; draw is called
            // directly below, so the history check does not depend on that flag.
            assertTrue(layout.willNotDraw());
            // The arguments are left 5, top 10, right 7, bottom 20. Against 100 by 200 this gives
            // a top strip down to y 10, a bottom strip from 200 - 20 = 180, a left strip 5 wide,
            // and a right strip from 100 - 7 = 93, with both side strips spanning y 10 to 180.
            Rect insets = new Rect(5, 10, 7, 20);
            assertTrue(new FitsWindows(layout).fit(insets));
            // Later changes to the caller's Rect do not move the scrim.
            insets.set(0, 0, 0, 0);

            Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
            layout.draw(canvas);
            ShadowLegacyCanvas shadow = (ShadowLegacyCanvas)shadowOf(canvas);
            // The class name is the failure message, so a failing run names which of the three
            // layouts broke.
            assertEquals(layout.getClass().getSimpleName(), 4, shadow.getRectPaintHistoryCount());
            // The strips are expected in this order: top, bottom, left, right.
            assertRect(shadow.getDrawnRect(0), 0, 0, 100, 10);
            assertRect(shadow.getDrawnRect(1), 0, 180, 100, 200);
            assertRect(shadow.getDrawnRect(2), 0, 10, 5, 180);
            assertRect(shadow.getDrawnRect(3), 93, 10, 100, 180);
            // Only the first strip's colour is checked; it must equal the opaque green given in
            // the attribute set.
            assertEquals(0xff00ff00, shadow.getDrawnRect(0).paint.getColor());
        }
    }

    @Test
    public void nothingIsDrawnWithoutAScrim()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null attribute set means no insetForeground, so there is no scrim to paint.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, null);
        layout.layout(0, 0, 100, 200);
        // The return value is ignored here; only the drawing outcome matters.
        new FitsWindows(layout).fit(new Rect(0, 10, 0, 20));
        assertTrue(layout.willNotDraw());
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
        layout.draw(canvas);
        assertEquals(0, ((ShadowLegacyCanvas)shadowOf(canvas)).getRectPaintHistoryCount());
    }

    /**
     * The delta is zero because every expected coordinate is a whole number that must match
     * exactly.
     */
    private static void assertRect(ShadowCanvas.RectPaintHistoryEvent rect, float left, float top, float right, float bottom)
    {
        assertEquals(left, rect.left, 0f);
        assertEquals(top, rect.top, 0f);
        assertEquals(right, rect.right, 0f);
        assertEquals(bottom, rect.bottom, 0f);
    }

    /** Calls the protected fitSystemWindows(Rect) of any of the three layouts. */
    private static final class FitsWindows
    {
        private final ViewGroup layout;

        FitsWindows(ViewGroup layout)
        {
            this.layout = layout;
        }

        /**
         * Casts to the concrete type so the protected fitSystemWindows can be reached from this
         * package. Any ViewGroup other than the first two types falls through to the last cast and
         * fails with ClassCastException.
         */
        boolean fit(Rect insets)
        {
            if (layout instanceof ScrimInsetsFrameLayout)
                return(((ScrimInsetsFrameLayout)layout).fitSystemWindows(insets));
            if (layout instanceof ScrimInsetsLinearLayout)
                return(((ScrimInsetsLinearLayout)layout).fitSystemWindows(insets));
            return(((ScrimInsetsRelativeLayout)layout).fitSystemWindows(insets));
        }
    }
}
