package net.selvovex.mind.skillz.singleplayer.activities;

import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.BaseLevelActivity;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardsFragment;

public class Level252Activity extends BaseLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        // These flags and levelNumber are set before loadLevelState() and showGameFragment(),
        // which run after them in this method.
        notYourTurnFirst = false;
        resettable = false;

        //which level this is
        levelNumber = 252;

        loadLevelState();
        // No game of its own is in the code: level 252 plays the spare version of level 163's game.
        gameFragment = new SwipeCardsFragment();

        showGameFragment();

        showIntroIfNeeded();
    }

    @Override
    public void resetFragment() {

    }
}
