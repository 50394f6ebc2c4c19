/*
 * Sets up multiplayer level 1: onCreate inflates the shared layout, init stores level 1 and a
 * MultiplayerLevel1Fragment, and the launching intent is then checked.
 */
package net.selvovex.mind.skillz.multiplayer.activities;

import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.multiplayer.levels.MultiplayerLevel1Fragment;

public class MultiPlayerLevel1Activity extends MultiPlayerLevelActivity {


    private void init() {
        initViews();
        levelFragment = new MultiplayerLevel1Fragment();
        levelFragment.setActivity(this);
        animateNextRound = false;
        // level is assigned after the fragment is created, but still before createFragments runs;
        // animateNextRound is cleared only in init here.
        level = 1;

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
