package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;

import net.selvovex.mind.skillz.LevelsDoneActivity;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.activities.Level390Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FirstScreenFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelSuccessFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The last level played correctly round after round: its success screen's Next leads to LevelsDoneActivity. */
@RunWith(RobolectricTestRunner.class)
public class Level390Test {

    @Test
    public void everyRoundWonThenNextOpensLevelsDone() {
        Level390Activity activity = Robolectric.buildActivity(Level390Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Level390Activity.class)).setup().get();
        LevelPlayer.idle(2000);
        for (int round = 0; round < 5 && !(current(activity) instanceof LevelSuccessFragment); round++) {
            assertTrue(current(activity) instanceof FirstScreenFragment);
            LevelPlayer.idle(500);
            activity.findViewById(R.id.bg_layout).performClick();
            LevelPlayer.idle(0);
            assertTrue(current(activity) instanceof BaseLevelFragment);
            LevelPlayer player = new LevelPlayer(activity);
            player.playFirstRound();
            assertTrue("round " + (round + 1) + " won", player.roundWon());
            LevelPlayer.idle(2000);
        }
        assertTrue(current(activity) instanceof LevelSuccessFragment);
        activity.findViewById(R.id.card_view_next).performClick();
        LevelPlayer.idle(0);
        assertEquals(LevelsDoneActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static Fragment current(Level390Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.frameLayout);
    }
}
