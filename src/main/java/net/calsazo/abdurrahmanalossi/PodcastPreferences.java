/*
 * Hosts the preferences screen: onCreate places PodcastPreferencesFragment in the layout's content
 * container and turns the toolbar into an action bar with an up button. The static
 * getDefaultPlayMode reads the play mode that the fragment's "DEFAULT_PLAY_MODE" list preference
 * stores in the default shared preferences.
 */
package net.calsazo.abdurrahmanalossi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    public PodcastPreferences()
    {
    }


    /**
     * Returns STREAM when the key is unset. The stored value must be a PlayMode constant name, so
     * the list preference's entry values must match the enum names or valueOf throws.
     */
    public static PlayMode getDefaultPlayMode(Context ctx)
    {
        PlayMode resValue = PlayMode.STREAM;
        String modeName;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (pref != null)
        {
            modeName = pref.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            resValue = PlayMode.valueOf(modeName);
        }

        return resValue;
    }


    /**
     * @see android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        // replace removes any fragment already in the container, so recreating the activity leaves
        // a single preferences fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // When the layout has no toolbar, the theme's own action bar, if any, is configured below
        // instead.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up button closes the screen rather than starting a parent activity; the item is
        // still passed to super.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * @see android.support.v7.app.AppCompatActivity#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }


    /**
     * @see android.support.v7.app.AppCompatActivity#onStart()
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }


    /**
     * @see android.support.v7.app.AppCompatActivity#onStop()
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // AdManager is told after the base class has stopped the activity.
        AdManager.onActivityStopped(this);
    }
}
