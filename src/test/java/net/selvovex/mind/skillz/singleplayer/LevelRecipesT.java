package net.selvovex.mind.skillz.singleplayer;

import static net.selvovex.mind.skillz.singleplayer.LevelPlayer.field;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.fragments.ArrowBalloonFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BoxMemoryFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ColorRuleFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level143Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level5Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level92Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelFourFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level64Fragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.LineRaceTextView;
import net.selvovex.mind.skillz.singleplayer.fragments.RoundCardFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ShatterView;
import net.selvovex.mind.skillz.rcomponents.RImageView;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesT {

    private LevelRecipesT() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Level 191: True when the sentence about the picture is right ("It is not an orange circle."),
        // False when it is wrong.
        recipes.put(LevelFourFragment.class, player -> {
            TextView question = player.activity.findViewById(R.id.text_textView);
            ImageView picture = player.activity.findViewById(R.id.imageView);
            for (int step = 0; step < 40 && !player.roundEnded(); step++) {
                // The picture's name tells its shape and colour ("level40_circle_red").
                String[] shown = player.activity.getResources().getResourceEntryName(LevelRecipesJ.picture(picture)).split("_");
                String said = question.getText().toString().toLowerCase();
                boolean named = said.matches(".*\\b" + shown[2] + " " + shown[1] + "\\b.*");
                boolean right = said.startsWith("it is not") || said.startsWith("it is neither") ? !named : named;
                player.tap(player.activity.findViewById(right ? R.id.true_card_view : R.id.false_card_view));
                player.watch(1000);
            }
        });
        // Level 222: the shown letters or numbers equal to the one the rules named, counted and set with
        // - and + ("Count how many times the letter %s appears ...").
        recipes.put(Level92Fragment3.class, player -> {
            String sign = ((String) field(player.current(), "ruleText")).replaceAll(".*(?:letter|number) (\\S+) appears.*", "$1");
            int count = 0;
            for (TextView shown : LevelRecipesJ.views(player, TextView.class)) {
                if (shown.getText().toString().equals(sign) && shown.getId() != R.id.counts_text_view) {
                    count++;
                }
            }
            TextView counter = player.activity.findViewById(R.id.counts_text_view);
            for (int step = 0; step < 40 && Integer.parseInt(counter.getText().toString()) != count; step++) {
                player.tap(player.activity.findViewById(Integer.parseInt(counter.getText().toString()) < count
                        ? R.id.plus_button : R.id.minus_button));
            }
            player.tap(player.activity.findViewById(R.id.ok_card_view));
            player.watch(1000);
        });
        // Level 170: the box with the donut (LevelRecipesJ), then the 2 s before the next round.
        LevelPlayer.Recipe donut = recipes.get(BoxMemoryFragment.class);
        recipes.put(BoxMemoryFragment.class, player -> {
            donut.play(player);
            player.watch(2500);
        });
        // Level 372: of the six cards, the one whose colour the rule names (or, told not to, another).
        recipes.put(ColorRuleFragment2.class, player -> tapNamedColour(player, "buttonNames", R.id.card_left,
                R.id.card_right, R.id.card_topLeft, R.id.card_topRight, R.id.card_bottomLeft, R.id.card_bottomRight));
        // Level 200: the same with four cards.
        recipes.put(Level5Fragment2.class, player -> tapNamedColour(player, "buttonLabels", R.id.card_left,
                R.id.card_center, R.id.card_center_2, R.id.card_right));
        // Level 377: the arrow fired so that it stops (1250 ms later) with the balloon of the named
        // colour under it: the column rises at a steady speed.
        recipes.put(ArrowBalloonFragment.class, player -> {
            Object game = player.current();
            ViewGroup column = player.current().getView().findViewById(R.id.buttons_layout);
            float speed = (AppPreferences.getScreenHeight() + (int) field(game, "totalHeight")) / (float) (int) field(game, "fallDuration");
            for (int step = 0; step < 1000 && !player.roundEnded(); step++) {
                for (int i = 0; i < column.getChildCount(); i++) {
                    View balloon = column.getChildAt(i);
                    if (((ShatterView) balloon).getBackgroundResource() == (int) field(game, "targetDrawable")) {
                        int[] place = new int[2];
                        balloon.getLocationInWindow(place);
                        if (place[1] + balloon.getHeight() / 2f - (int) field(game, "arrowCenterY") <= speed * 1250) {
                            player.tap(player.current().getView());
                            player.watch(5000);
                            return;
                        }
                    }
                }
                player.watch(25);
            }
        });
        // Level 336: the card that matches the picture in the middle.
        recipes.put(RoundCardFragment.class, player -> LevelRecipesM.tapWhile(player, view -> view instanceof RImageView
                && ((RImageView) view).getBackgroundImageRes() == LevelRecipesM.intField(player, "correctImageRes")));
        // Level 348: the button of the colour of the shortest line, a new set of lines after each.
        recipes.put(Level143Fragment2.class, player -> {
            int[] buttons = {R.id.black_button, R.id.green_button, R.id.red_button, R.id.blue_button};
            for (int i = 0; i < 10 && !player.roundEnded(); i++) {
                player.watch(500);
                LineRaceTextView lines = (LineRaceTextView) field(player.current(), "gameView");
                boolean[] shortest = {lines.isBlackShortest(), lines.isGreenShortest(), lines.isRedShortest(),
                        lines.isBlueShortest()};
                for (int k = 0; k < buttons.length; k++) {
                    if (shortest[k]) {
                        player.tap(player.activity.findViewById(buttons[k]));
                        break;
                    }
                }
            }
            player.watch(500);
        });
        // Level 333: the card that matches the big picture, item after item.
        recipes.put(Level64Fragment4.class, player -> LevelRecipesM.tapWhile(player, view -> view instanceof RImageView
                && ((RImageView) view).getBackgroundImageRes() == LevelRecipesM.intField(player, "correctResource")));
    }

    private static void tapNamedColour(LevelPlayer player, String namesField, int... cards) {
        Object game = player.current();
        View screen = player.current().getView();
        SparseArray<?> names = (SparseArray<?>) field(game, namesField);
        SparseArray<?> colours = (SparseArray<?>) field(game, "buttonColors");
        for (int step = 0; step < 20 && !player.roundEnded(); step++) {
            String rule = ((TextView) screen.findViewById(R.id.text_textView)).getText().toString();
            int named = 0;
            for (int i = 0; i < names.size(); i++) {
                if (rule.contains(names.valueAt(i).toString())) {
                    named = (Integer) colours.get(names.keyAt(i));
                }
            }
            boolean not = rule.startsWith("Do not");
            for (int id : cards) {
                CardView card = screen.findViewById(id);
                if ((card.getCardBackgroundColor().getDefaultColor() == named) != not) {
                    player.tap(card);
                    break;
                }
            }
            player.watch(1500);
        }
    }
}
