package net.selvovex.mind.skillz.singleplayer.activities;

import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.BaseLevelActivity;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSwipeFragment4;

public class Level245Activity extends BaseLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        // These flags and levelNumber are set before loadLevelState() and showGameFragment(),
        // which run after them in this method.
        notYourTurnFirst = false;
        resettable = false;

        //which level this is
        levelNumber = 245;

        loadLevelState();
        // No game of its own is in the code: level 245 plays level 163's game.
        gameFragment = new CardSwipeFragment4();

        showGameFragment();

        showIntroIfNeeded();
    }

    @Override
    public void resetFragment() {

    }
}
