/*
 * Sets up multiplayer level 26: onCreate inflates the shared layout, init stores level 26 and a
 * Level26Fragment linked to this activity, and the launching intent is then checked.
 */
package net.selvovex.mind.skillz.multiplayer.activities;

import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.multiplayer.levels.Level26Fragment;

public class MultiPlayerLevel26Activity extends MultiPlayerLevelActivity {

    private void init() {
        initViews();
        level = 26;
        levelFragment = new Level26Fragment();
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
