/*
 * Shows the preference screen from XML and keeps each list preference's summary equal to its
 * selected entry. onResume sets the play mode summary and starts listening for preference changes,
 * onPause stops listening, and each change to a ListPreference on this screen refreshes that
 * preference's summary.
 */
package net.calsazo.abdurrahmanalossi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    public PodcastPreferencesFragment()
    {
    }


    // Inflates and attaches the preference screen, then looks up the play mode preference.
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The key must match the one PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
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
            // Paired with the registration in onResume, so changes are handled only while the
            // fragment is in the foreground.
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
        // getEntry() gives the label of the stored value, so the preference needs a value that
        // matches one of its entries here.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (pref != null)
        {
            pref.registerOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference pref = findPreference(key);
        // findPreference(key) can return null for a key not on this screen, and instanceof rejects that.
        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference)pref;
            // A value with no matching entry makes getEntry() null, which setSummary accepts.
            pref.setSummary(listPref.getEntry());
        }
    }

}
