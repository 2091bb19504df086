/*
 * Settings screen built from two preference XML resources, on which each list preference shows its
 * chosen entry's label as its summary. The fragment listens to the default shared preferences only
 * between onResume and onPause. For that reason the play-mode summary is refreshed on resume, to
 * catch changes made while it wasn't listening.
 */
package com.mivorio.dev476632.app481809;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
   private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey)
    {
        // Resources are added in this order, so the first resource's preferences appear before the
        // second's.
        addPreferencesFromResource(R.xml.podcast_prefs);
        addPreferencesFromResource(R.xml.one_signal_preferences);
        // Looks the play mode entry up directly on the preference screen
        this.playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(preferences != null)
            preferences.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s)
    {
        // A key with no preference on this screen gives null, which fails the instanceof test and
        // is ignored, so only list preferences get their summary updated.
        Preference preference = findPreference(s);
        if(preference instanceof ListPreference)
            preference.setSummary(((ListPreference)preference).getEntry());

    }
}
