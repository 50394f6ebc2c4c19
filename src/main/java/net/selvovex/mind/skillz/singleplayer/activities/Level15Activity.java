package net.selvovex.mind.skillz.singleplayer.activities;

import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.BaseLevelActivity;
import net.selvovex.mind.skillz.singleplayer.fragments.Level16Fragment;

public class Level15Activity extends BaseLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        // These flags and levelNumber are set before loadLevelState() and showGameFragment(),
        // which run after them in this method.
        notYourTurnFirst = false;
        resettable = false;

        //which level this is
        levelNumber = 15;

        loadLevelState();
        // Level 15's own fragment (BasicLevelFragment) is an empty shell with no game: the level
        // plays level 16's colour game.
        gameFragment = new Level16Fragment();

        showGameFragment();

        showIntroIfNeeded();
    }

    @Override
    public void resetFragment() {

    }
}
