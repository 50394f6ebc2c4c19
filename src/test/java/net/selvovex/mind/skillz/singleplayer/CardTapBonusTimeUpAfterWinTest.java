package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;

import java.util.List;

import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.singleplayer.activities.Level366Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.CardTapBonusFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FailedFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FirstScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Level 366 (CardTapBonusFragment): the odd card tapped just before the clock runs out wins the
 * round; the time-up that the clock posts right after the tap shows no failed screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTapBonusTimeUpAfterWinTest {

    @Test
    public void timeUpPostedAfterAWinningTapFailsNothing() throws Exception {
        ActivityController<Level366Activity> screen = Robolectric.buildActivity(Level366Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Level366Activity.class)).setup();
        Level366Activity activity = screen.get();
        LevelPlayer.idle(2000);
        CardTapBonusFragment game = (CardTapBonusFragment) LevelPlayer.leaveTheRules(activity);
        // The cards zoom in; the clock starts when they are in.
        LevelPlayer.idle(3000);
        assertFalse((boolean) LevelPlayer.field(game, "busy"));

        // The player waits until the clock has almost run out (half a second left).
        int maxTime = (int) LevelPlayer.field(game, "maxTime");
        while ((int) LevelPlayer.field(game, "elapsedTicks") < maxTime - 25) {
            LevelPlayer.sleepReal(5);
        }
        // ... then taps the odd card; the clock runs out while the tap waits to be handled.
        List<RImageView> cards = LevelPlayer.views(game.getView(), RImageView.class);
        cards.removeIf(card -> !card.isShown() || !card.isClickable());
        RImageView odd = cards.stream().filter(card -> cards.stream()
                .filter(other -> other.getBackgroundImageRes() == card.getBackgroundImageRes()).count() == 1)
                .findFirst().get();
        new LevelPlayer(activity).touchWithoutWaiting(odd, 60);
        LevelPlayer.sleepReal(1500);
        LevelPlayer.idle(2000);

        assertFalse("failed screen after a won round", current(activity) instanceof FailedFragment);
        assertTrue("rules screen of round 2", current(activity) instanceof FirstScreenFragment);
        screen.pause().stop().destroy();
    }

    private static Fragment current(Level366Activity activity) {
        return LevelPlayer.shown(activity);
    }
}
