/*
 * Subclasses answer the abstract hooks, and this class calls them in a fixed order: content view,
 * toolbar and Up in onCreate, then toolbar colours, the status bar and the delayed ad load in
 * onPostCreate. Because the colours are read after the subclass's onCreate, anything it does to
 * the toolbar there is seen. Up goes through onSupportNavigateUp, which asks
 * getSupportParentActivityIntent for its target. ParentChecker gives subclasses one way to answer
 * isParentReachable.
 */
package net.calsazo.abdurrahmanalossi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Frame of the app's screens. onCreate sets the subclass's content view through the no-arg
 * setContentView() hook and makes R.id.toolbar the action bar when the screen has one, showing
 * Up for a detail screen or when a parent screen is reachable. Once the subclass's onCreate has
 * run, onToolbarSwatchReady gets the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Time after onCreate at which onDelayedAdLoad is called. */
    static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * A main-looper handler runs onDelayedAdLoad on the UI thread. Keeping this handler and the
     * single runnable below as fields lets onDestroy cancel exactly the call that onPostCreate
     * posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's content view, e.g. with setContentView(R.layout.x). */
    protected abstract void setContentView();

    /** Whether the content view's R.id.toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** A detail screen always shows Up to its parent. */
    protected abstract boolean isDetailActivity();

    /** Whether a parent screen can be reached with Up. */
    protected abstract boolean isParentReachable();

    /**
     * Class names (relative to the package) of the screens Up may lead to, when the manifest
     * names no parent.
     */
    public abstract String[] getParentClassNamesArray();

    /** Whether the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * The toolbar's background colour and text colour, after the subclass's onCreate; -1 for a
     * colour there is none of (-1 is also opaque white).
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /**
     * Called once, AD_LOAD_DELAY_MS after the screen was created, to load ads that wait for the
     * screen to settle. There are none here; subclasses load their own after calling super.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout has to be in place before findViewById. Without it the toolbar is null and no
        // action bar is set.
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                // getSupportActionBar returns the toolbar's wrapper only once setSupportActionBar
                // has run.
                ActionBar actionBar = getSupportActionBar();
                // A detail screen always gets the Up arrow. A top-level screen gets it only when a
                // parent is reachable.
                if ((actionBar != null) && (isDetailActivity() || isParentReachable()))
                    actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflates (e.g. from a ViewStub) exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Both values stay -1 when there is no toolbar. color also stays -1 when the background is
        // not a plain ColorDrawable, such as a gradient.
        int color = -1;
        int textColor = -1;
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            if (toolbar.getBackground() instanceof ColorDrawable)
                color = ((ColorDrawable)toolbar.getBackground()).getColor();
            // Reading from the toolbar's own context picks up a theme overlay set on the toolbar,
            // for example light text on a dark toolbar inside a light screen.
            textColor = ThemeUtils.getTextColor(toolbar.getContext());
        }
        // setStatusBarColor exists only from Lollipop onward. The -1 test also keeps an opaque
        // white toolbar from colouring the status bar.
        if (getHandleCustomWindowColor() && (color != -1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
            getWindow().setStatusBarColor(color);
        onToolbarSwatchReady(color, textColor);
        // This is posted once per creation, so a screen that is recreated, for example after a
        // rotation, schedules it again.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy()
    {
        // The callback is removed before super so a screen closed within the delay never gets
        // onDelayedAdLoad after it is destroyed.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId)
    {
        // AppCompat passes the screen title on to the action bar.
        setTitle(resId);
    }

    /**
     * Finishes the options menu the subclass has inflated into menu. With tintIcons, the item
     * icons take the toolbar's text colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
    {
        if (tintIcons)
        {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            // Without a toolbar, the activity's own theme gives the icon colour.
            int color = ThemeUtils.getTextColor((toolbar != null) ? toolbar.getContext() : this);
            for (int i = 0; i < menu.size(); i++)
            {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null)
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        return(super.onCreateOptionsMenu(menu));
    }

    /**
     * Up (android.R.id.home, passed on by AppCompat when the action bar shows it) brings the
     * parent screen back to the front, clearing the screens above it, and closes this one.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        Intent upIntent = getSupportParentActivityIntent();
        // With no parent found, nothing is started and this screen stays open.
        if (upIntent == null)
            return(false);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(upIntent);
        // Finishing keeps this screen from staying in the back stack once the parent is in front.
        finish();
        return(true);
    }

    /**
     * Up leads to the manifest's parent screen, else to the first screen of
     * getParentClassNamesArray() that is not this one.
     */
    @Override
    public Intent getSupportParentActivityIntent()
    {
        // A parent named in the manifest always wins over the array.
        Intent upIntent = super.getSupportParentActivityIntent();
        if (upIntent != null)
            return(upIntent);
        String[] classNames = getParentClassNamesArray();
        if (classNames != null)
        {
            for (String className : classNames)
            {
                String fullName = getPackageName() + "." + className;
                // A screen's own name is skipped. With the array {"HomeActivity", "ListActivity"},
                // HomeActivity goes Up to ListActivity and every other screen goes to
                // HomeActivity.
                if (!fullName.equals(getClass().getName()))
                    return(new Intent().setClassName(this, fullName));
            }
        }
        return(null);
    }

    /**
     * Tells whether a screen's parent can be reached with Up.
     */
    public static class ParentChecker
    {
        /** The navigation style in which screens lead Up to their parent. */
        public static final String MATERIAL = "material";

        /**
         * True in the material navigation style when the manifest names a parent for activity.
         */
        public boolean isReachable(Activity activity, String navigationStyle)
        {
            // The constant is put first, so a null style gives false without throwing. Any style
            // other than MATERIAL gives false even when the manifest names a parent.
            return(MATERIAL.equals(navigationStyle) && (NavUtils.getParentActivityName(activity) != null));
        }
    }
}
