/*
 * A screen that hosts PodcastPreferencesFragment under a toolbar titled from resources. It also
 * holds the static reader of the play-mode preference for the other screens. getPlayerMode reads
 * the DEFAULT_PLAY_MODE string from the default shared preferences and turns it into a PlayerMode.
 */
package com.mivorio.dev476632.app481809;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;

/** Hosts PodcastPreferencesFragment; the screens read the chosen play mode through getPlayerMode. */
public class PodcastPreferences extends MivorioActivity {

    /** The DEFAULT_PLAY_MODE preference; STREAM until one is chosen. */
    public static PlayerMode getPlayerMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name());
        try {
            // valueOf needs the exact constant name.
            return PlayerMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            // Any stored string that names no constant, for example a lowercase stream, gives
            // STREAM.
            return PlayerMode.STREAM;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.preferences_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.preferences);
        // Only on first creation. After a recreation the fragment manager has already restored the
        // fragment, and replacing it would throw that instance away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.preferences_container, new PodcastPreferencesFragment())
                    .commit();
        }
    }
}
