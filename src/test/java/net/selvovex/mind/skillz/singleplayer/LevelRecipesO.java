package net.selvovex.mind.skillz.singleplayer;

import android.view.View;

import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment13;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment8;
import net.selvovex.mind.skillz.singleplayer.fragments.Level101Layout;
import net.selvovex.mind.skillz.singleplayer.fragments.Level101Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level91Fragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.OrderedCardsFragment;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesO {

    private LevelRecipesO() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        recipes.put(LevelFragment2.class, LevelRecipesO::cardLikeTheSquare);
        recipes.put(CardMatchFragment8.class, LevelRecipesO::yesIfThePicturesAreTheSame);
        recipes.put(Level101Fragment.class, LevelRecipesO::longestBar);
        recipes.put(CardMatchFragment13.class, LevelRecipesO::cardOfTheFadedPicture);
        recipes.put(SwipeCardFragment.class, LevelRecipesO::cardsToTheSideOfTheirPicture);
        recipes.put(Level91Fragment4.class, LevelRecipesO::theMemorisedPicture);
        // The things from the smallest to the biggest (the first round goes up).
        recipes.put(OrderedCardsFragment.class, player -> tapInOrder(player, R.string.level104_insect,
                R.string.level104_pen, R.string.level104_shoes, R.string.level104_pants,
                R.string.level104_wash_machine, R.string.level104_car, R.string.level104_house,
                R.string.level104_airplane, R.string.level104_earth));
    }

    /**
     * For each item, the card that shows the square's picture (the placeholder pictures are told
     * apart by name: the square's "..._correct" is the card's "..._1").
     */
    private static void cardLikeTheSquare(LevelPlayer player) {
        for (int item = 0; item < 6 && !player.roundEnded(); item++) {
            RImageView square = player.activity.findViewById(R.id.squareImageView);
            String wanted = player.activity.getResources().getResourceEntryName(square.getBackgroundImageRes())
                    .replaceAll("_correct$", "_1");
            for (int id : new int[]{R.id.card1, R.id.card2, R.id.card3, R.id.card4}) {
                RImageView card = player.activity.findViewById(id);
                if (player.activity.getResources().getResourceEntryName(card.getBackgroundImageRes()).equals(wanted)) {
                    player.tap(card);
                    break;
                }
            }
            player.watch(500);
        }
    }

    /** The cards card1..card9, tagged with their things' names, tapped in the order of the names given. */
    private static void tapInOrder(LevelPlayer player, int... names) {
        int[] cards = {R.id.card1, R.id.card2, R.id.card3, R.id.card4, R.id.card5, R.id.card6, R.id.card7,
                R.id.card8, R.id.card9};
        for (int name : names) {
            String wanted = player.activity.getString(name);
            for (int id : cards) {
                android.view.View card = player.activity.findViewById(id);
                if (card != null && wanted.equals(String.valueOf(card.getTag()))) {
                    player.tap(card);
                    break;
                }
            }
            player.watch(300);
        }
        player.watch(500);
    }

    /** For each pair, Yes when the two pictures are the same, No when not. */
    private static void yesIfThePicturesAreTheSame(LevelPlayer player) {
        for (int pair = 0; pair < 20 && !player.roundEnded(); pair++) {
            boolean same = LevelRecipesJ.picture(player.activity.findViewById(R.id.imageView1))
                    == LevelRecipesJ.picture(player.activity.findViewById(R.id.imageView2));
            player.tap(player.activity.findViewById(same ? R.id.true_card_view : R.id.false_card_view));
            player.watch(1000);
        }
    }

    /** Once the bars have grown to their lengths, the longest one (the first round asks for it). */
    private static void longestBar(LevelPlayer player) {
        player.watch(500);
        android.view.ViewGroup bars = player.activity.findViewById(R.id.linearLayout1);
        android.view.View longest = null;
        for (int i = 0; i < bars.getChildCount(); i++) {
            android.view.View bar = bars.getChildAt(i);
            if (bar instanceof Level101Layout && (longest == null
                    || ((Level101Layout) bar).getChildAt(0).getHeight() > ((Level101Layout) longest).getChildAt(0).getHeight())) {
                longest = bar;
            }
        }
        player.tap(longest);
        player.watch(500);
    }

    /** The card of the picture that was shown before it faded (as the player watched it). */
    private static void cardOfTheFadedPicture(LevelPlayer player) {
        int picture = (Integer) LevelPlayer.field(player.current(), "correctImageRes");
        player.watch(1000);
        for (int id : new int[]{R.id.card1, R.id.card2, R.id.card3, R.id.card4}) {
            RImageView card = player.activity.findViewById(id);
            if (card.getBackgroundImageRes() == picture) {
                player.tap(card);
                break;
            }
        }
        player.watch(500);
    }

    /** Each card of the stack sent by its arrow to the side whose pictures show it. */
    private static void cardsToTheSideOfTheirPicture(LevelPlayer player) {
        java.util.Set<Integer> left = new java.util.HashSet<>();
        for (int id : new int[]{R.id.imageleft_1, R.id.imageleft_2, R.id.imageleft_3, R.id.imageleft_4, R.id.imageleft_5}) {
            android.widget.ImageView image = player.activity.findViewById(id);
            if (image != null && image.isShown() && image.getDrawable() != null) {
                left.add(org.robolectric.Shadows.shadowOf(image.getDrawable()).getCreatedFromResId());
            }
        }
        android.view.ViewGroup stack = player.activity.findViewById(R.id.swipeStack);
        for (int card = 0; card < 60 && !player.roundEnded() && stack.getChildCount() > 0; card++) {
            android.widget.ImageView top = stack.getChildAt(stack.getChildCount() - 1).findViewById(R.id.imageView);
            boolean toLeft = left.contains(org.robolectric.Shadows.shadowOf(top.getDrawable()).getCreatedFromResId());
            player.tap(player.activity.findViewById(toLeft ? R.id.left_arrow : R.id.right_arrow));
            player.watch(600);
        }
    }

    /** The picture memorised (as the player watched it), tapped once the pictures appear. */
    private static void theMemorisedPicture(LevelPlayer player) {
        int picture = (Integer) LevelPlayer.field(player.current(), "targetImageRes");
        for (int wait = 0; wait < 60 && !player.roundEnded(); wait++) {
            for (View view : player.touchable()) {
                if (view instanceof net.selvovex.mind.skillz.rcomponents.SquareImageView
                        && ((net.selvovex.mind.skillz.rcomponents.SquareImageView) view).getBackgroundImageRes() == picture) {
                    player.tap(view);
                    player.watch(500);
                    return;
                }
            }
            player.watch(250);
        }
    }
}
