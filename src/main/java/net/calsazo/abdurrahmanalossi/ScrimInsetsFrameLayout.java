/*
 * Paints a drawable over the strips of the view covered by system window insets. readAttributes
 * loads the drawable from the insetForeground attribute, fitSystemWindows stores the insets and
 * asks for a redraw, and draw paints the top, bottom, left and right strips on top of the
 * children. The drawable's callback is attached only while the view is in a window.
 */
package net.calsazo.abdurrahmanalossi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A custom FrameLayout that draws a scrim drawable over the
 * areas covered by the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout
{
    /**
     * Null when the insetForeground attribute is unset, in which case draw paints nothing.
     */
    private Drawable scrimDrawable;

    /**
     * Null until the first fitSystemWindows call, so no scrim is drawn before insets arrive.
     */
    private Rect insets;
    /**
     * Reused by every draw call instead of allocating a rect per frame.
     */
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;


    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }


    private void readAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (arr == null)
        {
            return;
        }

        scrimDrawable = arr.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        // The drawable is read before recycle, since a recycled TypedArray must not be used again.
        arr.recycle();

        // Drawing stays off until fitSystemWindows turns it on for a non-null drawable.
        setWillNotDraw(true);
    }


    @Override
    public void draw(Canvas canvas)
    {
        // The children are drawn first so the scrim lands over them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if ((insets != null) && (scrimDrawable != null))
        {
            // Example: width 1080, height 1920, insets top 63, bottom 126, left 0, right 0 give a
            // top strip (0,0,1080,63) and a bottom strip (0,1794,1080,1920); the side strips span
            // only 63 to 1794, so corners are not painted twice.
            int sc = canvas.save();
            // Offsetting by the scroll keeps the strips on the visible edges while the content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom.
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right.
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Restores the canvas saved above, undoing the translation for whatever draws next.
            canvas.restoreToCount(sc);
        }
    }


    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // A copy, so later changes to the argument do not alter the stored insets. Returning true
        // marks the insets as consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules the redraw for the next animation frame so the new strips appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (scrimDrawable != null)
        {
            // Lets the drawable's own invalidations redraw this view; cleared on detach so the
            // drawable holds no reference to a detached view.
            scrimDrawable.setCallback(this);
        }
    }


    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
        {
            scrimDrawable.setCallback(null);
        }
    }


    /**
     * Only stores the callback.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Callback for inset changes; declares no methods.
     */
    public interface InsetsCallback
    {
    }
}
