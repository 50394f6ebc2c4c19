package net.selvovex.mind.skillz.singleplayer.activities;

import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.BaseLevelActivity;
import net.selvovex.mind.skillz.singleplayer.fragments.Level112Fragment2;

public class Level241Activity extends BaseLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        // These flags and levelNumber are set before loadLevelState() and showGameFragment(),
        // which run after them in this method.
        notYourTurnFirst = false;
        resettable = false;

        //which level this is
        levelNumber = 241;

        loadLevelState();
        // No game of its own is in the code: level 241 plays the spare version of level 112's game.
        gameFragment = new Level112Fragment2();

        showGameFragment();

        showIntroIfNeeded();
    }

    @Override
    public void resetFragment() {

    }
}
