/*
 * Builds the settings list from XML and keeps each list preference's summary showing its selected
 * entry. It listens for changes to the default shared preferences only between onResume and
 * onPause, and onResume refreshes the play-mode summary to cover any change made while it was not
 * listening.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This runs after super.onCreate has created the preference manager.
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The cast assumes the XML declares this key as a ListPreference.
        playModePreference = (ListPreference) findPreference(PodcastPreferences.PREFS_DEFAULT_PLAY_MODE);

    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (null != sharedPreferences) {
            // Pairs with registration in onResume, so the fragment is not notified while it is
            // paused.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the summary before listening starts, since changes made while paused were not
        // heard.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (null != sharedPreferences) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only ListPreference keys are handled. For an unknown key, findPreference(key) returning
        // null fails the instanceof test.
        final Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            // Shows the human-readable entry rather than the stored value.
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }
}
