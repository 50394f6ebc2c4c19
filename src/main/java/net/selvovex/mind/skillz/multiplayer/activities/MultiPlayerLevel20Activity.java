/*
 * Sets up multiplayer level 20: onCreate inflates the shared layout and sets level, init stores
 * the level and its fragment linked to this activity, and the launching intent is then checked.
 */
package net.selvovex.mind.skillz.multiplayer.activities;

import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.multiplayer.levels.MultiplayerLevel20Fragment;

public class MultiPlayerLevel20Activity extends MultiPlayerLevelActivity {

    private void init() {
        // Here level is set before initViews is called, so it already holds 20 when initViews
        // runs.
        level = 20;
        initViews();
        levelFragment = new MultiplayerLevel20Fragment();
        levelFragment.setActivity(this);
        animateNextRound = false;

        createFragments();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiplayer_level_activity);
        animateNextRound = false;
        level = 20;

        init();
        checkStartIntent(getIntent());
    }

    @Override
    public void startGame() {
        showMakeRules();
    }

    @Override
    public void cleanupLevel() {
        waitingFragment = null;
    }
}
