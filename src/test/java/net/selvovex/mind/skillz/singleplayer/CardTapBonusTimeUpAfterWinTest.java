package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.singleplayer.activities.Level366Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.CardTapBonusFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FailedFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FirstScreenFragment;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;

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
        LevelPlayer.idle(500);
        activity.findViewById(R.id.bg_layout).performClick();
        LevelPlayer.idle(0);
        CardTapBonusFragment game = (CardTapBonusFragment) current(activity);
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
        touch(activity, odd);
        LevelPlayer.sleepReal(1500);
        LevelPlayer.idle(2000);

        assertFalse("failed screen after a won round", current(activity) instanceof FailedFragment);
        assertTrue("rules screen of round 2", current(activity) instanceof FirstScreenFragment);
        screen.pause().stop().destroy();
    }

    /** A finger down and up on the middle of the view, through the window; the click it posts is not yet run. */
    private static void touch(Level366Activity activity, View view) throws Exception {
        Field last = ClickThrottle.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        int[] place = new int[2];
        view.getLocationInWindow(place);
        float x = place[0] + view.getWidth() / 2f;
        float y = place[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Fragment current(Level366Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.frameLayout);
    }
}
