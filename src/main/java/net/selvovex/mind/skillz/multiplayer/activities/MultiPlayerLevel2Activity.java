/*
 * Sets up multiplayer level 2: onCreate inflates the shared layout, init stores level 2 and a
 * Level2Fragment linked to this activity, and the launching intent is then checked.
 */
package net.selvovex.mind.skillz.multiplayer.activities;

import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.multiplayer.levels.Level2Fragment;

public class MultiPlayerLevel2Activity extends MultiPlayerLevelActivity {

    private void init() {
        initViews();
        level = 2;
        levelFragment = new Level2Fragment();
        levelFragment.setActivity(this);
        // animateNextRound is cleared only here in init, not separately in onCreate.
        animateNextRound = false;

        createFragments();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiplayer_level_activity);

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
