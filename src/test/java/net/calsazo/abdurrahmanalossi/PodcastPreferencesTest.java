/*
 * Drives the preferences activity under Robolectric to check that the play-mode list preference
 * shows and stores the user's choice, and that the home button closes the screen. The activity is
 * built and set up, the main looper is drained, and only then are the fragment and its preference
 * looked up. The default read back is STREAM; setting the value to DOWNLOAD must change both the
 * summary text and what the static getDefaultPlayMode returns, with no further looper idling in
 * between.
 */
package net.calsazo.abdurrahmanalossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.ListPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
    @Test
    public void pickingAPlayModeShowsItAndIsReadBack()
    {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        // Runs any work posted to the main thread during setup, so the fragment lookup below sees
        // a settled activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference)fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // The value string must match a PlayMode constant name that getDefaultPlayMode maps back,
        // as the DOWNLOAD check below shows.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download and play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // A RoboMenuItem carrying android.R.id.home stands for the action bar's up arrow.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
