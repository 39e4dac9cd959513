package net.calsazo.abdurrahmanalossi;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    public PodcastPreferencesFragment()
    {
    }


    // Inflates and attaches the preference screen, then looks up the play mode preference.
    @Override
    public final void a()
    {
        if (a == null)
            throw new RuntimeException("This should be called after super.onCreate.");

        PreferenceScreen preferenceScreen = a.a(d_3, b());
        PreferenceManager manager = a;
        // The screen is swapped only when it differs, and the previous one's l() runs before it is
        // replaced.
        boolean result = false, oldScreen = (preferenceScreen != manager.c);
        if (oldScreen)
        {
            if (manager.c != null)
                manager.c.l();

            manager.c = preferenceScreen;
            result = true;
        }
        if (result && preferenceScreen != null)
        {
            b = true;
            // Message 1 is posted only when none is pending, so repeated calls queue it once.
            if (c && !e.hasMessages(1))
                e.obtainMessage(1).sendToTarget();
        }

        // The key must match the one getDefaultPlayMode reads. The cast throws ClassCastException
        // if that preference isn't a ListPreference.
        playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }


    /**
     * @see android.support.v7.preference.PreferenceFragmentCompat#onPause()
     */
    @Override
    public void onPause()
    {
        super.onPause();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (pref != null)
        {
            pref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }


    /**
     * @see android.support.v7.preference.PreferenceFragmentCompat#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
        playModePreference.a((CharSequence)playModePreference.f().toString());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (pref != null)
        {
            // Registered in onResume and removed in onPause, so no changes reach this fragment
            // while it is paused.
            pref.registerOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference pref = a(key);
        // a(key) can return null for a key not on this screen, and instanceof rejects that.
        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference)pref;
            pref.a(listPref.f());
        }
    }

}
