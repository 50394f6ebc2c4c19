/*
 * Runs a four-round multiplayer level on a 12 by 7 grid of cards: every card shows a decoy
 * character except one random card showing the round's target. startRound calls showNextRound to
 * pick the target card and fill the texts, then passes the header and rule texts to the callback;
 * nextRound later zooms the cards in, and resetListener clears the animating flag when that ends.
 * A correct tap records the elapsed ticks, and the zoom-out's wrongListener then starts the next
 * round or, after the last round, calls showWaitingWon. A wrong tap runs showWrongAnswer, and a
 * later tap zooms the cards out towards showWaitingFailed. The flags inputEnabled, animating,
 * roundEnded and roundReady decide which of these stages a tap can reach.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.UiHandler;

public class MultiplayerLevel1Fragment extends MultiplayerLevelFragment implements OnClickListener {

    /**
     * Overlay that shows wrongMessage after a miss; it is cleared again when its zoom-out ends and
     * at each round setup.
     */
    private TextView wrongTextView;
    /**
     * Filled in createBoard in the same row-major order as cardViews, so index row * 7 + col names
     * the same card in both lists (84 entries).
     */
    private ArrayList<TextView> cardTextViews;
    private ArrayList<CardView> cardViews;
    /**
     * Used for the zoom-out that follows a missed round; when it ends it calls showWaitingFailed.
     */
    private Animation.AnimationListener nextRoundListener;
    /**
     * resetListener ends the zoom-in started by nextRound; wrongListener ends the zoom-out that
     * follows a correct tap.
     */
    private Animation.AnimationListener resetListener, wrongListener;
    private CardAnimator cardAnimator;

    private String wrongMessage;

    /**
     * Index of the card holding this round's target in cardTextViews, from 0 to 83; it keeps its
     * value after the round so its colour can be reset later.
     */
    private int selectedIndex;
    private boolean inputEnabled;
    /**
     * Becomes true one second after a miss; onClick ignores taps on an ended round until then.
     */
    private boolean roundReady = false;

    /**
     * True while the cards animate or while a tap is being handled; onClick ignores card taps
     * while it is set.
     */
    private boolean animating = false;

    /**
     * Keyed by round number 1 to 4, paired key by key with decoyDigits; any other round number
     * looks up null.
     */
    private HashMap<Integer, String> targetDigits;
    private HashMap<Integer, String> decoyDigits;

    @Override
    public void calculateStars() {
        //no code here
    }

    /**
     * Sets the level number and round count before any view exists; the wrong-answer text is read
     * once here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        levelNumber = 1;
        totalRounds = 4;
        wrongMessage = getString(R.string.wrong_upper_two_exclam);
    }

    /**
     * The board is built only on the first inflation; rootView is kept, so a later call reuses the
     * same grid and only resets the progress bar and reapplies the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level1, container, false);
            initScores();
            createBoard();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Builds 12 weighted rows of 7 cards inside the board layout and registers this fragment as
     * click listener on every card and on the board. onClick ignores board taps by id, so only
     * cards and other views count as answers. The delay of 10000 is later passed to
     * showErrorScreen.
     */
    private void createBoard() {

        createListeners();

        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        wrongTextView = (TextView) rootView.findViewById(R.id.viewWrong);
        wrongTextView.setTypeface(AppPreferences.font);

        totalRounds = 4;
        delay = 10000;
        LinearLayout boardLayout = (LinearLayout)rootView.findViewById(R.id.linearLayout1);
        boardLayout.setOnClickListener(this);
        boardLayout.setOrientation(LinearLayout.VERTICAL);

        int NROWS = 12;
        int NCOLS = 7;
        cardTextViews = new ArrayList<>(NROWS * NCOLS);
        cardViews = new ArrayList<>(NROWS * NCOLS);

        // The pixel dimension is divided by density and truncated to whole dp, then applied as an
        // SP size; for example 48 px at density 2 gives 24, which then also scales with the user's
        // font size.
        float cardSizePx = getResources().getDimension(R.dimen.level15_card_text_size);
        float cardSizeDP = (int)(cardSizePx / getResources().getDisplayMetrics().density);

        int ALPHA = ColorUtils.white;
        int MARGIN = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();
        for(int i = 0; i < NROWS; i++) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            layout.setLayoutParams(params);
            for(int j = 0; j < NCOLS; j++) {
                CardView cardView = new CardView(activity);
                cardView.setRadius(10);
                cardView.setCardBackgroundColor(ALPHA);
                TextView textView = new TextView(activity);
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.weight = 1;
                params.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
                params.gravity = Gravity.CENTER;
                cardView.setLayoutParams(params);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, cardSizeDP);
                textView.setTextColor(ColorUtils.textColorPrimary);
                textView.setGravity(Gravity.CENTER);
                textView.setIncludeFontPadding(false);
                cardView.addView(textView);
                cardView.setOnClickListener(this);
                cardTextViews.add(textView);
                layout.addView(cardView);
                cardViews.add(cardView);
            }
            boardLayout.addView(layout);
        }

        // An initial capacity of 6 with load factor 1 holds the four entries without resizing.
        targetDigits = new HashMap<>(6, 1f);
        decoyDigits = new HashMap<>(6, 1f);

        targetDigits.put(1, "1");
        decoyDigits.put(1, "7");
        targetDigits.put(2, "3");
        decoyDigits.put(2, "8");
        targetDigits.put(3, "O");
        decoyDigits.put(3, "Q");
        targetDigits.put(4, "8");
        decoyDigits.put(4, "B");

        random = new Random();

        // The animator gets the grid size and the cards in the same row-major order, and animates
        // them with a 400 ms delay and 400 ms duration.
        cardAnimator = new CardAnimator(NROWS, NCOLS, cardViews);
        cardAnimator.setDelay(400);
        cardAnimator.setDuration(400);
    }

    private void createListeners() {

        nextRoundListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showWaitingFailed();
            }
        };

        resetListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };

        wrongListener = new Animation.AnimationListener() {

            // Resets the target's colour, which onClick made green, and hides all card texts. On
            // the last round animating stays true, so no card tap gets through before
            // showWaitingWon takes over. Otherwise the flag is cleared and startRound sets up the
            // next round.
            @Override
            public void onAnimationEnd(Animation animation) {
                cardTextViews.get(selectedIndex).setTextColor(ColorUtils.textColorPrimary);
                setCardsVisibility(View.INVISIBLE);

                if (currentRound == totalRounds) {
                    showWaitingWon();
                } else {
                    animating = false;
                    startRound();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };

    }

    /**
     * Prepares the next round's board while the cards are hidden; nextRound shows them afterwards.
     */
    private void showNextRound() {

        // Incremented before the lookups, so the first round after a reset to 0 uses key 1.
        currentRound++;
        // Taps stay blocked until nextRound's animation-in finishes and resetListener clears this
        // flag.
        animating = true;
        inputEnabled = true;

        String target = targetDigits.get(currentRound);
        String decoy = decoyDigits.get(currentRound);

        // Clears the previous round's colour and animations; any failure here is logged and setup
        // continues.
        try {
            restoreSelectedAnimation();
            cardTextViews.get(selectedIndex).setTextColor(ColorUtils.textColorPrimary);
        } catch (Throwable th) {
            Logger.logException(th, "Exception setting the title color of view choosed");
        }

        // Both bounds are inclusive, so this draws from 0 to 83. The previous target's colour was
        // reset above, before selectedIndex is overwritten here.
        selectedIndex = randomInt(0, 83);

        // For example, round 2 writes "8" to all 84 cards and then "3" to the one at
        // selectedIndex.
        for(TextView card : cardTextViews) {
            card.setText(decoy);
        }
        cardTextViews.get(selectedIndex).setText(target);

        // Round 1 uses the level title and the first rule format; rounds 2 to 4 share the
        // congratulations header and the "now find" format. A round outside 1 to 4 keeps the
        // previous texts.
        if(currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = String.format(getString(R.string.level1_find_and_tap_the_number_format), target);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else if(currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level1_now_find_and_tap_the_number_format), target);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else if(currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level1_now_find_and_tap_the_number_format), target);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level1_now_find_and_tap_the_number_format), target);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        }

        roundText = getRoundText();
        // A new round starts not ready, so a tap cannot skip ahead until a miss has set the flag
        // again.
        roundReady = false;
        wrongTextView.setText("");
    }

    /**
     * Resets every card text's colour and stops any running animation on it, including the
     * rotation started on the target after a miss.
     */
    private void restoreSelectedAnimation() {

        try {
            for (TextView textView : cardTextViews) {
                textView.setTextColor(ColorUtils.textColorPrimary);
                textView.clearAnimation();
            }
        } catch (Throwable th) {
            Logger.logException(th, "Exception in restoreSelectedAnimation:");
        }
    }

    /**
     * Only the text views change visibility; the card backgrounds stay as they are.
     */
    private void setCardsVisibility(int visibility) {

        for(TextView textView : cardTextViews) {
            textView.setVisibility(visibility);
        }
    }

    /**
     * Disables input and ends the round first, then shows the answer. roundReady is set only after
     * 1000 ms, so a tap right after a miss cannot start the zoom-out at once. The target turns
     * green and rotates while the message fades in; when the fade ends the result is sent and the
     * message zooms out. If the fragment is not added, nothing changes.
     */
    private void showWrongAnswer() {

        try {

            if(!isAdded()) {
                return;
            }

            inputEnabled = false;
            roundEnded = true;

            UiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    roundReady = true;
                    animating = false;
                }
            }, 1000);

            wrongTextView.bringToFront();
            wrongTextView.setText(wrongMessage);
            wrongTextView.invalidate();
            wrongTextView.postInvalidate();
            cardTextViews.get(selectedIndex).setTextColor(Color.GREEN);
            cardTextViews.get(selectedIndex).startAnimation(BaseLevelFragment.createRotateAnimation());

            Animation fadeAnimation = AnimationFactory.createFadeInAnimation();

            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    try {
                        finishRoundAndSend();

                        // With no activity, roundReady is forced to false, so a later tap cannot
                        // start the failed-round zoom-out.
                        if(getActivity() == null) {
                            roundReady = false;
                            return;
                        }

                        Animation zoomOutAnimation = BaseLevelFragment.createZoomOutAnimation();
                        zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                try {
                                    wrongTextView.setText("");
                                } catch (Throwable th) {
                                    //ignore
                                }
                            }
                        });
                        wrongTextView.startAnimation(zoomOutAnimation);
                    } catch (Throwable th) {
                        Logger.logException(th, "ViewTapTopContinue Error ");
                    }
                }

            });

            wrongTextView.startAnimation(fadeAnimation);

        } catch (Throwable th) {
            Logger.logException(th, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * Both bounds are inclusive: randomInt(0, 83) calls nextInt(84). If max is less than min the
     * bound is not positive and nextInt throws.
     */
    public int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * An ended round only advances when roundReady is set. Otherwise a tap on anything but the
     * three container ids counts as an answer.
     */
    @Override
    public void onClick(View view) {

        if (roundEnded) {
            if (roundReady) {
                roundReady = false;
                restoreSelectedAnimation();
                // The zoom-out ends in nextRoundListener, which leads to showWaitingFailed.
                cardAnimator.animate(nextRoundListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
        } else if(view.getId() != R.id.relativeLayout && view.getId() != R.id.background_layout && view.getId() != R.id.linearLayout1) {

            if(inputEnabled && !animating) {

                // Set before the outcome is known, so a second tap during the following animation
                // is ignored.
                animating = true;

                if(view instanceof CardView) {

                    // The answer is judged by the tapped card's text, not its index; because each
                    // round's target and decoy differ, only the card at selectedIndex can match.
                    String selectedLetter = targetDigits.get(currentRound);
                    String currentSelectLetter = ((TextView) ((CardView) view).getChildAt(0)).getText().toString();

                    if (selectedLetter.equals(currentSelectLetter)) {
                        if (currentRound == totalRounds) {
                            // On the last round the same elapsed ticks are also sent as the
                            // save-me count.
                            saveMeCount = elapsedTicks;
                            sendSaveMeCount();
                        }
                        // Stores this round's elapsed ticks, keyed by round number, in
                        // roundScores.
                        roundScores.put(currentRound, elapsedTicks);
                        cardTextViews.get(selectedIndex).setTextColor(ColorUtils.greenBg);
                        cardAnimator.animate(wrongListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        return;
                    } else {
                        ((TextView) ((CardView) view).getChildAt(0)).setTextColor(ColorUtils.redBg);
                    }
                }

                // Reached for a wrong card, or for a tap on any other view that is not one of the
                // excluded containers.
                inputEnabled = false;
                waitingForResults = true;
                showWrongAnswer();

            }
        }
    }


    /**
     * Calls the superclass first, then prepares the board so the header, rule and round texts are
     * set before showErrorScreen receives them together with the delay.
     */
    @Override
    public void startRound() {

        super.startRound();

        Logger.logInfo("Android", "makeRules()");

        showNextRound();
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    /**
     * Clears the round flags and makes the texts visible again, since wrongListener hid them;
     * animating stays true until resetListener runs at the end of the zoom-in.
     */
    @Override
    public void nextRound() {
        roundEnded = false;
        roundReady = false;
        setCardsVisibility(View.VISIBLE);
        cardAnimator.animate(resetListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    /**
     * Try-again steps the round back by one because showNextRound increments it again: round 3
     * becomes 2, then startRound replays round 3. Otherwise play restarts from round 1. Errors are
     * logged, not thrown.
     */
    @Override
    public void restartRound(boolean isTryAgain) {

        try {

            super.restartRound(isTryAgain);

            if(isTryAgain) {
                currentRound = currentRound - 1;
            } else {
                currentRound = 0;
            }

            roundEnded = false;
            // roundReady is only true after a miss's delay; clearing the animations here stops the
            // target's rotation before the new board is set.
            if(roundReady) {
                restoreSelectedAnimation();
            }
            startRound();

        } catch (Throwable th) {
            Logger.logException(th, "Exception in initForTryAgain:");
        }

    }

    @Override
    public void passRoundWithMaximum() {
        //no code here
    }

    /**
     * Drops the views, listeners, animator and digit maps. roundEnded is set to true so a later
     * tap only reaches the ended-round branch of onClick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        wrongTextView = null;
        cardAnimator = null;
        nextRoundListener = null;
        resetListener = null;
        wrongListener = null;

        if(cardTextViews != null) {
            cardTextViews.clear();
            cardTextViews = null;
        }

        if(cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }

        if(targetDigits != null) {
            targetDigits.clear();
            targetDigits = null;
        }

        if(decoyDigits != null) {
            decoyDigits.clear();
            decoyDigits = null;
        }
    }
}
