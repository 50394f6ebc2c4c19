/*
 * A multiplayer true-or-false card level in four rounds. Each card pairs a formatted statement
 * about coloured shapes with an image, and the player taps the true or the false card view.
 * initViews builds four fixed card pools once. For each round, prepareRound shuffles them and
 * fills cardsByIndex under keys 1..cardCount, and startRound passes the round texts to the
 * callback. onClick scores the tap against the card's flag: a right answer moves on through
 * animateToNextCard and showNextCard, and a wrong one ends the round through animateWrongAnswer.
 * The flags busy, roundEnded and tapEnabled gate every tap between animations and rounds.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level4Fragment extends MultiplayerLevelFragment implements View.OnClickListener {
    /**
     * Card pools filled in initViews and reordered by Collections.shuffle in prepareRound. Rounds
     * 1 and 2 read pool1 and pool2, round 3 reads pool3 and pool4, and any later round reads all
     * four.
     */
    private List<Card> pool1, pool2, pool3, pool4;
    private View cardContainer;
    private TextView progressText;
    private TextView questionText;
    private ImageView cardImage;

    /**
     * One statement shown to the player, with the drawable displayed beside it; correct is true
     * when tapping the true view is the right answer and false when tapping the false view is.
     */
    private class Card {
        private String text;
        private int imageRes;
        private boolean correct;

        public Card(String text, int imageRes, boolean correct) {
            this.text = text;
            this.imageRes = imageRes;
            this.correct = correct;
        }
    }

    /**
     * Cards of the current round keyed from 1 up to cardCount; key 0 is never filled, because
     * showNextCard increments currentIndex before reading.
     */
    private SparseArray<Card> cardsByIndex;
    /**
     * Key of the card on screen: prepareRound sets it to 0, so the first showNextCard call shows
     * key 1.
     */
    private int currentIndex;
    /**
     * Number of cards in the current round (6 in round 1, 7 afterwards); a right answer given
     * while currentIndex equals it finishes the round.
     */
    private int cardCount;
    /**
     * used to prevent inputs while an animation is running
     */
    private boolean busy;


    private TextView tapToContinueTextView;
    /**
     * Becomes true one second after a wrong answer and false again in nextRound; while roundEnded
     * is set, a tap calls showWaitingFailed only when this is true.
     */
    private boolean tapEnabled;
    /**
     * Shows "X" only while the wrong-answer zoom animations run, and is emptied again afterwards
     * and in prepareRound.
     */
    private TextView wrongMark;

    /**
     * Ends the round after a wrong tap. It sets roundEnded, schedules tapEnabled, then runs a
     * zoom-in on the "X" mark followed by a zoom-out, sending the round result as the zoom-out
     * starts. busy, set by onClick, is left true, so input stays routed through the roundEnded
     * branch until a new round is prepared.
     */
    private void animateWrongAnswer() {


        try {
            // If the fragment is detached, nothing is animated or sent.
            if (!isAdded())
                return;

            // Set before any animation starts, so taps that arrive during the zoom are treated as
            // tap-to-continue taps and are not scored.
            roundEnded = true;

            // allow tapping to continue only after a short delay
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tapEnabled = true;
                }
            }, 1000);

            // Raised above its siblings so the mark is drawn over the card views.
            wrongMark.bringToFront();
            wrongMark.setText("X");

            Animation zoomIn = BaseLevelFragment.createZoomInAnimation();
            zoomIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Created inside onAnimationEnd so the zoom-out begins only once the zoom-in
                    // has completed.
                    Animation zoomOut = BaseLevelFragment.createZoomOutAnimation();
                    zoomOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            try {

                                // The result is sent and the prompt shown at the start of the
                                // zoom-out; the try block logs a failure here without stopping the
                                // rest of the animation chain.
                                finishRoundAndSend();

                                tapToContinueTextView.setVisibility(View.VISIBLE);

                            } catch (Throwable throwable) {
                                Logger.logException(throwable, "failed MultiPlayerLevel4Fragment");
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                // Emptied once the zoom-out finishes, so no mark remains visible
                                // while the player waits.
                                wrongMark.setText("");
                            } catch (Throwable throwable) {
                                Logger.logException(throwable, "failed MultiPlayerLevel4Fragment");
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    wrongMark.startAnimation(zoomOut);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            wrongMark.startAnimation(zoomIn);
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in animatingWrong in Level4Fragment");
        }
    }


    /**
     * Plain List.get on the shuffled pool, so position 0..size-1 is required; pool1 and pool2 hold
     * 16 cards each, and pool3 and pool4 hold 21 each. An out-of-range index throws, and
     * prepareRound catches and logs it.
     */
    private Card getPool1Card(int index) {
        return pool1.get(index);
    }

    private Card getPool2Card(int index) {
        return pool2.get(index);
    }

    private Card getPool3Card(int index) {
        return pool3.get(index);
    }

    private Card getPool4Card(int index) {
        return pool4.get(index);
    }

    /**
     * Moves a view from its place to one parent width to the left in 200 ms, speeding up.
     * fillAfter keeps the view off-screen until a slide-in replaces the animation. A new instance
     * is built on each call, so each view animated by animateToNextCard gets its own.
     */
    private Animation makeSlideOutAnimation() {
        TranslateAnimation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, -1f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
        translate.setRepeatCount(0);
        translate.setDuration(200);
        translate.setFillAfter(true);
        translate.setInterpolator(new AccelerateInterpolator());
        return translate;
    }

    /**
     * Moves a view from one parent width to the right back to its place in 250 ms, slowing down,
     * and keeps the end position. Together with the slide-out, a card change takes 200 + 250 = 450
     * ms.
     */
    private Animation makeSlideInAnimation() {
        Animation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
        translate.setDuration(250);
        translate.setInterpolator(new DecelerateInterpolator());
        translate.setFillAfter(true);
        return translate;
    }


    /**
     * One-time setup, run only while onCreateView is inflating rootView for the first time. It
     * looks up the views, applies the app typeface, registers this fragment as the listener of
     * both answer views, and builds the four card pools from string resources. It also creates
     * random, which prepareRound uses to mix pools and pick slots.
     */
    private void initViews() {
        wrongMark = (TextView) rootView.findViewById(R.id.text_view_wrong);
        progressText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(progressText);

        cardContainer = rootView.findViewById(R.id.linearLayout1);

        cardsByIndex = new SparseArray<Card>();
        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        questionText = (TextView) rootView.findViewById(R.id.text_textView);
        // The typeface is applied only when the layout contains this view.
        if (questionText != null) {
            questionText.setTypeface(AppPreferences.font);
        }

        cardImage = (ImageView) rootView.findViewById(R.id.imageView);


        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }

        // Both answer views share onClick, which tells them apart by id; any other view that
        // reaches onClick is scored only as a tap-to-continue.
        rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
        rootView.findViewById(R.id.true_card_view).setOnClickListener(this);


        // Colour-shape names and the two bare shape names, loaded once and substituted into the
        // format strings below.
        String red_square = getString(R.string.level4_red_square);
        String black_square = getString(R.string.level4_black_square);
        String blue_square = getString(R.string.level4_blue_square);
        String brown_square = getString(R.string.level4_brown_square);
        String green_square = getString(R.string.level4_green_square);
        String orange_square = getString(R.string.level4_orange_square);
        String purple_square = getString(R.string.level4_purple_square);
        String red_circle = getString(R.string.level4_red_circle);
        String black_circle = getString(R.string.level4_black_circle);
        String blue_circle = getString(R.string.level4_blue_circle);
        String brown_circle = getString(R.string.level4_brown_circle);
        String green_circle = getString(R.string.level4_green_circle);
        String orange_circle = getString(R.string.level4_orange_circle);
        String purple_circle = getString(R.string.level4_purple_circle);
        String circle = getString(R.string.level4_circle);
        String square = getString(R.string.level4_square);


        /** generate pool 1 */
        pool1 = new ArrayList<Card>();
        // Pool 1 uses the single-option templates: one coloured-shape name plus one shape name per
        // card, combined with the drawable and a fixed correct flag. Shuffling changes only the
        // order, never the pairings.
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), red_circle, circle), R.drawable.level40_circle_red, false));
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), red_square, square), R.drawable.level40_circle_red, false));
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), blue_circle, circle), R.drawable.level40_circle_blue, false));
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), blue_circle, circle), R.drawable.level40_circle_black, false));
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), green_square, square), R.drawable.level40_circle_green, true));
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), green_circle, circle), R.drawable.level40_circle_green, true));
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), purple_circle, circle), R.drawable.level40_circle_purple, false));
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), purple_square, square), R.drawable.level40_square_purple, true));
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), orange_circle, circle), R.drawable.level40_circle_orange, false));
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), orange_circle, circle), R.drawable.level40_circle_orange, true));
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), brown_circle, circle), R.drawable.level40_circle_brown, false));
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), brown_square, square), R.drawable.level40_circle_brown, false));
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), black_circle, circle), R.drawable.level40_circle_black, false));
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), black_square, square), R.drawable.level40_square_black, true));
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), red_circle, circle), R.drawable.level40_circle_purple, true));
        pool1.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), blue_square, square), R.drawable.level40_circle_orange, false));

        /** generate pool 2 */
        pool2 = new ArrayList<Card>();
        // Pool 2 reuses pool 1's statements in the same order but pairs many of them with
        // different drawables and flags.
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), red_circle, circle), R.drawable.level40_square_red, true));
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), red_square, square), R.drawable.level40_circle_red, false));
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), blue_circle, circle), R.drawable.level40_square_blue, true));
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), blue_circle, circle), R.drawable.level40_square_blue, false));
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), green_square, square), R.drawable.level40_square_green, false));
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), green_circle, circle), R.drawable.level40_circle_green, true));
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), purple_circle, circle), R.drawable.level40_square_purple, true));
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), purple_square, square), R.drawable.level40_square_purple, true));
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), orange_circle, circle), R.drawable.level40_square_orange, true));
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), orange_circle, circle), R.drawable.level40_circle_orange, true));
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), brown_circle, circle), R.drawable.level40_square_brown, true));
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), brown_square, square), R.drawable.level40_square_brown, true));
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), black_circle, circle), R.drawable.level40_square_black, true));
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), black_square, square), R.drawable.level40_square_black, true));
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape), red_circle, circle), R.drawable.level40_square_purple, true));
        pool2.add(new Card(String.format(getString(R.string.level4_it_is_color_shape), blue_square, square), R.drawable.level40_square_orange, false));

        /** generate pool 3 */
        pool3 = new ArrayList<Card>();
        // Pool 3 uses the two-option templates with four arguments (colour-shape, shape,
        // colour-shape, shape). All of its cards are flagged true except one.
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), black_circle, circle, red_circle, circle), R.drawable.level40_circle_red, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), red_circle, circle, purple_circle, circle), R.drawable.level40_circle_purple, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), green_circle, circle, orange_circle, circle), R.drawable.level40_circle_green, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), blue_circle, circle, brown_circle, circle), R.drawable.level40_circle_blue, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), orange_circle, circle, red_circle, circle), R.drawable.level40_circle_red, true));

        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), black_circle, circle, red_circle, circle), R.drawable.level40_circle_blue, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), blue_circle, circle, orange_circle, circle), R.drawable.level40_square_blue, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), green_circle, circle, black_circle, circle), R.drawable.level40_square_green, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_square, square, blue_square, square), R.drawable.level40_circle_blue, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_square, square, orange_square, square), R.drawable.level40_circle_orange, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), orange_square, square, orange_square, square), R.drawable.level40_circle_orange, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_square, square, green_square, square), R.drawable.level40_circle_black, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_square, square, black_square, square), R.drawable.level40_circle_green, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), black_square, square, red_circle, circle), R.drawable.level40_circle_blue, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), blue_circle, circle, orange_square, square), R.drawable.level40_square_blue, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), green_circle, circle, black_square, square), R.drawable.level40_square_green, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_circle, circle, blue_square, square), R.drawable.level40_circle_blue, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_circle, circle, orange_square, square), R.drawable.level40_circle_orange, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), orange_square, square, orange_square, square), R.drawable.level40_square_orange, false));

        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_circle, circle, green_square, square), R.drawable.level40_circle_black, true));
        pool3.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_circle, circle, black_square, square), R.drawable.level40_circle_green, true));


        /** generate pool 4 */
        pool4 = new ArrayList<Card>();
        // Pool 4 uses the same two-option templates, and every card in it is flagged false, so the
        // false view is always the right answer for these cards.
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), blue_circle, circle, red_circle, circle), R.drawable.level40_circle_black, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), red_circle, circle, purple_circle, circle), R.drawable.level40_circle_orange, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), green_circle, circle, orange_circle, circle), R.drawable.level40_circle_black, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), blue_circle, circle, brown_circle, circle), R.drawable.level40_circle_green, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), orange_circle, circle, red_circle, circle), R.drawable.level40_square_red, false));

        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), black_circle, circle, red_circle, circle), R.drawable.level40_circle_black, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), blue_circle, circle, orange_circle, circle), R.drawable.level40_circle_orange, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), green_circle, circle, black_circle, circle), R.drawable.level40_circle_green, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_square, square, blue_square, square), R.drawable.level40_square_brown, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_square, square, orange_square, square), R.drawable.level40_square_purple, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), orange_square, square, green_square, square), R.drawable.level40_square_green, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_square, square, green_square, square), R.drawable.level40_square_green, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_square, square, black_square, square), R.drawable.level40_square_black, false));

        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), black_circle, circle, red_square, square), R.drawable.level40_circle_black, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), blue_square, square, orange_circle, circle), R.drawable.level40_circle_orange, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), green_circle, circle, black_square, square), R.drawable.level40_circle_green, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_square, square, blue_circle, circle), R.drawable.level40_square_brown, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_square, square, orange_circle, circle), R.drawable.level40_square_purple, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), orange_circle, circle, green_square, square), R.drawable.level40_square_green, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_circle, circle, green_square, square), R.drawable.level40_square_green, false));
        pool4.add(new Card(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_circle, circle, black_square, square), R.drawable.level40_square_black, false));
    }

    /**
     * Advances to the next key and shows that card's text and image. It also writes the progress
     * as "current \ total": the Java literal " \\ " produces a single backslash, so the third card
     * of seven reads "3 \ 7". onClick calls the card change only while currentIndex is below
     * cardCount, so the lookup stays within the filled keys.
     */
    private void showNextCard() {
        currentIndex++;
        Card card = cardsByIndex.get(currentIndex);
        questionText.setText(card.text);
        cardImage.setImageResource(card.imageRes);

        progressText.setText(currentIndex + " \\ " + cardCount);
    }

    /**
     * generates random {@code int} value between min <= x <= max
     */
    private int randomBetween(int min, int max) {
        // nextInt(n) yields 0..n-1; for (1, 7) that is nextInt(7) + 1, giving 1..7. max must not
        // be below min.
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * generates random {@code int} value between min <= x <= max that is none of the excluded values
     */
    private int randomExcluding(int min, int max, int... excluded) {
        // Draws from the range and, if the draw matches any excluded value, draws again through
        // recursion. For (1, 7, 3), each draw succeeds with probability 6/7.
        int r = randomBetween(min, max);
        for (int i : excluded)
            if (r == i)
                return randomExcluding(min, max, excluded);
        return r;
    }

    /**
     * Moves to the next round. It increments currentRound, resets the card position and map, hides
     * the tap prompt, picks the round's cards, and sets the header, rule and tap-to-continue texts
     * that startRound hands to the callback. Rounds 1 to 3 have their own branches, and round 4
     * and any higher number take the last branch. busy is cleared only at the end, so a failure
     * part-way through leaves input blocked, and the exception is logged.
     */
    private void prepareRound() {
        try {
            currentRound++;
            currentIndex = 0;
            cardsByIndex.clear();
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            if (currentRound == 1) {
                Collections.shuffle(pool1);
                cardCount = 6;

                // The first round is headed by the level title, and later rounds by the
                // congratulation string.
                headerText = getLevelTitle();
                ruleText = getString(R.string.level4_rule);
                tapToContinueText = getString(R.string.level33_tap_to_continue);

                // Slot i takes the card at position i of the shuffled pool1, for i = 1..6.
                for (int i = 1; i < 6 + 1; i++) {
                    // insert 6 cards from pool1 into cardsByIndex
                    cardsByIndex.put(i, getPool1Card(i));
                }
            } else if (currentRound == 2) {
                Collections.shuffle(pool2);
                cardCount = 7;
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level4_rule);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                for (int i = 1; i < 7 + 1; i++) {
                    // insert 7 cards from pool2 into cardsByIndex
                    cardsByIndex.put(i, getPool2Card(i));
                }
            } else if (currentRound == 3) {
                Collections.shuffle(pool3);
                cardCount = 7;
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level4_rule);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                // Each of the 7 slots independently takes, with equal chance, the card at the same
                // position of pool3 or of pool4.
                for (int i = 1; i < 7 + 1; i++) {
                    // insert 7 cards from either pool3 or pool4 into cardsByIndex
                    if (random.nextBoolean())
                        cardsByIndex.put(i, getPool3Card(i));
                    else
                        cardsByIndex.put(i, getPool4Card(i));
                }
                // Forces one slot to come from pool3 and a different slot from pool4, overriding
                // the coin flips there. For example, rightIndex 3 and wrongIndex 5 put pool3's
                // third-position card in slot 3 and pool4's fifth-position card in slot 5, so the
                // round always mixes both pools.
                int rightIndex = randomBetween(1, 7);
                int wrongIndex = randomExcluding(1, 7, rightIndex);

                cardsByIndex.put(rightIndex, getPool3Card(rightIndex));
                cardsByIndex.put(wrongIndex, getPool4Card(wrongIndex));
            } else {
                Collections.shuffle(pool1);
                Collections.shuffle(pool2);
                Collections.shuffle(pool3);
                Collections.shuffle(pool4);
                cardCount = 7;
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level4_rule);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                // Slots 1..6 each draw a pool with nextInt(4): 0 selects pool3, 1 pool4, 2 pool1
                // and 3 pool2, each with probability 1/4, and the slot takes that pool's card at
                // position i.
                for (int i = 1; i < 6 + 1; i++) {
                    // insert 6 random card from either pool1/pool2/pool3/pool4 into cardsByIndex
                    int index = random.nextInt(4);
                    if (index == 0)
                        cardsByIndex.put(i, getPool3Card(i));
                    else if (index == 1)
                        cardsByIndex.put(i, getPool4Card(i));
                    else if (index == 2)
                        cardsByIndex.put(i, getPool1Card(i));
                    else
                        cardsByIndex.put(i, getPool2Card(i));
                }

                // insert a fixed 7th card with the level4_you_love_skillz text
                cardsByIndex.put(7, new Card(getString(R.string.level4_you_love_skillz), R.drawable.brain, true));
            }

            roundText = getRoundText();
            // Clears any "X" left from a previous wrong answer.
            wrongMark.setText("");

            // Re-opens input, which was left blocked after the last correct tap or after a wrong
            // answer.
            busy = false;
        } catch (Throwable throwable) {
            Logger.logException(throwable, "nextRules() MultiPlayerLevel4Fragment");
        }
    }


    /**
     * Slides the card container, image and text out to the left, swaps in the next card, and
     * slides them back in from the right. Only the text's animations carry listeners, so the text
     * drives the timing. busy stays true from onClick until the text's slide-in ends, which makes
     * taps during the 450 ms transition do nothing.
     */
    private void animateToNextCard() {
        // slide out and in the card container
        cardContainer.startAnimation(makeSlideOutAnimation());
        cardImage.startAnimation(makeSlideOutAnimation());
        Animation slideOutAnim = makeSlideOutAnimation();
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // show the next card's text
                showNextCard();
                cardContainer.startAnimation(makeSlideInAnimation());

                // show the next card's image
                cardImage.startAnimation(makeSlideInAnimation());
                Animation slideInAnim = makeSlideInAnimation();
                slideInAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // only return control after slide in animation ends
                        busy = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                questionText.startAnimation(slideInAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        questionText.startAnimation(slideOutAnim);
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level4, container, false);

            // The root view also forwards taps to onClick, so once a round has ended, a tap
            // anywhere on the screen can continue.
            rootView.setOnClickListener(this);
            initScores();

            levelNumber = 4;
            // Compared with currentRound in onClick to detect that the last round has been
            // finished.
            totalRounds = 4;
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback)
            callback = (GameCallback) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback)
            callback = (GameCallback) activity;
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded())
                return;
            if (roundEnded) {
                if (tapEnabled)
                    showWaitingFailed();
            } else {
                if (busy)
                    return;

                // Set before scoring, so a second tap arriving before the transition finishes is
                // dropped.
                busy = true;

                boolean right = false;
                // For example, a card flagged false gives right = false for the true view and
                // right = !false = true for the false view.
                if (v.getId() == R.id.true_card_view)
                    right = cardsByIndex.get(currentIndex).correct;
                else if (v.getId() == R.id.false_card_view)
                    right = !cardsByIndex.get(currentIndex).correct;
                else {
                    // Taps on views other than the two answer views (such as the root view)
                    // release the lock without scoring.
                    busy = false;
                    return;
                }

                if (right) {
                    if (currentIndex == cardCount) {
                        if (currentRound == totalRounds) {
                            // elapsedTicks comes from outside this file; it is stored and sent
                            // before the win screen is shown.
                            saveMeCount = elapsedTicks;
                            sendSaveMeCount();
                            showWaitingWon();
                        } else {

                            // busy stays true here; the prepareRound call inside startRound clears
                            // it.
                            startRound();
                        }
                    } else
                        animateToNextCard();

                } else {

                    animateWrongAnswer();
                }

            }
        }catch (Throwable throwable){
            Logger.logException(throwable,"onClick Level4Fragment");
        }

    }

    @Override
    public void startRound() {
        try {
            super.startRound();
            prepareRound();
            callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
        } catch (Throwable throwable) {
            Logger.reportException(throwable, "MultiplayerLevel4Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {

    }

    @Override
    public void nextRound() {
        try {
            showNextCard();

            tapEnabled = false;
            // show the next card's text
            cardContainer.startAnimation(makeSlideInAnimation());
            questionText.startAnimation(makeSlideInAnimation());
            // show the next card's image
            cardImage.startAnimation(makeSlideInAnimation());
            busy = false;
        } catch (Throwable throwable) {
            Logger.reportException(throwable, "Exception in nextRound in Level40Fragment", true);
        }
    }


    @Override
    public void restartRound(boolean didFinishFail)
    {
        try {
            // currentRound is adjusted after the superclass call and before startRound; the
            // prepareRound call inside startRound adds one again.
            super.restartRound(didFinishFail);
            // A failed finish steps back one round so that the same round is replayed: a failure
            // in round 3 sets currentRound to 2, and prepareRound raises it back to 3. Otherwise
            // the counter returns to 0 and play restarts at round 1.
            if(didFinishFail)
                currentRound-=1;
            else
            currentRound = 0;
            // Cleared so that taps are scored again once the new round's cards are shown.
            roundEnded = false;
            startRound();
        } catch (Throwable throwable) {
            Logger.logException(throwable,"Exception in initForTryAgain:");
        }
    }

    @Override
    public void calculateStars() {

    }
}
