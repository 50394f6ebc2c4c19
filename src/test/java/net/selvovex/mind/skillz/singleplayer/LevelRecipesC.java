package net.selvovex.mind.skillz.singleplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.Bulb;
import net.selvovex.mind.skillz.rcomponents.CardImageView;
import net.selvovex.mind.skillz.rcomponents.RedBlueCircleImageView;
import net.selvovex.mind.skillz.singleplayer.fragments.ArithmeticTapFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment9;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMemoryFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMemoryFragment5;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMemoryFragment6;
import net.selvovex.mind.skillz.singleplayer.fragments.Level129CardImageView;
import net.selvovex.mind.skillz.singleplayer.fragments.Level129Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level132Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level13Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level33Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level33Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level3Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level97Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level97Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level99Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.MemorizePicturesFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryCardFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryCardFragment5;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryCardsFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryCardsFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.MemorySlideFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.PictureSequenceFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.TapPictureFragment;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesC {

    private LevelRecipesC() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Cards light up one by one (on a timer thread), a prompt asks for them in that order.
        recipes.put(MemoryCardFragment5.class, player -> tapFlashedInOrder(player, R.drawable.level10_card2));
        recipes.put(MemoryCardFragment2.class, player -> tapFlashedInOrder(player, R.drawable.level38_red_simple));
        recipes.put(CardMemoryFragment3.class, player -> tapFlashedInOrder(player, R.drawable.level168_card2));
        recipes.put(MemoryCardsFragment2.class, player -> tapFlashedInOrder(player, R.drawable.level168_card2));
        recipes.put(CardMemoryFragment5.class, player -> tapFlashedInOrder(player, R.drawable.level168_card2));
        recipes.put(CardMemoryFragment6.class, player -> tapFlashedInOrder(player, R.drawable.level168_card2));
        recipes.put(MemoryCardsFragment.class, player -> tapFlashedInOrder(player, R.drawable.level168_card2));
        // Cards shown face up, then turned over: all pairs (or triples) are to be found.
        recipes.put(Level3Fragment.class, player -> matchCards(player, CardImageView.class, 2,
                card -> card.getFace() == CardImageView.CardFace.BACK, CardImageView::getImageResource));
        recipes.put(CardMatchFragment9.class, recipes.get(Level3Fragment.class));
        recipes.put(Level97Fragment.class, player -> matchCards(player, CardImageView.class, 3,
                card -> card.getFace() == CardImageView.CardFace.BACK, CardImageView::getImageResource));
        recipes.put(Level97Fragment2.class, recipes.get(Level97Fragment.class));
        recipes.put(Level129Fragment.class, player -> matchCards(player, Level129CardImageView.class, 2,
                card -> card.getFace() == Level129CardImageView.CardFace.BACK, Level129CardImageView::getImageResource));
        // Bulbs that switch others with them: all are to be lit.
        recipes.put(Level13Fragment.class, LevelRecipesC::lightAllBulbs);
        // A picture to tap as often as the rules said; the round is judged when its time (a timer
        // thread) has run out, so after the taps the player waits.
        recipes.put(Level33Fragment.class, player -> {
            for (int i = 0; i < 20; i++) {
                player.tap(player.activity.findViewById(R.id.imageSwitcher1));
                LevelPlayer.idle(100);
            }
            for (int i = 0; i < 450 && !player.roundEnded(); i++) {
                LevelPlayer.waitReal(100);
            }
        });
        recipes.put(Level33Fragment2.class, recipes.get(Level33Fragment.class));
        recipes.put(TapPictureFragment.class, recipes.get(Level33Fragment.class));
        recipes.put(ArithmeticTapFragment.class, recipes.get(Level33Fragment.class));
        // A picture to memorise, then pictures one after another (timer thread): the memorised
        // one is tapped when it comes.
        recipes.put(MemorizePicturesFragment.class, player -> {
            ImageSwitcher pictures = player.activity.findViewById(R.id.imageSwitcher1);
            TextView prompt = player.activity.findViewById(R.id.view_down);
            String tapNow = player.activity.getString(R.string.level11_press_picture_memorized);
            Object memorised = picture(pictures);
            for (int i = 0; i < 300 && !(prompt.getText().toString().equals(tapNow) && picture(pictures) == memorised); i++) {
                LevelPlayer.waitReal(50);
            }
            LevelPlayer.waitReal(300);
            player.tap(pictures);
            LevelPlayer.idle(500);
        });
        // Pictures shown (timer thread), then a question how often one of them came.
        recipes.put(MemorySlideFragment.class, LevelRecipesC::answerCount);
        recipes.put(PictureSequenceFragment.class, LevelRecipesC::answerCount);
        // Swiped cards: red and indigo ones to the left, yellow and light green ones to the right.
        recipes.put(Level132Fragment.class, player -> {
            RecyclerView list = player.activity.findViewById(R.id.recyclerView);
            int left = player.activity.getColor(R.color.red_bg);
            int indigo = player.activity.getColor(R.color.indigo_bg);
            for (int i = 0; i < 100 && !player.roundEnded() && list.getChildCount() > 0; i++) {
                View card = list.getChildAt(0);
                int colour = ((CardView) card.findViewById(R.id.background_layout)).getCardBackgroundColor().getDefaultColor();
                player.swipe(card, (colour == left || colour == indigo ? -0.8f : 0.8f) * card.getWidth(), 0);
                LevelPlayer.idle(500);
            }
        });
        // Circles cycle red, blue, brown; the round ends when the counts are those of the rules:
        // all brown first, then blue one by one passes the first round's count (no red).
        recipes.put(Level99Fragment.class, player -> {
            List<RedBlueCircleImageView> circles = LevelPlayer.views(player.current().getView(), RedBlueCircleImageView.class);
            for (int colour : new int[]{2, 1}) {
                for (RedBlueCircleImageView circle : circles) {
                    while (circle.getColor() != colour && !player.roundEnded()) {
                        player.tap(circle);
                    }
                }
            }
        });
    }

    /**
     * Finds each bulb's switching by tapping it twice (on and back), then taps the set of bulbs
     * whose switchings together light the bulbs still off.
     */
    private static void lightAllBulbs(LevelPlayer player) {
        List<Bulb> bulbs = LevelPlayer.views(player.current().getView(), Bulb.class);
        int[] switches = new int[bulbs.size()];
        for (int i = 0; i < bulbs.size() && !player.roundEnded(); i++) {
            int before = lit(bulbs);
            player.tap(bulbs.get(i));
            switches[i] = before ^ lit(bulbs);
            player.tap(bulbs.get(i));
        }
        int off = lit(bulbs) ^ ((1 << bulbs.size()) - 1);
        int set = 0;
        while (set < 1 << bulbs.size() && switched(set, switches) != off) {
            set++;
        }
        for (int i = 0; i < bulbs.size() && !player.roundEnded(); i++) {
            if ((set >> i & 1) == 1) {
                player.tap(bulbs.get(i));
            }
        }
        LevelPlayer.idle(1500);
    }

    private static int switched(int set, int[] switches) {
        int change = 0;
        for (int i = 0; i < switches.length; i++) {
            change ^= (set >> i & 1) * switches[i];
        }
        return change;
    }

    private static int lit(List<Bulb> bulbs) {
        int lit = 0;
        for (int i = 0; i < bulbs.size(); i++) {
            lit |= bulbs.get(i).isOn() ? 1 << i : 0;
        }
        return lit;
    }

    /**
     * Counts the pictures as they come (a new image in a view is a new picture), waits (in real
     * time: the slides run on a timer thread) for the question and types on its numpad the count
     * of the picture asked about (the one whose pixels are those shown), then OK.
     */
    private static void answerCount(LevelPlayer player) {
        Fragment game = player.current();
        List<ImageView> views = LevelPlayer.views(game.getView(), ImageView.class);
        Map<ImageView, Drawable> shown = new HashMap<>();
        List<Bitmap> pictures = new ArrayList<>();
        for (int i = 0; i < 800 && player.current() == game; i++) {
            for (ImageView view : views) {
                Drawable image = view.getDrawable();
                if (image instanceof BitmapDrawable && image != shown.get(view)) {
                    pictures.add(((BitmapDrawable) image).getBitmap());
                }
                shown.put(view, image);
            }
            LevelPlayer.waitReal(50);
        }
        ImageView asked = player.activity.findViewById(R.id.imageView2);
        for (int i = 0; i < 40 && !(asked.getDrawable() instanceof BitmapDrawable); i++) {
            LevelPlayer.waitReal(50);
        }
        Bitmap picture = ((BitmapDrawable) asked.getDrawable()).getBitmap();
        for (char digit : String.valueOf(pictures.stream().filter(picture::sameAs).count()).toCharArray()) {
            player.tap(key(player, String.valueOf(digit)));
        }
        player.tap(key(player, "OK"));
        LevelPlayer.idle(1000);
    }

    /** The key of the screen that shows the text, or holds a text view showing it. */
    private static View key(LevelPlayer player, String text) {
        for (View view : player.touchable()) {
            for (TextView label : LevelPlayer.views(view, TextView.class)) {
                if (label.getText().toString().equalsIgnoreCase(text)) {
                    return view;
                }
            }
        }
        throw new AssertionError("no key " + text);
    }

    /**
     * Watches the cards light up in the flash colour, taps the prompt away and taps the cards in
     * the order they lit up (a card more, should the round go on).
     */
    private static void tapFlashedInOrder(LevelPlayer player, int flash) {
        Fragment game = player.current();
        List<View> cards = LevelPlayer.views(game.getView(), View.class);
        cards.removeIf(card -> card.getId() == View.NO_ID
                || !card.getResources().getResourceEntryName(card.getId()).matches("card\\d+"));
        List<View> order = new ArrayList<>();
        for (int i = 0; i < 300 && player.current() == game; i++) {
            for (View card : cards) {
                if (!order.contains(card) && card.getBackground() != null
                        && shadowOf(card.getBackground()).getCreatedFromResId() == flash) {
                    order.add(card);
                }
            }
            LevelPlayer.waitReal(100);
        }
        LevelPlayer.idle(500);
        player.tap(player.activity.findViewById(R.id.bg_layout));
        // The cards come back in one after another; the timed taps start after the last.
        for (int i = 0; i < 300 && cards.stream().anyMatch(card -> card.getAnimation() != null
                && !card.getAnimation().hasEnded()); i++) {
            LevelPlayer.idle(100);
        }
        for (View card : order) {
            player.tap(card);
            LevelPlayer.idle(300);
        }
        for (int i = 0; i < 100 && !player.roundEnded(); i++) {
            player.tap(cards.get(0));
            LevelPlayer.waitReal(100);
        }
    }

    /**
     * Remembers the faces of the cards seen face up and taps the face-down cards of one face
     * together; while no such group is known, face-down cards not seen yet.
     */
    private static <T extends View> void matchCards(LevelPlayer player, Class<T> type, int group,
            Predicate<T> faceDown, ToIntFunction<T> face) {
        List<T> cards = LevelPlayer.views(player.current().getView(), type);
        Map<T, Integer> seen = new HashMap<>();
        for (int step = 0; step < 400 && !player.roundEnded(); step++) {
            Map<Integer, List<T>> known = new HashMap<>();
            List<T> pick = new ArrayList<>();
            for (T card : cards) {
                if (!faceDown.test(card)) {
                    seen.put(card, face.applyAsInt(card));
                } else if (card.isEnabled() && seen.containsKey(card)) {
                    known.computeIfAbsent(seen.get(card), f -> new ArrayList<>()).add(card);
                } else if (card.isEnabled()) {
                    pick.add(card);
                }
            }
            for (List<T> same : known.values()) {
                if (same.size() >= group) {
                    pick = same;
                }
            }
            for (T card : pick.subList(0, Math.min(group, pick.size()))) {
                player.tap(card);
                LevelPlayer.idle(400);
            }
            LevelPlayer.idle(pick.isEmpty() ? 250 : 1000);
        }
    }

    /**
     * The picture a switcher shows, by its image (the drawables of one picture share their
     * state).
     */
    private static Object picture(ImageSwitcher pictures) {
        ImageView child = (ImageView) pictures.getCurrentView();
        return child.getDrawable() == null ? null : child.getDrawable().getConstantState();
    }
}
