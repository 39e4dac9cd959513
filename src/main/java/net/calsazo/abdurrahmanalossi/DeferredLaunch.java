/*
 * Pairs an activity with the intent it should start, so the launch can be handed around as a
 * Runnable and done whenever run() is called.
 */
package net.calsazo.abdurrahmanalossi;

import android.app.Activity;
import android.content.Intent;

/**
 * A screen launch held back until an ad has been shown.
 */
public class DeferredLaunch implements Runnable
{
    private final Activity activity;
    private final Intent intent;

    public DeferredLaunch(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }


    @Override
    public void run()
    {
        activity.startActivity(intent);
    }
}
