/*
 * Sets up multiplayer level 30: onCreate inflates the shared layout, init stores level 30 and a
 * Level30Fragment linked to this activity, and the launching intent is then checked.
 */
package net.selvovex.mind.skillz.multiplayer.activities;

import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.multiplayer.levels.Level30Fragment;

public class MultiPlayerLevel30Activity extends MultiPlayerLevelActivity {

    private void init() {
        initViews();
        level = 30;
        levelFragment = new Level30Fragment();
        levelFragment.setActivity(this);
        animateNextRound = false;

        createFragments();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiplayer_level_activity);
        animateNextRound = false;

        init();
        checkStartIntent(getIntent());
    }

    @Override
    public void startGame() {
        showMakeRules();
    }

    @Override
    public void cleanupLevel() {
        // Only the waiting fragment reference is dropped here; levelFragment and level stay set.
        waitingFragment = null;
    }
}
