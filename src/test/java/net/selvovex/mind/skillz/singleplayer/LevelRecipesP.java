package net.selvovex.mind.skillz.singleplayer;

import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.Level208Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level219Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.NumpadFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ShatterView;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesP {

    private LevelRecipesP() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Twelve clocks count down at different speeds: watched for two seconds, then the one that
        // ran down fastest is stopped.
        recipes.put(Level219Fragment.class, LevelRecipesP::stopTheFastestClock);
        // Multiplications on four cards: the one with the product the question asks for tapped,
        // question by question.
        recipes.put(Level208Fragment.class, LevelRecipesP::tapTheProductAskedFor);
        // Locks pass on a strip: the open ones counted as they pass, their number typed once the
        // strip is gone.
        recipes.put(NumpadFragment.class, LevelRecipesP::typeTheOpenLocks);
    }

    private static void stopTheFastestClock(LevelPlayer player) {
        int[] ids = {R.id.countdown1, R.id.countdown2, R.id.countdown3, R.id.countdown4, R.id.countdown5,
                R.id.countdown6, R.id.countdown7, R.id.countdown8, R.id.countdown9, R.id.countdown10,
                R.id.countdown11, R.id.countdown12};
        player.watch(500);
        int[] before = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            before[i] = seconds(player, ids[i]);
        }
        player.watch(2000);
        int fastest = 0;
        int most = Integer.MIN_VALUE;
        for (int i = 0; i < ids.length; i++) {
            int ranDown = before[i] - seconds(player, ids[i]);
            if (ranDown > most) {
                most = ranDown;
                fastest = i;
            }
        }
        player.tap(player.activity.findViewById(ids[fastest]).findViewById(R.id.stop_card_view));
        player.watch(1000);
    }

    private static void tapTheProductAskedFor(LevelPlayer player) {
        int[] cards = {R.id.card1, R.id.card2, R.id.card3, R.id.card4};
        int[] texts = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4};
        for (int step = 0; step < 12 && !player.roundEnded(); step++) {
            player.watch(600);
            boolean largest = ((TextView) player.activity.findViewById(R.id.text_textView)).getText().toString()
                    .contains("largest");
            int best = 0;
            int bestProduct = 0;
            for (int i = 0; i < cards.length; i++) {
                String[] sides = ((TextView) player.activity.findViewById(texts[i])).getText().toString().split(" x ");
                int product = Integer.parseInt(sides[0].trim()) * Integer.parseInt(sides[1].trim());
                if (i == 0 || (largest ? product > bestProduct : product < bestProduct)) {
                    best = i;
                    bestProduct = product;
                }
            }
            player.tap(player.activity.findViewById(cards[best]));
        }
        player.watch(1000);
    }

    private static void typeTheOpenLocks(LevelPlayer player) {
        ViewGroup strip = player.activity.findViewById(R.id.buttons_layout);
        player.watch(500);
        int open = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (((ShatterView) strip.getChildAt(i)).getBackgroundResource() == R.drawable.ic_locked_opened) {
                open++;
            }
        }
        for (int step = 0; step < 40 && (Boolean) LevelPlayer.field(player.current(), "animating"); step++) {
            player.watch(500);
        }
        LevelRecipesJ.typeOnTheKeypad(player, String.valueOf(open));
    }

    /** The time a clock shows ("mm:ss"), in seconds. */
    private static int seconds(LevelPlayer player, int id) {
        String[] time = ((TextView) player.activity.findViewById(id).findViewById(R.id.textView)).getText()
                .toString().split(":");
        return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    }
}
