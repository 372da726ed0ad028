/*
 * Shows the podcast settings screen by hosting PodcastPreferencesFragment under a toolbar whose Up
 * button closes the activity. getDefaultPlayMode reads the same default shared preferences that
 * the fragment's play-mode list writes, so other code can get the chosen PlayerType without
 * opening this screen. onStop reports the stop to AdManager.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    /**
     * Key shared with the fragment's list preference; its stored values must be PlayerType
     * constant names.
     */
    static final String PREFS_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    protected Toolbar toolbar;

    public static PlayerType getDefaultPlayMode(Context context) {
        // STREAM is used when the key has never been set.
        PlayerType playerType = PlayerType.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (null != preferences) {
            final String defaultValue = PlayerType.STREAM.name();
            String playerName = preferences.getString(PREFS_DEFAULT_PLAY_MODE, defaultValue);
            // valueOf throws IllegalArgumentException if the stored value is not a PlayerType
            // name.
            playerType = PlayerType.valueOf(playerName);
        }
        return playerType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace removes whatever fragment already fills the container, so a recreated activity
        // does not stack a second copy.
        getSupportFragmentManager().beginTransaction().
                replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional; without it the theme's own action bar, if any, is set up below.
        if (null != toolbar) {
            setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            // The Up arrow this shows is handled in onOptionsItemSelected by finishing.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // Closes this screen rather than navigating to a declared parent activity.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Called after super.onStop on every stop, not only when the activity is finishing.
        AdManager.onActivityStopped(this);
    }
}
