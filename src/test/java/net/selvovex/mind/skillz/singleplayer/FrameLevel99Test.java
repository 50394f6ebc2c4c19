/*
 * Plays level 99 from its activity through three rounds. Each round, it reads the target counts
 * from the rules text, taps into the game, and clicks circles until the first ones carry the
 * needed colours. At the end, it checks for the success screen and five saved stars. Round 2 also
 * goes through the pause dialog that back opens, and the game must still be shown after resume.
 * The current fragment is always read from the frame layout. The idle helper advances looper time
 * and then runs whatever is due.
 */
package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.rcomponents.RedBlueCircleImageView;
import net.selvovex.mind.skillz.singleplayer.activities.Level99Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.FirstScreenFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level99Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelSuccessFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Level 99 as the picker starts it: rules, three rounds played by tapping the circles, a pause and
 * resume on back, and the success screen with the stars saved.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameLevel99Test {

    /**
     * Set at the start of the test and used by the helpers text, tapRules and current.
     */
    private Level99Activity activity;

    @Test
    public void roundsPlayedByTapsEndOnTheSuccessScreenWithStarsSaved() {
        activity = Robolectric.buildActivity(Level99Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Level99Activity.class)).setup().get();
        idle(0);
        // Stars are cleared after setup, so the final check sees only what this run saves.
        StarsData.resetStars();

        for (int round = 1; round <= 3; round++) {
            assertTrue(current() instanceof FirstScreenFragment);
            // The counts are read while the rules screen is still shown, before tapRules replaces
            // it with the game.
            int[] redBlueBrown = targets(round, text(R.id.textViewMiddle));
            tapRules();
            assertTrue(current() instanceof Level99Fragment);
            if (round == 2) {
                activity.onBackPressed();
                Dialog pause = ShadowDialog.getLatestDialog();
                assertTrue(pause.isShowing());
                pause.findViewById(R.id.card_view_resume).performClick();
                idle(0);
                assertTrue(current() instanceof Level99Fragment);
            }
            colourCircles(redBlueBrown);
        }

        assertTrue(current() instanceof LevelSuccessFragment);
        assertEquals(5, StarsData.getLevelStars(99));
    }

    /** The rule texts name the counts: round 1 blue, brown; round 2 brown, blue, red; round 3 red, blue, brown. */
    private static int[] targets(int round, String rule) {
        List<Integer> n = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(rule);
        while (m.find()) {
            n.add(Integer.parseInt(m.group()));
        }
        if (round == 1) {
            // Round 1 asks for no red, so rule numbers 3 and 5 give {0, 3, 5}: three blue and five
            // brown.
            return new int[]{0, n.get(0), n.get(1)};
        }
        if (round == 2) {
            // Round 2 names the colours in reverse, so numbers 4, 2, 6 give red 6, blue 2, brown
            // 4.
            return new int[]{n.get(2), n.get(1), n.get(0)};
        }
        return new int[]{n.get(0), n.get(1), n.get(2)};
    }

    /**
     * Colours circles in view order: the first red-count circles get colour 0, the next blue-count
     * circles colour 1, then brown colour 2. For example, {0, 3, 5} makes circles 0 to 2 blue and
     * 3 to 7 brown.
     */
    private void colourCircles(int[] redBlueBrown) {
        List<RedBlueCircleImageView> circles = new ArrayList<>();
        collect(current().getView(), circles);
        assertEquals(40, circles.size());
        Fragment game = current();
        int i = 0;
        for (int colour = 0; colour < 3; colour++) {
            for (int k = 0; k < redBlueBrown[colour]; k++, i++) {
                RedBlueCircleImageView circle = circles.get(i);
                // Comparing current() with game stops the clicks as soon as another fragment
                // replaces the game, for example when the needed colours end the round.
                while (circle.getColor() != colour && current() == game) {
                    circle.performClick();
                    idle(0);
                }
            }
        }
        idle(0);
    }

    /**
     * Depth-first, so circles are listed in layout order, which decides which circle receives
     * which colour.
     */
    private static void collect(View view, List<RedBlueCircleImageView> out) {
        if (view instanceof RedBlueCircleImageView) {
            out.add((RedBlueCircleImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void tapRules() {
        // The rules screen takes taps 450 ms after it appears.
        idle(500);
        activity.findViewById(R.id.bg_layout).performClick();
        idle(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Fragment current() {
        return activity.getFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /**
     * idleFor advances the clock and runs what came due. idle then runs anything posted for the
     * current time, so idle(0) just flushes the looper.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
