package com.melrolio.BillyGrahamFreeApp;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // This must run after super.onCreate has created the preference manager, or it throws.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen screen = this.a.a(d_3, b());
        PreferenceManager preferenceManager = this.a;
        boolean result = false;
        // A new screen is installed only when it differs from the current one. The result flag
        // records whether it changed.
        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            result = true;
        }
        if (result && screen != null) {
            this.b = true;
            // The hasMessages check keeps at most one message 1 queued.
            if (this.c && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }

        // This key must exist in the preference screen, or onResume dereferences null.
        playModePreference = (ListPreference) b().c(PodcastPreferences.PREFS_DEFAULT_PLAY_MODE);

    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (null != sharedPreferences) {
            // The listener is unregistered here and registered in onResume, so no change callbacks
            // arrive while paused.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (null != sharedPreferences) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only ListPreference keys are handled. For an unknown key, a(key) returning null fails
        // the instanceof test.
        final Preference preference = a(key);
        if (preference instanceof ListPreference) {
            preference.a(((ListPreference) preference).f());
        }
    }
}
