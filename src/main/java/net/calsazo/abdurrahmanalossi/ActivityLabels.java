/*
 * Looks up screen labels through the PackageManager and the theme colour used for a label that has
 * none of its own. Both methods are static and read everything from the Context they are given, so
 * they keep no state between calls. A label lookup that cannot find the component falls back to
 * the app's label and never throws.
 */
package net.calsazo.abdurrahmanalossi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels and label colours of the app's screens, as the manifest and the theme give them.
 */
public final class ActivityLabels
{
    /**
     * Private, so the class is only used through its static methods.
     */
    private ActivityLabels()
    {
    }

    /**
     * The colour a screen's label takes when the screen sets none: the theme's accent colour.
     */
    public static int getDefaultColor(Context context)
    {
        return(ThemeUtils.resolveColor(context, R.attr.colorAccent));
    }

    /**
     * The manifest label of the top-level screen at index in R.array.activity_000_classes. Any
     * other index gives the label of context's own screen, or the app's label when context is not
     * a screen.
     */
    public static String getLabel(Context context, int index)
    {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        ComponentName component = null;
        // With three names in the array, index 2 names the third screen, while 3 or -1 fall
        // through to context's own screen.
        if ((index >= 0) && (index < classNames.length))
            component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
        else if (context instanceof Activity)
            component = ((Activity)context).getComponentName();
        if (component != null)
        {
            try
            {
                // Flag 0 asks for no extra metadata. The NameNotFoundException below covers a name
                // in the array that the manifest does not declare.
                return(packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString());
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Falls through to the app's label.
            }
        }
        return(context.getApplicationInfo().loadLabel(packageManager).toString());
    }
}
