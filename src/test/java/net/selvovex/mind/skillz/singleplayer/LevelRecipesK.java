/*
 * Plays the first round of each level in this group inside a Robolectric test. register fills a
 * map from level fragment class to a LevelPlayer.Recipe. Each recipe reads what the screen shows
 * (view texts, tags, card colours, drawable resource ids recorded by Robolectric shadows) or
 * fields of the current fragment read through LevelPlayer.field. It works out the answer and then
 * drives the player with tap, swipe, watch and idle. Some fragment classes share one recipe, and
 * the recipes share small static helpers such as sum, text, first and picture. Looping recipes
 * stop when roundEnded turns true or after a fixed count, whichever comes first.
 */
package net.selvovex.mind.skillz.singleplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.Level85CountDown;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.swipecards.RCardView;
import net.selvovex.mind.skillz.singleplayer.fragments.AnswerCardRoundFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ArithmeticTapFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment14;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment15;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment5;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSwipeFragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMemoryFragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.CountDownLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FindNumberFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FlashTapFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level109Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level104Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level109Fragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.Level110Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.MathPuzzleFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardTapTimerFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ColorCardFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ColorMatchFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.EggPuzzleFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level102Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level102Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.Level112Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level121Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level123Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.Level150Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level228Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level43Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.Level43SymbolItem;
import net.selvovex.mind.skillz.singleplayer.fragments.Level263Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level35Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level270Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level89BallView;
import net.selvovex.mind.skillz.singleplayer.fragments.Level87Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level91Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.LockKeyMatchFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardsFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeMathFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeMemoryFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryGridFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryRoundFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.NumberCountFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.NumpadMatchFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.PictureFindFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.PictureMemoryFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level42Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeSortFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.TimedCardRoundFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level240Fragment;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesK {

    /**
     * Every member is static, so no instance is needed.
     */
    private LevelRecipesK() {
    }

    /**
     * Each put keys a recipe by fragment class, and a later put for the same class replaces an
     * earlier one. The Level240Fragment entry copies whatever is stored for Level150Fragment when
     * this runs, so that recipe must already be in the map.
     */
    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Odd rounds ask for the biggest triangle: the card numbered 1.
        recipes.put(CardTapTimerFragment.class, player -> {
            // Only the first card whose first child has the tag "1" is tapped, and the recipe then
            // returns. String.valueOf turns a null tag into "null", so untagged cards never match;
            // if nothing matches, nothing is tapped.
            for (View card : player.touchable()) {
                if (card instanceof ViewGroup && "1".equals(String.valueOf(((ViewGroup) card).getChildAt(0).getTag()))) {
                    player.tap(card);
                    return;
                }
            }
        });
        // Three white eggs make the top sum, two black and a white the middle one, green and black the bottom one.
        recipes.put(EggPuzzleFragment.class, player -> {
            // Solves the three sums in turn: top = 3w, middle = 2b + w, bottom = g + b. For
            // example, top 15, middle 11 and bottom 7 give w = 5, b = (11 - 5) / 2 = 3 and g = 7 -
            // 3 = 4; integer division truncates.
            int white = number(player, R.id.result_text_up) / 3;
            int black = (number(player, R.id.result_text_middle) - white) / 2;
            int green = number(player, R.id.result_text_down) - black;
            // Plus is tapped once per green egg, so four taps in the example; a result of zero or
            // less means no tap.
            for (int i = 0; i < green; i++) {
                player.tap(player.activity.findViewById(R.id.plus_button));
            }
            player.tap(player.activity.findViewById(R.id.ok_card_view));
            // The watch gives the game time to judge the answer.
            player.watch(1000);
        });
        recipes.put(Level228Fragment.class, LevelRecipesK::tapSingleCard);
        recipes.put(CardMatchFragment2.class, LevelRecipesK::tapSingleCard);
        // These three fragment classes share the same-or-not recipe.
        for (Class<?> type : new Class<?>[]{Level102Fragment.class, Level102Fragment3.class, CardMatchFragment15.class}) {
            recipes.put(type, LevelRecipesK::sameOrNot);
        }
        // Each countdown is stopped while it shows the second the rules name.
        recipes.put(CountDownLevelFragment.class, player -> {
            // The fragment's limitSeconds becomes text, so a value of 5 is compared as "5" with
            // the text of each countdown's first child.
            String target = String.valueOf(field(player, "limitSeconds"));
            // Polls at most 1200 times with a 50 ms watch each, about 60 s of game time, and
            // leaves early once the round has ended.
            for (int i = 0; i < 1200 && !player.roundEnded(); i++) {
                for (View view : player.touchable()) {
                    // Every countdown that shows the target in a pass is tapped, and a countdown
                    // that keeps showing it across passes is tapped again.
                    if (view instanceof Level85CountDown && target.equals(text(((ViewGroup) view).getChildAt(0)))) {
                        player.tap(view);
                    }
                }
                player.watch(50);
            }
        });
        // The first round: the squares from the smallest (numbered 12) to the biggest (1).
        recipes.put(CardMemoryFragment4.class, player -> {
            // Numbers run from 12 down to 1. The touchable views are read again for each number
            // because taps can change them. The break tapes at most one card per number, and a
            // number with no card is skipped.
            for (int number = 12; number >= 1; number--) {
                for (View card : player.touchable()) {
                    if (card instanceof ViewGroup && String.valueOf(number).equals(String.valueOf(((ViewGroup) card).getChildAt(0).getTag()))) {
                        player.tap(card);
                        break;
                    }
                }
            }
            player.watch(500);
        });
        // The picture is tapped as many times as the sum the rules showed; the round ends with its time (timer thread).
        recipes.put(ArithmeticTapFragment.class, player -> {
            // expressionText is parsed by sum, so "3 + 4" gives seven taps on the image switcher,
            // with a 100 ms idle between taps.
            int times = sum(String.valueOf(field(player, "expressionText")));
            for (int i = 0; i < times; i++) {
                player.tap(player.activity.findViewById(R.id.imageSwitcher1));
                LevelPlayer.idle(100);
            }
            // Waits with waitReal, up to 300 × 100 ms (about 30 s), and stops as soon as
            // roundEnded is true.
            for (int i = 0; i < 300 && !player.roundEnded(); i++) {
                LevelPlayer.waitReal(100);
            }
        });
        // The one number that differs from all the others.
        recipes.put(FindNumberFragment.class, player -> {
            // Counts how often each cell text occurs. cellText can return null, and HashMap
            // accepts a null key, so such cells are counted too.
            Map<String, Integer> counts = new HashMap<>();
            List<View> cells = player.touchable();
            cells.forEach(cell -> counts.merge(cellText(cell), 1, Integer::sum));
            for (View cell : cells) {
                // The null check keeps text-less cells out. A count of 1 marks the odd one: with
                // texts 7, 7, 1, 7 the cell showing "1" is tapped. With no unique text, nothing is
                // tapped.
                if (cellText(cell) != null && counts.get(cellText(cell)) == 1) {
                    player.tap(cell);
                    player.watch(500);
                    return;
                }
            }
        });
        // The card that shows the sum's value, for each sum of the round.
        for (Class<?> type : new Class<?>[]{MathPuzzleFragment.class, AnswerCardRoundFragment.class}) {
            // Both classes answer with the same four-card sum recipe.
            recipes.put(type, LevelRecipesK::answerTheSums);
        }
        // The first round asks for the longest bar, as level 150's does.
        recipes.put(Level240Fragment.class, recipes.get(Level150Fragment.class));
        // The colours to remember; then the one colour on the board that was not among them.
        recipes.put(Level112Fragment2.class, player -> {
            // While the colours are on show, the background colour of every RCardView goes into
            // the set. any keeps the last such card.
            java.util.Set<Integer> shown = new java.util.HashSet<>();
            View any = null;
            for (View card : player.touchable()) {
                if (card instanceof RCardView) {
                    shown.add(((RCardView) card).getBgColor());
                    any = card;
                }
            }
            // One tap on a shown card, then a 2 s watch, comes before the board is read again.
            player.tap(any);
            player.watch(2000);
            // Only the first card whose colour was not in the remembered set is tapped.
            for (View card : player.touchable()) {
                if (card instanceof RCardView && !shown.contains(((RCardView) card).getBgColor())) {
                    player.tap(card);
                    break;
                }
            }
            player.watch(500);
        });
        // Red, indigo and brown tiles to the left, the others to the right.
        recipes.put(SwipeSortFragment.class, player -> {
            // getColor resolves each colour resource to the ARGB int a card reports, so tile
            // colours can be compared with the set.
            ViewGroup list = player.activity.findViewById(R.id.recyclerView);
            java.util.Set<Integer> left = new java.util.HashSet<>();
            for (int color : new int[]{R.color.red_bg, R.color.indigo_bg, R.color.brown_bg}) {
                left.add(player.activity.getResources().getColor(color));
            }
            // Always reads the list's first child, with a 500 ms idle after each step, for at most
            // 120 steps or until the round ends. An empty list gives a null row, and the step only
            // idles.
            for (int step = 0; step < 120 && !player.roundEnded(); step++) {
                View row = list.getChildAt(0);
                CardView tile = row == null ? null : first(row, CardView.class);
                if (tile != null) {
                    // The tile is the first CardView in the row. A left colour swipes by -70 % of
                    // the row width, any other by +70 %.
                    boolean toLeft = left.contains(tile.getCardBackgroundColor().getDefaultColor());
                    player.swipe(row, (toLeft ? -0.7f : 0.7f) * row.getWidth(), 0);
                }
                LevelPlayer.idle(500);
            }
        });
        // The time the question asks for, typed as hours and minutes (12-hour clock), then OK.
        recipes.put(Level42Fragment.class, player -> {
            // Answers at most six questions, reading the question text again each time.
            for (int question = 0; question < 6 && !player.roundEnded(); question++) {
                String asked = text(player.activity.findViewById(R.id.text_textView));
                // Takes the first "h:mm" and the first "N minutes" in the question.
                java.util.regex.Matcher time = java.util.regex.Pattern.compile("(\\d+):(\\d+)").matcher(asked);
                java.util.regex.Matcher delta = java.util.regex.Pattern.compile("(\\d+) minutes").matcher(asked);
                time.find();
                delta.find();
                // Adds the minutes, or subtracts them when the question says "was it". For
                // example, 11:50 plus 20 minutes gives 710 + 20 = 730, and 1:10 with "was it 30
                // minutes" gives 70 - 30 = 40.
                int minutes = Integer.parseInt(time.group(1)) * 60 + Integer.parseInt(time.group(2))
                        + (asked.contains("was it") ? -1 : 1) * Integer.parseInt(delta.group(1));
                // Wraps into 0..719 even for negative values: -20 gives -20 % 720 = -20, then +720
                // = 700, which is 11:40. 730 gives 10.
                minutes = ((minutes % 720) + 720) % 720;
                // Hour 0 is shown as 12, so 10 minutes types hours 12 and minutes 10.
                int hours = minutes / 60 == 0 ? 12 : minutes / 60;
                type(player, player.activity.findViewById(R.id.hours_editText), String.valueOf(hours));
                // Minutes are typed without a leading zero, so five minutes is "5".
                type(player, player.activity.findViewById(R.id.minutes_editText), String.valueOf(minutes % 60));
                player.tap(player.activity.findViewById(R.id.ok_card_view));
                player.watch(2000);
            }
        });
        // These three swipe-card levels share the arrow-per-side recipe.
        for (Class<?> type : new Class<?>[]{CardSwipeFragment4.class, SwipeCardsFragment.class, SwipeMemoryFragment.class}) {
            recipes.put(type, LevelRecipesK::cardsToTheirSide);
        }
        // Each card swiped left when its number (or result) is even, right when it is odd.
        recipes.put(SwipeMathFragment.class, player -> {
            // The top card is the stack's last child. At most 60 cards are handled, and the loop
            // stops when the round ends or the stack is empty.
            ViewGroup stack = player.activity.findViewById(R.id.swipeStack);
            for (int i = 0; i < 60 && !player.roundEnded() && stack.getChildCount() > 0; i++) {
                View top = stack.getChildAt(stack.getChildCount() - 1);
                // sum reads the card's first TextView. A plain number is its own value, and "3 x
                // 4" gives 12, which is even and goes left.
                int value = sum(text(first(top, TextView.class)));
                // The swipe is done on the stack itself, 80 % of its width to the chosen side, and
                // a 600 ms watch lets the next card settle.
                player.swipe(stack, (value % 2 == 0 ? -0.8f : 0.8f) * stack.getWidth(), 0);
                player.watch(600);
            }
        });
        // The first round: the numbers from the smallest to the largest.
        recipes.put(Level87Fragment.class, player -> {
            // Collects distinct TextViews whose trimmed text is a whole number, optionally
            // negative. Nested touchables can yield the same TextView twice, so the contains check
            // skips repeats.
            List<TextView> cards = new java.util.ArrayList<>();
            for (View view : player.touchable()) {
                TextView card = first(view, TextView.class);
                if (card != null && text(card).matches("-?\\d+") && !cards.contains(card)) {
                    cards.add(card);
                }
            }
            // Sorts by numeric value, not text, so 7, -2, 3 become -2, 3, 7. A text sort would put
            // "-2" and "10" wrongly.
            cards.sort(java.util.Comparator.comparingInt(card -> Integer.parseInt(text(card))));
            for (TextView card : cards) {
                // The TextView itself is tapped, not the touchable that held it, with a 200 ms
                // idle between taps.
                player.tap(card);
                LevelPlayer.idle(200);
            }
            player.watch(500);
        });
        // Four levels share the match-the-square recipe.
        for (Class<?> type : new Class<?>[]{CardMatchFragment14.class, CardMatchFragment5.class, TimedCardRoundFragment.class,
                Level270Fragment.class}) {
            recipes.put(type, LevelRecipesK::sameItemAsTheSquare);
        }
        // Each picture's answer (the placeholder pictures carry it in their names: "..._win_2" is the second card).
        recipes.put(Level123Fragment3.class, player -> {
            // The card ids are in order, so the digit after "win_" minus one indexes this array.
            int[] cards = {R.id.one_cardView, R.id.two_cardView, R.id.three_cardView};
            for (int item = 0; item < 6 && !player.roundEnded(); item++) {
                // The main image's drawable resource id is turned into its entry name. find then
                // takes the first "win_" followed by one digit, so "win_2" picks two_cardView. At
                // most six pictures are answered.
                String name = player.activity.getResources().getResourceEntryName(picture(player, R.id.imageView));
                java.util.regex.Matcher win = java.util.regex.Pattern.compile("win_(\\d)").matcher(name);
                win.find();
                player.tap(player.activity.findViewById(cards[Integer.parseInt(win.group(1)) - 1]));
                player.watch(1500);
            }
        });
        // The first round asks for every open lock.
        recipes.put(Level121Fragment.class, player -> {
            // The first 3 s watch lets the locks come up before they are read.
            player.watch(3000);
            for (View card : player.touchable()) {
                // A card matches when Robolectric's shadow records that its drawable was created
                // from ic_locked_opened. Every match is tapped, not just the first.
                if (card instanceof ImageView && ((ImageView) card).getDrawable() != null
                        && shadowOf(((ImageView) card).getDrawable()).getCreatedFromResId() == R.drawable.ic_locked_opened) {
                    player.tap(card);
                }
            }
            player.watch(3000);
        });
        // Three picture-memory levels share the memorise-then-find recipe.
        for (Class<?> type : new Class<?>[]{PictureMemoryFragment2.class, Level91Fragment2.class, PictureFindFragment.class}) {
            recipes.put(type, LevelRecipesK::memorisedPicture);
        }
        // Each picture's number (the placeholder pictures carry it in their names: "ic_l122_36_orange" shows 36), typed on the keypad.
        recipes.put(NumpadMatchFragment.class, player -> {
            // At most eight pictures are answered per round.
            for (int item = 0; item < 8 && !player.roundEnded(); item++) {
                String name = player.activity.getResources().getResourceEntryName(picture(player, R.id.symbolItem));
                // find returns the first digits enclosed by underscores. In the example name, the
                // letter before 122 keeps that run from matching, so the match is _36_.
                java.util.regex.Matcher number = java.util.regex.Pattern.compile("_(\\d+)_").matcher(name);
                number.find();
                // Each digit is tapped as its own key, with a 200 ms watch, and OK follows. key
                // fails the test with an AssertionError if no touchable shows the label.
                for (char digit : number.group(1).toCharArray()) {
                    player.tap(key(player, String.valueOf(digit)));
                    player.watch(200);
                }
                player.tap(key(player, "OK"));
                player.watch(1500);
            }
        });
        // The cards shown in the round's colour (remembered as the player watched them), once they are turned.
        recipes.put(MemoryRoundFragment.class, player -> tapRememberedCards(player, "acceptingTaps"));
        recipes.put(MemoryGridFragment2.class, player -> tapRememberedCards(player, "inputEnabled"));
        // The first round asks for every even number.
        recipes.put(Level110Fragment.class, player -> {
            // Only plain digit texts are taken, so 14 is tapped and 9 or -4 are not. Once the
            // round ends the loop goes on but taps nothing more.
            for (View card : player.touchable()) {
                String shown = text(card);
                if (shown != null && shown.matches("\\d+") && Integer.parseInt(shown) % 2 == 0 && !player.roundEnded()) {
                    player.tap(card);
                }
            }
            player.watch(500);
        });
        // The first round: the pictured things from the smallest to the biggest.
        recipes.put(Level104Fragment.class, player -> {
            // The array order is the answer order. Each string resource is compared with the
            // card's tag, so the tag must be that exact String. A name with no matching card is
            // skipped.
            for (int name : new int[]{R.string.water_drop, R.string.bee, R.string.smartphone, R.string.cat, R.string.chair,
                    R.string.bicycle, R.string.jeep, R.string.yacht, R.string.sun}) {
                for (View card : player.touchable()) {
                    if (player.activity.getString(name).equals(card.getTag())) {
                        player.tap(card);
                        break;
                    }
                }
            }
            player.watch(500);
        });
        // The small ball held until it nearly fills the big one, then OK.
        recipes.put(Level263Fragment.class, player -> {
            // Both balls are Level89BallView. The inner ball is held and the outer one gives the
            // radius to fill.
            Level89BallView outer = player.activity.findViewById(R.id.ballUp);
            Level89BallView inner = player.activity.findViewById(R.id.ballDown);
            // Holds the inner ball until getFillPercent, given the outer ball's radius field read
            // by reflection, reaches 97 or 20 s of 5 ms idles pass. The cast needs radius to be a
            // float field.
            hold(player, inner, () -> inner.getFillPercent((Float) value(outer, "radius")) >= 97, 20000);
            player.tap(player.activity.findViewById(R.id.ok_card_view));
            player.watch(500);
        });
        // For each symbol shown, the card with the same symbol.
        recipes.put(Level43Fragment3.class, player -> {
            for (int item = 0; item < 8 && !player.roundEnded(); item++) {
                // picture gives the drawable resource id that the shown symbol was created from.
                int symbol = picture(player, R.id.symbol);
                for (View card : player.touchable()) {
                    // The shown symbol is itself a Level43SymbolItem with id symbol, so that id is
                    // excluded. The first other item whose background resource equals the shown
                    // one is tapped.
                    if (card instanceof Level43SymbolItem && card.getId() != R.id.symbol
                            && ((Level43SymbolItem) card).getBackgroundImageRes() == symbol) {
                        player.tap(card);
                        break;
                    }
                }
                player.watch(1500);
            }
        });
        // The one number of the range the rules named that the grid does not show, set with - and + and sent.
        recipes.put(NumberCountFragment.class, player -> {
            // The first two digit runs in ruleText are the range bounds, so a rule naming 3 and 9
            // gives from = 3 and to = 9.
            java.util.regex.Matcher range = java.util.regex.Pattern.compile("\\d+").matcher((String) field(player, "ruleText"));
            range.find();
            int from = Integer.parseInt(range.group());
            range.find();
            int to = Integer.parseInt(range.group());
            java.util.Set<String> shown = new java.util.HashSet<>();
            // Every shown TextView text in the fragment's view goes into the set.
            collectTexts(player.current().getView(), shown);
            // The first number in the range that no shown text equals is the answer: range 3..9
            // with 3, 4, 5, 7, 8, 9 on show gives 6.
            for (int n = from; n <= to; n++) {
                if (!shown.contains(String.valueOf(n))) {
                    TextView count = player.activity.findViewById(R.id.counts_text_view);
                    // Each step compares the counter with the answer again and taps plus or minus,
                    // for at most 200 steps. OK follows, and the recipe returns after one answer.
                    for (int i = 0; i < 200 && !text(count).equals(String.valueOf(n)); i++) {
                        boolean up = Integer.parseInt(text(count)) < n;
                        player.tap(player.activity.findViewById(up ? R.id.plus_button : R.id.minus_button));
                        player.watch(100);
                    }
                    player.tap(player.activity.findViewById(R.id.ok_card_view));
                    player.watch(1500);
                    return;
                }
            }
        });
        // The circle that appeared first (as the player watched them come in).
        recipes.put(FlashTapFragment.class, player -> {
            // Waits up to 100 × 50 ms (5 s) for the fragment's canTap flag to turn true.
            for (int i = 0; i < 100 && !Boolean.TRUE.equals(field(player, "canTap")); i++) {
                player.watch(50);
            }
            // A further 1.5 s, then the view held in the fragment's targetTile field is tapped.
            player.watch(1500);
            player.tap((View) field(player, "targetTile"));
            player.watch(500);
        });
        // The first round asks for the biggest square.
        recipes.put(Level35Fragment.class, player -> {
            // The first TextView inside each CardView stands for its square. The largest text size
            // wins, and on a tie the earlier card is kept.
            View biggest = null;
            float size = 0;
            for (View card : player.touchable()) {
                TextView square = card instanceof CardView ? first(card, TextView.class) : null;
                if (square != null && square.getTextSize() > size) {
                    size = square.getTextSize();
                    biggest = card;
                }
            }
            player.tap(biggest);
            player.watch(500);
        });
        // The card in the colour the rule names (any other one when the rule says not to).
        recipes.put(ColorCardFragment.class, player -> {
            // colorNames and colorValues share keys: a name found in the rule gives its key, and
            // that key gives the colour.
            android.util.SparseArray<?> names = (android.util.SparseArray<?>) field(player, "colorNames");
            android.util.SparseArray<?> values = (android.util.SparseArray<?>) field(player, "colorValues");
            for (int item = 0; item < 8 && !player.roundEnded(); item++) {
                String rule = text(player.activity.findViewById(R.id.text_textView));
                Integer named = null;
                // When more than one name appears in the rule, the last match in index order is
                // kept.
                for (int i = 0; i < names.size(); i++) {
                    if (rule.contains(String.valueOf(names.valueAt(i)))) {
                        named = (Integer) values.get(names.keyAt(i));
                    }
                }
                // A rule starting with "Do not" flips the test below.
                boolean not = rule.startsWith("Do not");
                for (int id : new int[]{R.id.card_left, R.id.card_center, R.id.card_center_2, R.id.card_right}) {
                    CardView card = player.activity.findViewById(id);
                    // The comparison is XORed with not. Without "Do not", the first card whose
                    // colour equals the named one is tapped; with it, the first card whose colour
                    // differs. Cards are checked left, center, center_2, right.
                    if ((card.getCardBackgroundColor().getDefaultColor() == named) != not) {
                        player.tap(card);
                        break;
                    }
                }
                player.watch(1500);
            }
        });
        // For each lock shown, the card with its key (the placeholder pictures pair by name: "..._lock_r1_2" with "..._key_r1_2";
        // the lock is told by its colour, as the player sees it).
        recipes.put(LockKeyMatchFragment.class, player -> {
            for (int item = 0; item < 8 && !player.roundEnded(); item++) {
                // The 300 ms watch lets the next lock appear before its picture is read.
                player.watch(300);
                ImageView lock = player.activity.findViewById(R.id.symbol);
                // The lock's centre pixel stands for its colour. The drawable must be a
                // BitmapDrawable for the cast.
                int shown = centre(((android.graphics.drawable.BitmapDrawable) lock.getDrawable()).getBitmap());
                for (View card : player.touchable()) {
                    if (card instanceof Level43SymbolItem && card != lock) {
                        // Each candidate's key resource name becomes the matching lock name, which
                        // is looked up as a drawable. getIdentifier returns 0 when no such
                        // resource exists, and that card is skipped.
                        String key = player.activity.getResources().getResourceEntryName(((Level43SymbolItem) card).getBackgroundImageRes());
                        int lockId = player.activity.getResources().getIdentifier(key.replace("_key_", "_lock_"), "drawable",
                                player.activity.getPackageName());
                        // The lock resource is decoded and its centre pixel compared with the
                        // shown lock's. The first equal card is tapped.
                        if (lockId != 0 && centre(android.graphics.BitmapFactory.decodeResource(player.activity.getResources(), lockId)) == shown) {
                            player.tap(card);
                            break;
                        }
                    }
                }
                player.watch(1500);
            }
        });
        // The brightest card.
        recipes.put(ColorMatchFragment.class, player -> {
            // Brightness is red + green + blue, from 0 to 765, so white (765) beats yellow (255 +
            // 255 + 0 = 510). most starts at -1, so even a black card can be chosen. Ties keep the
            // first card.
            View brightest = null;
            int most = -1;
            for (View card : player.touchable()) {
                if (card instanceof CardView) {
                    int color = ((CardView) card).getCardBackgroundColor().getDefaultColor();
                    int light = android.graphics.Color.red(color) + android.graphics.Color.green(color) + android.graphics.Color.blue(color);
                    if (light > most) {
                        most = light;
                        brightest = card;
                    }
                }
            }
            player.tap(brightest);
            player.watch(500);
        });
        // Both numbered-picture levels share one recipe.
        for (Class<?> type : new Class<?>[]{Level109Fragment2.class, Level109Fragment4.class}) {
            recipes.put(type, LevelRecipesK::numberedPictures);
        }
    }

    /** Each top card sent (by its arrow) to the side whose pictures above include its picture. */
    private static void cardsToTheirSide(LevelPlayer player) {
        // Collects the resource ids of the left-side pictures. Only shown slots with a drawable
        // count.
        java.util.Set<Integer> left = new java.util.HashSet<>();
        for (int id : new int[]{R.id.imageleft_1, R.id.imageleft_2, R.id.imageleft_3, R.id.imageleft_4,
                R.id.imageleft_5, R.id.imageleft_6}) {
            ImageView image = player.activity.findViewById(id);
            if (image != null && image.isShown() && image.getDrawable() != null) {
                left.add(shadowOf(image.getDrawable()).getCreatedFromResId());
            }
        }
        ViewGroup stack = player.activity.findViewById(R.id.swipeStack);
        // At most 60 cards are handled, and the loop stops when the round ends or the stack is
        // empty. The top card is the stack's last child.
        for (int card = 0; card < 60 && !player.roundEnded() && stack.getChildCount() > 0; card++) {
            ImageView top = stack.getChildAt(stack.getChildCount() - 1).findViewById(R.id.imageView);
            // A card goes left only when its picture is in the left set. Any other card goes
            // right, by tapping the arrow rather than swiping.
            boolean toLeft = left.contains(shadowOf(top.getDrawable()).getCreatedFromResId());
            player.tap(player.activity.findViewById(toLeft ? R.id.left_arrow : R.id.right_arrow));
            player.watch(600);
        }
    }

    /**
     * For each item, the card that shows the square's item (the placeholder pictures are told
     * apart by name: the square's "..._correct", "..._original" or "..._center" is the card's "..._1").
     */
    private static void sameItemAsTheSquare(LevelPlayer player) {
        for (int item = 0; item < 6 && !player.roundEnded(); item++) {
            // Layouts without squareImageView are read from center_imageView instead.
            ImageView square = player.activity.findViewById(R.id.squareImageView);
            if (square == null) {
                square = player.activity.findViewById(R.id.center_imageView);
            }
            // An RImageView is read by its background image resource, any other ImageView by the
            // resource its drawable was created from.
            int shown = square instanceof RImageView ? ((RImageView) square).getBackgroundImageRes()
                    : shadowOf(square.getDrawable()).getCreatedFromResId();
            // Only a name ending in _correct, _original or _center changes: for example
            // "item_correct" becomes "item_1". Other names stay as they are.
            String wanted = player.activity.getResources().getResourceEntryName(shown).replaceAll("_(correct|original|center)$", "_1");
            // Only the first of the four cards whose background resource has the wanted name is
            // tapped. At most six items are answered.
            for (int id : new int[]{R.id.card1, R.id.card2, R.id.card3, R.id.card4}) {
                RImageView card = player.activity.findViewById(id);
                if (player.activity.getResources().getResourceEntryName(card.getBackgroundImageRes()).equals(wanted)) {
                    player.tap(card);
                    break;
                }
            }
            player.watch(1500);
        }
    }

    /** The picture to memorise; once the pictures are laid out, the same one is tapped. */
    private static void memorisedPicture(LevelPlayer player) {
        // The memorised value is a resource id, read as in sameItemAsTheSquare.
        View shown = player.activity.findViewById(R.id.imageView);
        int memorised = shown instanceof RImageView ? ((RImageView) shown).getBackgroundImageRes()
                : shadowOf(((ImageView) shown).getDrawable()).getCreatedFromResId();
        // Tapping the shown picture, then watching 2.5 s, comes before the laid-out pictures are
        // read.
        player.tap(shown);
        player.watch(2500);
        for (View card : player.touchable()) {
            // The first other RImageView with the same background resource is tapped.
            if (card != shown && card instanceof RImageView && ((RImageView) card).getBackgroundImageRes() == memorised) {
                player.tap(card);
                break;
            }
        }
        player.watch(1000);
    }

    /** The card that shows the sum's value, for each sum of the round. */
    private static void answerTheSums(LevelPlayer player) {
        // At most five questions. The question text is evaluated and turned back into text: "12 ÷
        // 4 + 1" gives 4, so the card showing "4" is tapped.
        for (int question = 0; question < 5 && !player.roundEnded(); question++) {
            String answer = String.valueOf(sum(text(player.activity.findViewById(R.id.text_textView))));
            tapCardOfAnswer(player, answer);
            player.watch(2000);
        }
    }

    /** Once the cards are turned (the ready field), the cards that were shown in the colour asked for (as the player watched them). */
    private static void tapRememberedCards(LevelPlayer player, String ready) {
        // Polls the named boolean field of the fragment every 100 ms, for up to 200 polls (20 s).
        for (int i = 0; i < 200 && !Boolean.TRUE.equals(field(player, ready)); i++) {
            player.watch(100);
        }
        // targetIds is copied before the loop, so taps that change the fragment's collection do
        // not disturb this iteration. Each element is used as a view id.
        for (Object id : new java.util.ArrayList<>((java.util.Collection<?>) field(player, "targetIds"))) {
            player.tap(player.activity.findViewById((Integer) id));
        }
        player.watch(3000);
    }

    /** The answer cards card1..card4 answer with the texts textView1..textView4. */
    private static void tapCardOfAnswer(LevelPlayer player, String answer) {
        // The two arrays pair by index. The first text equal to the answer picks its card, and no
        // match taps nothing.
        int[] texts = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4};
        int[] cards = {R.id.card1, R.id.card2, R.id.card3, R.id.card4};
        for (int i = 0; i < 4; i++) {
            if (answer.equals(text(player.activity.findViewById(texts[i])))) {
                player.tap(player.activity.findViewById(cards[i]));
                return;
            }
        }
    }

    /** The cards show their pictures numbered in order; once they are shuffled, they are tapped in that order. */
    private static void numberedPictures(LevelPlayer player) {
        // Maps each card's number label (second child text) to its picture (first child's
        // background resource). Only cards whose first child is a SquareImageView count.
        Map<String, Integer> order = new HashMap<>();
        View anyCard = null;
        for (View card : player.touchable()) {
            if (card instanceof ViewGroup && ((ViewGroup) card).getChildAt(0) instanceof SquareImageView) {
                order.put(text(((ViewGroup) card).getChildAt(1)), ((SquareImageView) ((ViewGroup) card).getChildAt(0)).getBackgroundImageRes());
                anyCard = card;
            }
        }
        // One tap on a card, then a 3 s watch, lets the cards be shuffled before they are read
        // again.
        player.tap(anyCard);
        player.watch(3000);
        // For numbers 1 up to the count of labels, the card whose picture matches that number's
        // picture is tapped.
        for (int number = 1; number <= order.size() && !player.roundEnded(); number++) {
            for (View card : player.touchable()) {
                if (card instanceof ViewGroup && ((ViewGroup) card).getChildAt(0) instanceof SquareImageView
                        && ((SquareImageView) ((ViewGroup) card).getChildAt(0)).getBackgroundImageRes() == order.get(String.valueOf(number))) {
                    player.tap(card);
                    break;
                }
            }
        }
        player.watch(500);
    }

    /** Taps the field and types the text on the keyboard. */
    private static void type(LevelPlayer player, EditText field, String text) {
        // After the tap, focus is requested explicitly so the key events reach this field.
        player.tap(field);
        field.requestFocus();
        for (char c : text.toCharArray()) {
            // Only digits are expected. KEYCODE_0..KEYCODE_9 are consecutive, so '7' gives
            // KEYCODE_0 + 7, which is KEYCODE_7.
            int code = KeyEvent.KEYCODE_0 + (c - '0');
            // A down and an up event per digit go through the decor view, which passes them to the
            // focused field.
            player.activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            player.activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        // The idle lets the typed text be applied before the next step.
        LevelPlayer.idle(100);
    }

    /** The touchable view that shows the label (itself or its first text). */
    private static View key(LevelPlayer player, String label) {
        // The first touchable whose first TextView, itself or a descendant, shows the label wins.
        // EditTexts are skipped so typed fields are never taken for keys.
        for (View view : player.touchable()) {
            TextView shown = first(view, TextView.class);
            if (shown != null && !(shown instanceof EditText) && label.equals(text(shown))) {
                return view;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /**
     * Depth-first walk. A shown TextView's trimmed text is added; isShown also checks ancestors,
     * so text inside hidden groups is left out.
     */
    private static void collectTexts(View view, java.util.Set<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(text(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Integer halves pick the middle pixel: a 5 × 4 bitmap gives (2, 2).
     */
    private static int centre(android.graphics.Bitmap picture) {
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    /**
     * Pre-order, depth-first search: the view itself if it has the type, else the first match
     * among its children in child order, else null.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Trimmed, so padded texts compare equal. Any TextView subclass, such as EditText or Button,
     * counts; any other view gives null.
     */
    private static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString().trim() : null;
    }

    /** The text of a card's first child, or null. */
    private static String cellText(View cell) {
        // A view that is not a ViewGroup, or has no children, gives null.
        return cell instanceof ViewGroup && ((ViewGroup) cell).getChildCount() > 0 ? text(((ViewGroup) cell).getChildAt(0)) : null;
    }

    /** The value of a sum such as "5 + 6 - 9" (x, × and ÷ before + and -). */
    private static int sum(String expression) {
        // total holds the finished terms, term the current product or quotient, sign the sign of
        // term, and operator how the next number joins term.
        int total = 0;
        int term = 0;
        int sign = 1;
        String operator = "+";
        // Spaces are put around each operator and the text split on whitespace, so "5+6-9" and "5
        // + 6 - 9" give the same tokens.
        for (String token : expression.replaceAll("([-+x×*÷/])", " $1 ").trim().split("\\s+")) {
            // A plus or minus closes the current term into total and starts a new one. A leading
            // "-3" works: total gets 0 and then sign becomes -1.
            if (token.equals("+") || token.equals("-")) {
                total += sign * term;
                sign = token.equals("+") ? 1 : -1;
                operator = "+";
            } else if (token.equals("x") || token.equals("×") || token.equals("*")) {
                operator = "x";
            } else if (token.equals("÷") || token.equals("/")) {
                operator = "/";
            } else {
                int value = Integer.parseInt(token);
                // For example, "2 + 3 x 4 - 6 ÷ 2": term 2, then total 2; term 3 × 4 = 12, then
                // total 14 and sign -1; term 6 ÷ 2 = 3; the result is 14 - 3 = 11. Division
                // truncates toward zero.
                term = operator.equals("x") ? term * value : operator.equals("/") ? term / value : value;
            }
        }
        // The last term is never followed by an operator, so it is added here.
        return total + sign * term;
    }

    /**
     * A finger put on the middle of the view and held there (through the window, as
     * LevelPlayer.swipe touches) until done says so, then lifted.
     */
    private static void hold(LevelPlayer player, View view, java.util.function.BooleanSupplier done, long maxMillis) {
        // Window coordinates of the view's centre, where the touch goes down and up.
        int[] place = new int[2];
        view.getLocationInWindow(place);
        float x = place[0] + view.getWidth() / 2f;
        float y = place[1] + view.getHeight() / 2f;
        View window = player.activity.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        // The hold counts as one tap in the player's tap tally.
        player.taps++;
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Checks done every 5 ms of idle, up to maxMillis counted in those steps rather than real
        // time.
        for (long held = 0; held < maxMillis && !done.getAsBoolean(); held += 5) {
            LevelPlayer.idle(5);
        }
        // The up event keeps the down event's start time, so both form one gesture.
        window.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The idle lets work posted by the release run.
        LevelPlayer.idle(0);
    }

    /** A value the game showed the player (its rules), read from the game's field. */
    private static Object field(LevelPlayer player, String name) {
        // Reads the named field of the fragment currently played.
        return value(player.current(), name);
    }

    /** A field's value (what a view shows, or what the game showed). */
    private static Object value(Object owner, String name) {
        return LevelPlayer.field(owner, name);
    }

    private static int number(LevelPlayer player, int id) {
        // Parses the trimmed text of the view. Non-numeric text throws NumberFormatException.
        return Integer.parseInt(((TextView) player.activity.findViewById(id)).getText().toString().trim());
    }

    /** Taps the card whose picture no other card shows. */
    private static void tapSingleCard(LevelPlayer player) {
        // Counts each picture among cards whose first child is an RImageView. With pictures A, A,
        // B, A the card showing B is tapped, and the recipe returns after one tap.
        Map<Integer, Integer> counts = new HashMap<>();
        List<View> cards = player.touchable();
        for (View card : cards) {
            Integer picture = cardPicture(card);
            if (picture != null) {
                counts.merge(picture, 1, Integer::sum);
            }
        }
        for (View card : cards) {
            Integer picture = cardPicture(card);
            if (picture != null && counts.get(picture) == 1) {
                player.tap(card);
                player.watch(500);
                return;
            }
        }
    }

    private static Integer cardPicture(View card) {
        // Cards without an RImageView as first child give null and are left out of the count.
        if (card instanceof ViewGroup && ((ViewGroup) card).getChildCount() > 0
                && ((ViewGroup) card).getChildAt(0) instanceof RImageView) {
            return ((RImageView) ((ViewGroup) card).getChildAt(0)).getBackgroundImageRes();
        }
        return null;
    }

    /** Each pair of pictures in turn: the true card when the two are the same, the false card when not. */
    private static void sameOrNot(LevelPlayer player) {
        // At most 12 pairs. The pictures are compared by the resource ids their drawables were
        // created from, with a 1.5 s watch for the next pair.
        for (int card = 0; card < 12 && !player.roundEnded(); card++) {
            boolean same = picture(player, R.id.imageView1) == picture(player, R.id.imageView2);
            player.tap(player.activity.findViewById(same ? R.id.true_card_view : R.id.false_card_view));
            player.watch(1500);
        }
    }

    private static int picture(LevelPlayer player, int id) {
        // The id is the resource Robolectric's shadow recorded when the drawable was created. The
        // view must be an ImageView for the cast.
        return shadowOf(((ImageView) player.activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
