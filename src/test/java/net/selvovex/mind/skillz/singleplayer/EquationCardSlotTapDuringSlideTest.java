package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.selvovex.mind.skillz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Level 138 (EquationCardFragment, Level73TextView): a card sent to the wrong slot, its slot
 * tapped while the card still slides there, can be tapped back once it has arrived; the sum
 * "a + b = sum" then laid down wins round 1.
 */
@RunWith(RobolectricTestRunner.class)
public class EquationCardSlotTapDuringSlideTest {

    @Test
    public void cardTappedBackAfterATapDuringItsSlideWinsTheRound() {
        ActivityController<? extends Activity> screen = LevelsTest.start(138);
        Activity activity = screen.get();
        LevelPlayer.leaveTheRules(activity);
        LevelPlayer player = new LevelPlayer(activity);
        LevelPlayer.idle(1000);

        // The sum goes first, to the first slot, and that slot is tapped right after it: the tap
        // comes while the card still slides ...
        List<View> cards = LevelRecipesD.theSumInOrder(activity);
        View firstSlot = ((ViewGroup) activity.findViewById(R.id.bottom_layout)).getChildAt(0);
        player.touchWithoutWaiting(cards.get(4), 30);
        player.touchWithoutWaiting(firstSlot, 30);
        LevelPlayer.idle(500);
        // ... and again once the card is there, which sends it back.
        player.tap(firstSlot);
        LevelPlayer.idle(500);

        LevelRecipesD.layDownTheSum(player);
        LevelPlayer.idle(2000);
        assertTrue("round 1 won", player.roundWon());
        screen.pause().stop().destroy();
    }
}
