package net.selvovex.mind.skillz.singleplayer.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.BaseLevelActivity;
import net.selvovex.mind.skillz.singleplayer.fragments.BonusLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BonusLevelFragment2;

/**
 * The bonus level offered by the picker: BonusLevelFragment's tap game, then BonusLevelFragment2
 * with the brains won. It has no level number and saves no stars.
 */
public class BonusLevelActivity extends BaseLevelActivity {

    private BonusLevelFragment2 finalFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        notYourTurnFirst = false;
        resettable = false;

        loadLevelState();
        gameFragment = new BonusLevelFragment();

        showGameFragment();

        showIntroIfNeeded();
    }

    /**
     * Called by BonusLevelFragment when its time is up: count cards were tapped, and as many
     * brains are won.
     */
    public void onBonusLevelFinished(int count) {
        Bundle bundle = new Bundle();
        bundle.putString("textup", getString(R.string.bonus_level_finished_up));
        bundle.putString("textdown", getString(R.string.bonus_level_finished_down));
        bundle.putInt("COUNTS", count);

        finalFragment = new BonusLevelFragment2();
        finalFragment.setHost(this);
        finalFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout, finalFragment);
        fragmentTransaction.commit();
        setCurrentFragment(finalFragment);
    }

    @Override
    public void resetFragment() {

    }
}
