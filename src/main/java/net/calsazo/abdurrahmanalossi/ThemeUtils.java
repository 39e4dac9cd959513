/*
 * Static helpers that each read one theme attribute through a one-element TypedArray, recycle it
 * and return the value, plus readers for the two column resources.
 */
package net.calsazo.abdurrahmanalossi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Answers from the app's theme and resources: resolved theme attributes, themed contexts and
 * their colours, and the column settings of ColumnGridLayoutManager.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id a theme attribute points at (e.g. a style), or 0 when the theme lacks it.
     */
    public static int resolveResourceId(Context context, int attr)
    {
        // A one-element attribute array, so the value sits at index 0; recycle returns the
        // TypedArray to the framework's pool and must follow every obtainStyledAttributes.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return(resId);
    }

    /**
     * The colour of a theme attribute (the default colour of a colour state list), or 0 when the
     * theme lacks it.
     */
    public static int resolveColor(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        values.recycle();
        return(color);
    }

    /**
     * context with the theme (or theme overlay) themeResId applied on top of its own.
     */
    public static Context getThemedContext(Context context, int themeResId)
    {
        // Builds a new wrapper on each call; nothing is cached.
        return(new ContextThemeWrapper(context, themeResId));
    }

    /**
     * The primary text colour of the context's theme.
     */
    public static int getTextColor(Context context)
    {
        return(resolveColor(context, android.R.attr.textColorPrimary));
    }

    /**
     * activeColor with its alpha scaled by the theme's disabledAlpha, for controls that are off.
     */
    public static int getInactiveColor(Context context, int activeColor)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // Falls back to 0.5 when the theme has no disabledAlpha.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Keeps the RGB bits and replaces the alpha: white 0xFFFFFFFF with alpha 0.5 gives
        // round(255 × 0.5) = 128, so the result is 0x80FFFFFF.
        return((activeColor & 0x00ffffff) | (Math.round(Color.alpha(activeColor) * alpha) << 24));
    }

    /**
     * Whether grids pick their column count from the reference width (R.bool.adaptive_columns).
     */
    public static boolean hasAdaptiveColumns(Context context)
    {
        return(context.getResources().getBoolean(R.bool.adaptive_columns));
    }

    /**
     * The width in pixels that the initial column count of a grid is laid out for
     * (R.dimen.column_reference_width).
     */
    public static int getReferenceWidth(Context context)
    {
        // getDimensionPixelSize converts the dimension to whole pixels for the current density.
        return(context.getResources().getDimensionPixelSize(R.dimen.column_reference_width));
    }
}
