package net.selvovex.mind.skillz.singleplayer;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.Level31Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ArithmeticLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FreezableTranslateAnimation;
import net.selvovex.mind.skillz.singleplayer.fragments.Level30Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level33Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level9Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.RandomLinesTextView;
import net.selvovex.mind.skillz.singleplayer.fragments.TimingGameFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ToneRecallFragment;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesQ {

    private LevelRecipesQ() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Listens to the tones until the question shows, then taps the button of the highest or lowest one.
        recipes.put(ToneRecallFragment.class, player -> {
            Object game = player.current();
            for (int step = 0; step < 200 && (Boolean) LevelPlayer.field(game, "awaitingAnswer")
                    && !player.roundEnded(); step++) {
                player.watch(100);
            }
            if (!player.roundEnded()) {
                player.tap(((Fragment) game).getView()
                        .findViewById((Integer) LevelPlayer.field(game, "correctButtonId")));
                player.watch(500);
            }
        });
        // The picture tapped exactly as often as the rules said; the round is judged when its
        // time (a timer thread) has run out.
        recipes.put(Level33Fragment.class, player -> {
            int count = (Integer) LevelPlayer.field(player.current(), "expectedCount");
            for (int i = 0; i < count; i++) {
                player.tap(player.activity.findViewById(R.id.imageSwitcher1));
                LevelPlayer.idle(100);
            }
            waitReal(player, 45000);
        });
        recipes.put(TimingGameFragment.class, player -> stopTheBall(player, "layoutWithNumbers", false));
        recipes.put(Level30Fragment2.class, player -> stopTheBall(player, "cardsLayout", true));
        // The picture equations of the first round, solved from the screen: three stars make the
        // top sum, two donuts and a star the middle one, a strawberry and a donut the bottom one;
        // the strawberry's value is set with "+" and sent with OK.
        recipes.put(ArithmeticLevelFragment.class, player -> {
            player.watch(300);
            int star = number(player, R.id.result_text_up) / 3;
            int donut = (number(player, R.id.result_text_middle) - star) / 2;
            int strawberry = number(player, R.id.result_text_down) - donut;
            for (int i = 0; i < strawberry; i++) {
                player.tap(player.activity.findViewById(R.id.plus_button));
            }
            player.tap(player.activity.findViewById(R.id.ok_card_view));
            player.watch(500);
        });
        // The pictures shown one after another (a timer thread), then the asked picture's count
        // (as the player counted it) typed on the keypad.
        recipes.put(Level9Fragment.class, player -> {
            Fragment game = player.current();
            for (int i = 0; i < 600 && player.current() == game; i++) {
                waitReal(player, 50);
            }
            player.watch(500);
            LevelRecipesJ.typeOnTheKeypad(player, String.valueOf(LevelPlayer.field(game, "correctCount")));
        });
        // The button of the longest line's colour, three times (new lines after each).
        recipes.put(Level31Fragment.class, player -> {
            RandomLinesTextView lines = (RandomLinesTextView) LevelPlayer.field(player.current(), "buttonsView");
            for (int step = 0; step < 3 && !player.roundEnded(); step++) {
                player.watch(300);
                player.tap(player.activity.findViewById(lines.isBlackWinner() ? R.id.black_button
                        : lines.isGreenWinner() ? R.id.green_button : R.id.red_button));
            }
            player.watch(500);
        });
    }

    /**
     * The ball that runs up and down the column of 5..10..5 points, stopped (a tap on the column)
     * on the row of the wanted points: the middle row (10) each try for level 8, for level 30 rows
     * that make the sum exactly the goal.
     */
    static void stopTheBall(LevelPlayer player, String column, boolean overProgressBar) {
        Fragment game = player.current();
        View window = player.activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        View tapped = player.activity.findViewById(R.id.layout_with_numbers);
        for (int step = 0; step < 20000 && !player.roundEnded(); step++) {
            LevelPlayer.drawFrame(window, canvas);
            LevelPlayer.idle(5);
            FreezableTranslateAnimation ball = (FreezableTranslateAnimation) LevelPlayer.field(game, "ballAnimation");
            if (ball == null || !(Boolean) LevelPlayer.field(game, "canTap") || !ball.hasStarted()) {
                continue;
            }
            View numbers = (View) LevelPlayer.field(game, column);
            int ballHeight = (Integer) LevelPlayer.field(game, "ballHeight");
            int rowHeight = (Integer) LevelPlayer.field(game, "layoutHeight") / 11;
            int travel = numbers.getHeight() - ballHeight
                    + (overProgressBar ? ((View) LevelPlayer.field(game, "progressBar")).getHeight() : 0);
            double row = (ball.getSavedProgress() * travel + ballHeight / 2 - numbers.getY()) / rowHeight;
            int wanted = 5;
            if (overProgressBar) {
                int left = (Integer) LevelPlayer.field(game, "target") - (Integer) LevelPlayer.field(game, "score");
                wanted = (left <= 10 ? left : left >= 15 ? 10 : left - 5) - 5;
            }
            if (Math.abs(row - wanted - 0.5) < 0.15) {
                player.tap(tapped);
            }
        }
    }

    static int number(LevelPlayer player, int id) {
        return Integer.parseInt(((TextView) player.activity.findViewById(id)).getText().toString());
    }

    /** Lets the wall clock pass (for the games' timer threads) until the round ends. */
    static void waitReal(LevelPlayer player, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !player.roundEnded(); ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            LevelPlayer.idle(20);
        }
    }
}
