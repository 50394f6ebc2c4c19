package net.selvovex.mind.skillz.singleplayer;

import static net.selvovex.mind.skillz.singleplayer.LevelPlayer.field;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.BalloonCountFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BonusLevelChristmasFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.BulbMemoryFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMemoryFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSwipeFragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMemoryFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.ColorTapFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CountingLevelFragment;

import net.selvovex.mind.skillz.singleplayer.fragments.FindDiffColorFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LetterNumberLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level113Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level116Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level118Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level119Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level122Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level123Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level127Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level130Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level134Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level143Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level150Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level150Layout;
import net.selvovex.mind.skillz.singleplayer.fragments.Level151Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level153Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level158Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level165Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level166Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level157Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level124Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level125Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level160Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level46Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level55Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level84Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level61Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.Level87Fragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryCardFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.MentalMathFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryCardFragment6;
import net.selvovex.mind.skillz.singleplayer.fragments.NumberTapFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.PictureMemoryFragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.RotatingCardsFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ShuffleNumbersFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SmileyFaceFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardsFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.SymbolMatchFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.TapPictureFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.TileTapFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.VibrationCountFragment2;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesI {

    private LevelRecipesI() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // A symbol (or a set of pictures) is shown item after item: the right picture is tapped,
        // the one the game holds as its answer (the symbol shown, or the odd picture of the set).
        recipes.put(Level113Fragment.class, player -> tapRightPictures(player, "targetImageRes"));
        recipes.put(SymbolMatchFragment.class, player -> tapRightPictures(player, "currentSymbolRes"));
        recipes.put(Level55Fragment.class, player -> tapRightPictures(player, "correctImageRes"));
        recipes.put(Level160Fragment.class, player -> tapRightPictures(player, "correctImageRes"));
        recipes.put(Level125Fragment.class, player -> tapRightPictures(player, "correctImageRes"));
        recipes.put(Level124Fragment.class, player -> tapRightPictures(player, "correctResourceId"));
        // A picture and the number it stands for (or hides), entered on the keypad.
        recipes.put(Level116Fragment2.class, LevelRecipesI::enterPicturesNumbers);
        recipes.put(Level122Fragment.class, LevelRecipesI::enterPicturesNumbers);
        // A picture and three answer cards: the card its answer names is tapped.
        recipes.put(Level123Fragment2.class, player -> {
            for (int i = 0; i < 10 && !player.roundEnded(); i++) {
                Object fragment = player.current();
                Object card = ((List<?>) field(fragment, "currentCards")).get((Integer) field(fragment, "currentIndex"));
                player.tap(player.activity.findViewById((Integer) field(card, "cardId")));
                LevelPlayer.idle(800);
            }
        });
        // The one figure without a partner on the board.
        recipes.put(Level130Fragment2.class, player -> tapRightPictures(player, "targetImageRes"));
        // The cards of the other colour, each tapped.
        recipes.put(FindDiffColorFragment.class, player -> tapAll(player, "roundEnded", () -> new ArrayList<View>(
                (Collection<View>) field(player.current(), "pendingCards"))));
        // Every card of the board tapped away.
        recipes.put(BonusLevelChristmasFragment3.class, player -> tapAll(player, "animating", () -> {
            List<View> cards = new ArrayList<>();
            for (View view : player.touchable()) {
                if (view.getId() == R.id.card0) {
                    cards.add(view);
                }
            }
            return cards;
        }));
        // Arrows (brains) of twenty sizes: in the first round from the smallest (number 20) to the biggest.
        recipes.put(Level134Fragment.class, LevelRecipesI::tapBySize);
        recipes.put(Level165Fragment.class, LevelRecipesI::tapBySize);
        // A calculation and four results: the card with its value is tapped.
        recipes.put(MentalMathFragment.class, player -> {
            for (int i = 0; i < 10 && !player.roundEnded(); i++) {
                int result = value(((TextView) player.activity.findViewById(R.id.text_textView)).getText().toString());
                player.tap(key(player, String.valueOf(result)));
                LevelPlayer.idle(1000);
            }
        });
        // Balloons shown, then the question how many of one colour: the count entered on the keypad.
        recipes.put(BalloonCountFragment.class, player -> {
            player.tap(player.activity.findViewById(R.id.relativeLayout));
            LevelPlayer.idle(1000);
            enter(player, String.valueOf(field(player.current(), "correctCount")), "OK");
            player.watch(1000);
        });
        // Number cards: tapped from the smallest number to the largest.
        recipes.put(Level87Fragment4.class, player -> {
            List<TextView> cards = new ArrayList<>();
            for (View view : player.touchable()) {
                if (view instanceof TextView && ((TextView) view).getText().toString().matches("-?\\d+")) {
                    cards.add((TextView) view);
                }
            }
            cards.sort(java.util.Comparator.comparingInt(card -> Integer.parseInt(card.getText().toString())));
            for (TextView card : cards) {
                if (!player.roundEnded()) {
                    player.tap(card);
                    LevelPlayer.idle(200);
                }
            }
            player.watch(500);
        });
        // Numbered pictures to remember, then shuffled without numbers: tapped in the numbers' order.
        recipes.put(CardMemoryFragment.class, player -> {
            LevelPlayer.idle(1000);
            player.tap(player.activity.findViewById(R.id.relativeLayout));
            for (int i = 0; i < 100 && !(Boolean) field(player.current(), "acceptingTaps"); i++) {
                LevelPlayer.idle(50);
            }
            for (Object picture : new ArrayList<>((List<?>) field(player.current(), "cardImageResIds"))) {
                for (View view : pictures(player.current().getView())) {
                    if (!player.roundEnded() && image(view) == (Integer) picture) {
                        player.tap((View) view.getParent());
                        break;
                    }
                }
                LevelPlayer.idle(200);
            }
            player.watch(1000);
        });
        // Picture equations (the last line's result), or the cards of a kind counted: the number
        // set with + and sent with OK.
        recipes.put(CountingLevelFragment.class, LevelRecipesI::setCountAndOk);
        recipes.put(Level151Fragment2.class, LevelRecipesI::setCountAndOk);
        recipes.put(LetterNumberLevelFragment.class, LevelRecipesI::setCountAndOk);
        // Four coloured lines: the colour of the shortest one is tapped, a new set after each.
        recipes.put(Level143Fragment.class, player -> {
            int[] buttons = {R.id.black_button, R.id.blue_button, R.id.green_button, R.id.red_button};
            String[] shortest = {"isBlackLowest", "isBlueLowest", "isGreenLowest", "isRedLowest"};
            for (int i = 0; i < 10 && !player.roundEnded(); i++) {
                Object board = field(player.current(), "board");
                for (int k = 0; k < buttons.length; k++) {
                    try {
                        if ((Boolean) board.getClass().getMethod(shortest[k]).invoke(board)) {
                            player.tap(player.activity.findViewById(buttons[k]));
                            break;
                        }
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
                LevelPlayer.idle(300);
            }
        });
        // The picture tapped as often as the rules said, then the round's time waited out.
        recipes.put(TapPictureFragment.class, player -> {
            int times = (Integer) field(player.current(), "targetTaps");
            for (int i = 0; i < times; i++) {
                player.tap(player.activity.findViewById(R.id.imageSwitcher1));
                LevelPlayer.idle(50);
            }
            LevelRecipesQ.waitReal(player, 30000);
        });
        // A stack of cards: each sent to the side its picture belongs to (the legends left and
        // right), by the arrows.
        recipes.put(SwipeCardsFragment2.class, LevelRecipesI::sendCardsToTheirSides);
        recipes.put(CardSwipeFragment4.class, LevelRecipesI::sendCardsToTheirSides);
        // A picture to remember, then a grid of pictures: the remembered one is tapped.
        recipes.put(PictureMemoryFragment4.class, player -> {
            int remembered = image(player.activity.findViewById(R.id.imageView));
            View first = player.activity.findViewById(R.id.first_layout);
            for (int i = 0; i < 400 && first.isShown(); i++) {
                LevelPlayer.idle(50);
            }
            for (View view : pictures(player.activity.findViewById(R.id.second_layout))) {
                if (image(view) == remembered) {
                    player.tap(view);
                    break;
                }
            }
            player.watch(1000);
        });
        // Ten bars of different lengths: in the first round the longest is tapped.
        recipes.put(Level150Fragment.class, player -> {
            player.watch(500);
            View longest = null;
            for (View view : player.touchable()) {
                if (view instanceof Level150Layout && (longest == null
                        || ((ViewGroup) view).getChildAt(0).getWidth() > ((ViewGroup) longest).getChildAt(0).getWidth())) {
                    longest = view;
                }
            }
            player.tap(longest);
            player.watch(1000);
        });
        // Wheels (or balls) that turn (or run) at their own speeds: once watched, the fastest one
        // of the first round is tapped (the one the game holds as the answer).
        recipes.put(RotatingCardsFragment.class, player -> {
            player.watch(1500);
            player.tap((View) field(player.current(), "correctCard"));
            player.watch(1000);
        });
        recipes.put(Level61Fragment3.class, player -> {
            for (int i = 0; i < 100 && !(Boolean) field(player.current(), "acceptingTaps"); i++) {
                LevelPlayer.idle(50);
            }
            player.watch(1000);
            player.tap((View) ((View) field(player.current(), "correctBall")).getParent());
            player.watch(1000);
        });
        // Bulbs that pulse at their own speeds: the fastest one is tapped.
        recipes.put(BulbMemoryFragment.class, player -> {
            for (int i = 0; i < 100 && !(Boolean) field(player.current(), "wheelsRunning"); i++) {
                LevelPlayer.idle(50);
            }
            player.watch(1500);
            player.tap(player.current().getView().findViewById((Integer) field(player.current(), "correctCardId")));
            player.watch(1000);
        });
        // A sentence: in the first round its words are counted and the card with that number tapped.
        recipes.put(Level158Fragment.class, player -> {
            for (int i = 0; i < 10 && !player.roundEnded(); i++) {
                String text = ((TextView) player.activity.findViewById(R.id.quote_textView)).getText().toString();
                int words = text.replace("'", "").replace(".", "").replace(",", "").split(" ").length;
                player.tap(key(player, String.valueOf(words)));
                LevelPlayer.idle(1500);
            }
        });
        // Balloons going by: once they are gone, those of the asked colour (counted) entered on the keypad.
        recipes.put(Level84Fragment.class, player -> {
            for (int i = 0; i < 600 && (Boolean) field(player.current(), "animating"); i++) {
                LevelPlayer.idle(50);
            }
            enter(player, String.valueOf(field(player.current(), "correctCount")), "OK");
            player.watch(1000);
        });
        // The balloon grows while the finger stays on it: released once its size passes the goal.
        recipes.put(Level46Fragment.class, player -> {
            View ball = player.activity.findViewById(R.id.ballView);
            float goal = (Float) field(player.current(), "passScore");
            hold(player, ball, () -> (Float) field(ball, "travelled") * 100 / ball.getWidth() > goal + 1);
            player.watch(1500);
        });
        // Tiles: the finger put down and kept down, drawn over every green tile and no red one.
        recipes.put(TileTapFragment.class, player -> {
            for (int i = 0; i < 100 && !(Boolean) field(player.current(), "timerRunning"); i++) {
                LevelPlayer.idle(50);
            }
            List<android.graphics.Point> path = new ArrayList<>();
            for (Object tile : (List<?>) field(player.current(), "tiles")) {
                android.graphics.Rect bounds = (android.graphics.Rect) field(tile, "bounds");
                if ((Integer) field(tile, "status") == 1) {
                    path.add(new android.graphics.Point(bounds.centerX(), bounds.centerY()));
                }
            }
            player.taps++;
            View window = player.activity.getWindow().getDecorView();
            long time = SystemClock.uptimeMillis();
            android.graphics.Point first = path.get(0);
            window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, first.x, first.y, 0));
            for (android.graphics.Point point : path) {
                LevelPlayer.idle(10);
                if (!player.roundEnded()) {
                    window.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, point.x, point.y, 0));
                }
            }
            LevelPlayer.idle(100);
            android.graphics.Point last = path.get(path.size() - 1);
            window.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, last.x, last.y, 0));
            player.watch(1000);
        });
        // Dots of many sizes: the biggest one is tapped (the game's selected cell).
        recipes.put(Level153Fragment2.class, player -> {
            for (int i = 0; i < 100 && !(Boolean) field(player.current(), "inputEnabled"); i++) {
                LevelPlayer.idle(50);
            }
            Object game = player.current();
            View dot = (View) ((List<?>) field(game, "cellTexts")).get((Integer) field(game, "selectedIndex"));
            player.tap((View) dot.getParent());
            player.watch(1000);
        });
        // The phone vibrates some times: once it stops, the count is entered on the keypad.
        recipes.put(VibrationCountFragment2.class, player -> {
            for (int i = 0; i < 300 && (Boolean) field(player.current(), "inputLocked"); i++) {
                waitReal(50);
            }
            enter(player, String.valueOf(field(player.current(), "expectedAnswer")), "OK");
            player.watch(1000);
        });
        // Numbers on cards: in the first round those bigger than the rules' number are tapped.
        recipes.put(Level166Fragment.class, player -> {
            for (int i = 0; i < 100 && (!(Boolean) field(player.current(), "answering")
                    || (Boolean) field(player.current(), "inputLocked")); i++) {
                LevelPlayer.idle(50);
            }
            int target = (Integer) field(player.current(), "targetNumber");
            for (View cell : player.touchable()) {
                View label = cell instanceof ViewGroup && ((ViewGroup) cell).getChildCount() > 0 ? ((ViewGroup) cell).getChildAt(0) : null;
                if (!player.roundEnded() && label instanceof TextView && ((TextView) label).getText().toString().matches("\\d+")
                        && Integer.parseInt(((TextView) label).getText().toString()) > target) {
                    player.tap(cell);
                }
            }
            player.watch(2000);
        });
        // A key shown: the lock it opens is tapped.
        recipes.put(Level127Fragment.class, player -> tapRightPictures(player, "correctImageRes"));
        // Numbers of one kind among the other: in the first round the even ones are tapped.
        recipes.put(NumberTapFragment2.class, player -> {
            for (int i = 0; i < 100 && ((Boolean) field(player.current(), "inputLocked")
                    || !(Boolean) field(player.current(), "canTap")); i++) {
                LevelPlayer.idle(50);
            }
            for (View cell : player.touchable()) {
                View label = cell instanceof ViewGroup && ((ViewGroup) cell).getChildCount() > 0 ? ((ViewGroup) cell).getChildAt(0) : null;
                if (!player.roundEnded() && label instanceof TextView && ((TextView) label).getText().toString().matches("\\d*[02468]")) {
                    player.tap(cell);
                }
            }
            player.watch(2000);
        });
        // Nine clocks count down, at different speeds: the one asked for is stopped.
        recipes.put(Level118Fragment.class, player -> {
            player.watch(1000);
            player.tap(((View) field(player.current(), "targetCountdown")).findViewById(R.id.stop_card_view));
            player.watch(1000);
        });
        // Sums on the cards, tapped in the order of their values.
        recipes.put(Level119Fragment.class, player -> tapSumsInOrder(player, "currentValue"));
        recipes.put(Level157Fragment.class, player -> tapSumsInOrder(player, "nextNumber"));
        // Cards lit for a while, then all turned dark: the lit ones (the ids the game keeps) are tapped.
        recipes.put(CardMemoryFragment2.class, player -> tapRemembered(player, "targetCardIds"));
        recipes.put(MemoryCardFragment6.class, player -> tapRemembered(player, "highlightedIds"));
        // Colours from light to dark: tapped in the order asked, the next one due last in the queue.
        recipes.put(ColorTapFragment.class, player -> {
            for (int i = 0; i < 20 && !player.roundEnded(); i++) {
                Deque<?> due = (Deque<?>) field(player.current(), "pendingCards");
                if (!due.isEmpty()) {
                    player.tap((View) due.peekLast());
                }
                LevelPlayer.idle(300);
            }
        });
        // The number changes on the card: the stop card is tapped when it shows the asked number.
        recipes.put(ShuffleNumbersFragment.class, player -> {
            TextView number = player.activity.findViewById(R.id.chronometer);
            for (int i = 0; i < 2000 && !number.getText().toString().equals(field(player.current(), "answer")); i++) {
                LevelPlayer.idle(20);
            }
            player.tap(player.activity.findViewById(R.id.stop_card_view));
            player.watch(1000);
        });
        // The open locks among the closed ones, the sad faces among the smileys: each is tapped.
        recipes.put(MemoryCardFragment3.class, player -> tapAll(player, "busy", () -> new ArrayList<View>(
                (Collection<View>) field(player.current(), "pendingCards"))));
        recipes.put(SmileyFaceFragment.class, player -> tapAll(player, "animating", () -> tagged(player.current().getView(), "winner")));
    }

    /** Taps the shown picture whose image is the game's answer, item after item, until the round ends. */
    static void tapRightPictures(LevelPlayer player, String answer) {
        for (int i = 0; i < 40 && !player.roundEnded(); i++) {
            int right = (Integer) field(player.current(), answer);
            for (View view : pictures(player.current().getView())) {
                if (image(view) == right) {
                    player.tap(view);
                    break;
                }
            }
            player.watch(800);
        }
    }

    /** Each picture's number (the game's item at its index) entered on the keypad, then OK. */
    static void enterPicturesNumbers(LevelPlayer player) {
        LevelPlayer.idle(1000);
        Map<String, View> keys = new java.util.HashMap<>();
        for (String label : "0 1 2 3 4 5 6 7 8 9 OK".split(" ")) {
            keys.put(label, key(player, label));
        }
        for (int i = 0; i < 10 && !player.roundEnded(); i++) {
            Object fragment = player.current();
            int shown = (Integer) field(fragment, "itemIndex");
            Object item = ((List<?>) field(fragment, "items")).get(shown);
            for (char digit : String.valueOf(field(item, "answer")).toCharArray()) {
                player.tap(keys.get(String.valueOf(digit)));
            }
            player.tap(keys.get("OK"));
            for (int k = 0; k < 40 && !player.roundEnded() && (Integer) field(fragment, "itemIndex") == shown; k++) {
                LevelPlayer.idle(50);
            }
            LevelPlayer.idle(300);
        }
    }

    /** Taps the arrow of the top card's side (its item's side, 0 left, 1 right) until the stack is gone. */
    static void sendCardsToTheirSides(LevelPlayer player) {
        LevelPlayer.idle(500);
        for (int i = 0; i < 60 && !player.roundEnded(); i++) {
            List<?> cards = (List<?>) field(player.current(), "cards");
            int top = (Integer) field(field(player.current(), "swipeStack"), "currentPosition");
            if (top < cards.size()) {
                int side = (Integer) field(cards.get(top), "side");
                player.tap(player.activity.findViewById(side == 0 ? R.id.left_arrow : R.id.right_arrow));
            }
            LevelPlayer.idle(400);
        }
    }

    /** Taps the pictures by the numbers their sizes stand for (their tags), the game's next number each time. */
    static void tapBySize(LevelPlayer player) {
        for (int i = 0; i < 30 && !player.roundEnded(); i++) {
            List<View> next = tagged(player.current().getView(), String.valueOf(field(player.current(), "expectedNumber")));
            if (!next.isEmpty()) {
                player.tap((View) next.get(0).getParent());
            }
            LevelPlayer.idle(200);
        }
    }

    /**
     * A finger put on the middle of the view and kept there (as LevelPlayer's touches, through the
     * window) until the condition holds, then lifted.
     */
    static void hold(LevelPlayer player, View view, java.util.function.BooleanSupplier until) {
        player.taps++;
        int[] place = new int[2];
        view.getLocationInWindow(place);
        float x = place[0] + view.getWidth() / 2f;
        float y = place[1] + view.getHeight() / 2f;
        View window = player.activity.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < 3000 && !until.getAsBoolean(); i++) {
            LevelPlayer.idle(10);
        }
        window.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        LevelPlayer.idle(0);
    }

    /** Taps + (or -) until the count shows the answer (the game's correctAnswer), then OK. */
    static void setCountAndOk(LevelPlayer player) {
        LevelPlayer.idle(500);
        String result = String.valueOf(field(player.current(), "correctAnswer"));
        TextView count = player.activity.findViewById(R.id.counts_text_view);
        for (int i = 0; i < 200 && !count.getText().toString().equals(result); i++) {
            boolean over = count.getText().toString().matches("\\d+")
                    && Integer.parseInt(count.getText().toString()) > Integer.parseInt(result);
            player.tap(player.activity.findViewById(over ? R.id.minus_button : R.id.plus_button));
        }
        player.tap(player.activity.findViewById(R.id.ok_card_view));
        player.watch(1000);
    }

    /** Lets wall-clock time pass (for games timed on a timer thread), the screen's clock with it. */
    static void waitReal(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            LevelPlayer.idle(10);
        }
    }

    /**
     * Taps the keypad's keys for the number, then the key that ends the answer. The keys are found
     * before the typing, as the answer field showing a digit would pass for that digit's key.
     */
    static void enter(LevelPlayer player, String number, String done) {
        List<View> keys = new java.util.ArrayList<>();
        for (char digit : number.toCharArray()) {
            keys.add(key(player, String.valueOf(digit)));
        }
        keys.add(key(player, done));
        for (View key : keys) {
            player.tap(key);
        }
    }

    /** The shown clickable view whose text, or whose first child's text, is the given one. */
    static View key(LevelPlayer player, String text) {
        for (View view : player.touchable()) {
            View label = view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0
                    ? ((ViewGroup) view).getChildAt(0) : view;
            if (label instanceof TextView && ((TextView) label).getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no key " + text);
    }

    /** The value of a card's sum or difference, as "7+9" or "27-7". */
    static int value(String text) {
        if (text.contains(" ")) {
            String[] terms = text.split(" ");
            int sum = Integer.parseInt(terms[0]);
            for (int i = 1; i + 1 < terms.length; i += 2) {
                sum += (terms[i].equals("-") ? -1 : 1) * Integer.parseInt(terms[i + 1]);
            }
            return sum;
        }
        int minus = text.indexOf('-', 1);
        int plus = text.indexOf('+');
        if (plus > 0) {
            return Integer.parseInt(text.substring(0, plus)) + Integer.parseInt(text.substring(plus + 1));
        }
        if (minus > 0) {
            return Integer.parseInt(text.substring(0, minus)) - Integer.parseInt(text.substring(minus + 1));
        }
        return Integer.parseInt(text);
    }

    /** Taps the sums in turn, each the one whose value the count has reached (the count kept in the field). */
    static void tapSumsInOrder(LevelPlayer player, String next) {
        for (int i = 0; i < 30 && !player.roundEnded(); i++) {
            int due = (Integer) field(player.current(), next);
            for (View view : player.touchable()) {
                if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                        && ((TextView) view).getText().toString().matches("\\d+[-+]\\d+")
                        && value(((TextView) view).getText().toString()) == due) {
                    player.tap(view);
                    break;
                }
            }
            player.watch(300);
        }
    }

    /** Waits for the game to take taps, then taps the cards whose ids the game keeps as the ones shown. */
    static void tapRemembered(LevelPlayer player, String ids) {
        for (int i = 0; i < 400 && !(Boolean) field(player.current(), "inputEnabled"); i++) {
            LevelPlayer.idle(50);
        }
        for (Object id : new ArrayList<>((Collection<?>) field(player.current(), ids))) {
            if (!player.roundEnded()) {
                player.tap(player.current().getView().findViewById((Integer) id));
            }
        }
        player.watch(3000);
    }

    /** Once the game's busy flag is down, taps the views to find, as long as the round goes on. */
    static void tapAll(LevelPlayer player, String busy, java.util.function.Supplier<List<View>> targets) {
        for (int i = 0; i < 100 && (Boolean) field(player.current(), busy); i++) {
            player.watch(100);
        }
        for (View view : targets.get()) {
            if (!player.roundEnded()) {
                player.tap(view);
            }
        }
        player.watch(3000);
    }

    static List<View> tagged(View view, Object tag) {
        List<View> out = new ArrayList<>();
        if (view != null && view.isShown() && tag.equals(view.getTag())) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(tagged(((ViewGroup) view).getChildAt(i), tag));
            }
        }
        return out;
    }

    /** The shown views that carry an image resource (getBackgroundImageRes). */
    static List<View> pictures(View view) {
        List<View> out = new ArrayList<>();
        if (view == null || !view.isShown()) {
            return out;
        }
        if (image(view) != 0) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(pictures(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    static int image(View view) {
        try {
            return (Integer) view.getClass().getMethod("getBackgroundImageRes").invoke(view);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return 0;
        }
    }
}
