/*
 * Sets up single-player level 281: base onCreate, layout and flags first, then saved state is
 * loaded before a Level281Fragment is created, shown, and followed by the intro check.
 */
package net.selvovex.mind.skillz.singleplayer.activities;

import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.BaseLevelActivity;
import net.selvovex.mind.skillz.singleplayer.fragments.Level281Fragment;

public class Level281Activity extends BaseLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        notYourTurnFirst = false;
        resettable = false;

        //which level this is
        levelNumber = 281;

        loadLevelState();
        gameFragment = new Level281Fragment();

        showGameFragment();

        showIntroIfNeeded();
    }

    /**
     * Does nothing; onCreate marks this level as not resettable.
     */
    @Override
    public void resetFragment() {

    }
}
