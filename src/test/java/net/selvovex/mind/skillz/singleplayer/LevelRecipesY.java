package net.selvovex.mind.skillz.singleplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.BallPickFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FreezableTranslateAnimation;
import net.selvovex.mind.skillz.singleplayer.fragments.Level30Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.NumberCardRoundFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.TargetSumFragment;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesY {

    private LevelRecipesY() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // The ball-column games of levels 141, 202, 244 and 344: each stop of the ball adds the
        // card beside it, and the sum must meet the target exactly.
        for (Class<?> type : Arrays.asList(BallPickFragment.class, TargetSumFragment.class,
                NumberCardRoundFragment.class, Level30Fragment.class)) {
            recipes.put(type, LevelRecipesY::makeTheTarget);
        }
    }

    /**
     * Watches the ball run over the column frame by frame (as LevelRecipesQ.stopTheBall does) and
     * stops it (a tap on the column) in the middle of a card that begins a shortest sum of the
     * shown cards to what is left of the shown target.
     */
    static void makeTheTarget(LevelPlayer player) {
        View window = player.activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        ViewGroup numbers = player.activity.findViewById(R.id.layout_with_numbers);
        View ball = player.activity.findViewById(R.id.image_ball);
        View bar = player.activity.findViewById(R.id.timeProgressBar);
        for (int step = 0; step < 20000 && !player.roundEnded(); step++) {
            Animation animation = ball.getAnimation();
            if (!(animation instanceof FreezableTranslateAnimation)) {
                // Between tries (the stopped ball shown for two seconds) nothing moves.
                LevelPlayer.idle(25);
                continue;
            }
            LevelPlayer.drawFrame(window, canvas);
            LevelPlayer.idle(5);
            if (!animation.hasStarted()) {
                continue;
            }
            // The card under the ball's centre, as the game reckons it when the ball is stopped.
            float progress = ((FreezableTranslateAnimation) animation).getSavedProgress();
            double row = (progress * (numbers.getHeight() + bar.getHeight() - ball.getHeight())
                    + ball.getHeight() / 2) / (numbers.getHeight() / 11);
            int card = (int) Math.min(row, 10);
            if (Math.abs(row - card - 0.5) < 0.15 && beginsAShortestSum(numbers, card,
                    number(player, R.id.view_target) - number(player, R.id.text_view_tries))) {
                player.tap(numbers);
            }
        }
    }

    /** The card's number is the first of a sum of the fewest cards (each as often as wanted) that makes left. */
    static boolean beginsAShortestSum(ViewGroup numbers, int card, int left) {
        int[] cards = new int[numbers.getChildCount()];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = Integer.parseInt(((TextView) numbers.getChildAt(i)).getText().toString());
        }
        // fewest[s]: the fewest cards that sum to s.
        int[] fewest = new int[Math.max(left, 0) + 1];
        for (int sum = 1; sum <= left; sum++) {
            fewest[sum] = Integer.MAX_VALUE;
            for (int value : cards) {
                if (value <= sum && fewest[sum - value] != Integer.MAX_VALUE) {
                    fewest[sum] = Math.min(fewest[sum], fewest[sum - value] + 1);
                }
            }
        }
        int value = cards[card];
        return left > 0 && value <= left && fewest[left] != Integer.MAX_VALUE
                && fewest[left - value] == fewest[left] - 1;
    }

    /** The number in a text such as "Target: 44". */
    static int number(LevelPlayer player, int id) {
        return Integer.parseInt(((TextView) player.activity.findViewById(id)).getText().toString().replaceAll("\\D", ""));
    }
}
