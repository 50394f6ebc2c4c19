/*
 * Abstract fragment base for level screens: setHost stores the hosting level activity, and
 * onHostAttached is an empty, overridable hook.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Fragment;

import net.selvovex.mind.skillz.singleplayer.AbstractLevelActivity;

public abstract class LevelScreenFragment extends Fragment implements LevelLifecycle {

    protected AbstractLevelActivity host;

    public void setHost(AbstractLevelActivity host) {
        this.host = host;
    }

    public void onHostAttached() {}
}
