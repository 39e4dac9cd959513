// Stand-in for the ad service, which is not rebuilt here: it shows no ad, launches a deferred
// screen at once, and does nothing on the lifecycle calls.
package net.calsazo.abdurrahmanalossi;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager
{
    public static void loadBanner(Activity activity, LinearLayout layout)
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }

    public static void launchAfterAd(Activity activity, DeferredLaunch launch)
    {
        launch.run();
    }

    public static void reset()
    {
    }

    public static void onActivityRestart()
    {
    }

    public static void onActivityStopped(Activity activity)
    {
    }
}
