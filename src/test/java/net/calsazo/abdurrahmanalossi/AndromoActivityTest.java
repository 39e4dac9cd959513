/*
 * Robolectric tests that build TestScreen, an AndromoActivity subclass, and check what the base
 * class does around it. Each test first registers TestScreen in the shadow package manager, with
 * or without a manifest parent. It then builds the screen with setup(), which takes it from
 * creation to resumed. TestScreen records what the base class passes to its hooks in fields the
 * tests assert on: the swatch colours, whether its stub was inflated by then, and how often the ad
 * load ran.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.ViewStub;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A screen opened on AndromoActivity: content view, toolbar as action bar with its title, the
 * swatch after the subclass's views exist, the delayed ad load, the menu icons, and Up.
 */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest
{
    /** A screen like the app's: its ViewStub is inflated in onCreate, after super.onCreate. */
    public static class TestScreen extends AndromoActivity
    {
        /**
         * Static because Robolectric constructs the activity itself; a test sets it before
         * buildActivity, and setUp clears it.
         */
        static boolean detail;
        /**
         * The second Up test also asks a fresh checker directly, to confirm that no parent is
         * reachable.
         */
        private static final AndromoActivity.ParentChecker navChecker = new AndromoActivity.ParentChecker();
        int swatchColor;
        int swatchTextColor;
        boolean stubInflatedAtSwatch;
        int adLoads;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // super.onCreate runs first, so the stub below is inflated only after the base class's
            // own setup; stubInflatedAtSwatch then shows whether onToolbarSwatchReady comes later
            // still.
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Podcast31791_activity_title);
            // The stub is added to the preferences layout's content view and inflated, which puts
            // a row_title view on screen.
            ViewStub stub = new ViewStub(this, R.layout.audio_list_row_audio314651);
            ((ViewGroup)findViewById(R.id.podcast_pref_content)).addView(stub);
            stub.inflate();
        }

        @Override
        protected void setContentView()
        {
            setContentView(R.layout.podcast_preferences_layout);
        }

        @Override
        protected boolean isToolbarEnabled()
        {
            return(true);
        }

        @Override
        protected boolean isDetailActivity()
        {
            return(detail);
        }

        @Override
        protected boolean isParentReachable()
        {
            return(navChecker.isReachable(this, "material"));
        }

        @Override
        public String[] getParentClassNamesArray()
        {
            return(getResources().getStringArray(R.array.activity_000_classes));
        }

        @Override
        protected boolean getHandleCustomWindowColor()
        {
            return(false);
        }

        @Override
        protected String getActivityTitleForAnalytics()
        {
            return(getString(R.string.Podcast31791_activity_title));
        }

        @Override
        protected String getActivityTypeForAnalytics()
        {
            return("Test");
        }

        @Override
        protected void onToolbarSwatchReady(int color, int textColor)
        {
            swatchColor = color;
            swatchTextColor = textColor;
            // True only if the swatch hook ran after onCreate inflated the stub.
            stubInflatedAtSwatch = findViewById(R.id.row_title) != null;
        }

        @Override
        public void onDelayedAdLoad()
        {
            super.onDelayedAdLoad();
            // Counts the calls so the first test can see the delayed load run exactly once.
            adLoads++;
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
            // An item with an icon, so the test can check that the base class put a colour filter
            // on it.
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.Podcast31791_activity_title).setIcon(R.drawable.ic_share_black_24dp);
            return(super.onCreateOptionsMenu(getMenuInflater(), menu, true));
        }
    }

    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Reset because the static flag would otherwise carry a detail screen over from the Up
        // test.
        TestScreen.detail = false;
    }

    @Test
    public void screenOpensWithToolbarSwatchAndDelayedAdLoad()
    {
        // No manifest parent and not a detail screen, so the test expects no Up arrow.
        register(null);
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
        assertNotNull(screen.getSupportActionBar());
        assertEquals("Podcast", toolbar.getTitle().toString());
        assertTrue(screen.stubInflatedAtSwatch);
        assertEquals(app.getResources().getColor(R.color.primary), screen.swatchColor);
        // The toolbar is themed ThemeOverlay.AppCompat.Dark.ActionBar: white text, unlike the screen.
        assertEquals(ThemeUtils.getTextColor(toolbar.getContext()), screen.swatchTextColor);
        // The toolbar's text colour differs from the screen's, showing that the swatch reads the
        // toolbar's themed context.
        assertTrue(screen.swatchTextColor != ThemeUtils.getTextColor(screen));
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertNotNull(toolbar.getMenu().findItem(1).getIcon().getColorFilter());

        assertEquals(0, screen.adLoads);
        // Advancing the main looper by exactly AD_LOAD_DELAY_MS runs the delayed ad load; before
        // that the count is 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AndromoActivity.AD_LOAD_DELAY_MS));
        assertEquals(1, screen.adLoads);
    }

    @Test
    public void upLeadsToTheManifestParentElseToAParentClassName()
    {
        // With a manifest parent, Up must start that activity with FLAG_ACTIVITY_CLEAR_TOP and
        // finish this screen.
        register("net.calsazo.abdurrahmanalossi.Podcast31791");
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, "net.calsazo.abdurrahmanalossi.Podcast31791"), up.getComponent());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());

        // A detail screen with no manifest parent goes to the first other top-level screen.
        register(null);
        TestScreen.detail = true;
        screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        // No parent is reachable for this screen, so the expected target comes from the parent
        // class names instead.
        assertFalse(new AndromoActivity.ParentChecker().isReachable(screen, "material"));
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(new ComponentName(app, "net.calsazo.abdurrahmanalossi.Audio314651"), shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void labelsAndColoursComeFromTheManifestAndTheTheme()
    {
        register(null);
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        // An index into activity_000_classes names that screen; any other int (the list screens
        // pass a colour) gives the caller's own label, which here falls back to the app's.
        assertEquals("Podcast", ActivityLabels.getLabel(app, 1));
        assertEquals("Abdurrahman Alossi", ActivityLabels.getLabel(screen, ActivityLabels.getDefaultColor(screen)));
        // The default colour is the theme's accent colour, the same int passed as a label index on
        // the line above.
        assertEquals(app.getResources().getColor(R.color.accent), ActivityLabels.getDefaultColor(screen));

        // The toolbar_theme attribute names the overlay; wrapping the screen with it gives the
        // toolbar's text colours.
        Context toolbarContext = ThemeUtils.getThemedContext(screen, ThemeUtils.resolveResourceId(screen, R.attr.toolbar_theme));
        int active = ThemeUtils.getTextColor(toolbarContext);
        int inactive = ThemeUtils.getInactiveColor(toolbarContext, active);
        assertEquals(0xffffffff, active);
        // The inactive colour keeps the RGB of the active one and only lowers its alpha.
        assertEquals(active & 0xffffff, inactive & 0xffffff);
        assertTrue(Color.alpha(inactive) < 255);
        // An attribute the theme does not set resolves to 0.
        assertEquals(0, ThemeUtils.resolveResourceId(screen, R.attr.insetForeground));
    }

    /**
     * Adds or replaces TestScreen's ActivityInfo in the shadow package manager; parentActivityName
     * is the manifest parent the screen will see, and null means none.
     */
    private void register(String parentActivityName)
    {
        ActivityInfo info = new ActivityInfo();
        info.name = TestScreen.class.getName();
        info.packageName = app.getPackageName();
        info.applicationInfo = app.getApplicationInfo();
        info.parentActivityName = parentActivityName;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
    }
}
