package net.selvovex.mind.skillz.singleplayer.activities;

import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.BaseLevelActivity;
import net.selvovex.mind.skillz.singleplayer.fragments.Level382Fragment;

public class Level382Activity extends BaseLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        // These flags and levelNumber are set before loadLevelState() and showGameFragment(),
        // which run after them in this method.
        notYourTurnFirst = false;
        resettable = false;

        //which level this is
        levelNumber = 382;

        loadLevelState();
        // GAP: no fragment sets level 382 (level-map.tsv); its developer joins its game here.
        gameFragment = new Level382Fragment();

        showGameFragment();

        showIntroIfNeeded();
    }

    @Override
    public void resetFragment() {

    }
}
