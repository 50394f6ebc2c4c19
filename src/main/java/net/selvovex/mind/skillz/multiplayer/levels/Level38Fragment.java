/*
 * Runs a three-round memory level in which cards flash one at a time and the player then taps them
 * back in the same order. startRound sets the round's tap count and flash speed and shows the
 * round dialog. nextRound alternates between two passes: the first zooms the cards in and starts a
 * Timer whose CardFlashTask and CardFlashStep flash cards into flashedCards, and the second shows
 * a recolored board and enables taps. After the flash, roundEndListener shows instructions in
 * round 1 and calls nextRound directly in later rounds. clicked checks each tap against
 * flashedCards by position, and flags such as secondPass, retryPending and continuePending pick
 * which animation listener runs next.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level38Fragment extends MultiplayerLevelFragment {

    /**
     * Set once the wrong-answer text starts zooming out. The next tap on any card while the round
     * is ended then zooms the cards out to the failed screen, and that tap clears the flag so
     * later taps do nothing.
     */
    private boolean continuePending = false;
    private TextView tapToContinueTextView;
    private TextView wrongTextView;
    CardAnimator cardFlipper;
    /**
     * Both the first delay and the period of the flash timer: 1250, 900 or 750 ms for rounds 1, 2
     * and 3.
     */
    private int cardDelayMs;
    private Timer flashTimer;
    ArrayList<TextView> cardViews;
    private Random randomGenerator;
    /**
     * Indexes already flashed this round, so pickRandomCard never repeats a card; prepareRound
     * clears it.
     */
    private HashSet<Integer> usedIndexes;
    private int pickedIndex;
    private ArrayList<Integer> cardColors;
    /**
     * True while round 1's instruction screen is up; a tap at that point only clears it.
     */
    private boolean memorizing = false;
    /**
     * The non-decoy flashed cards in flash order, filled by CardFlashStep. clicked compares tap n
     * with element n, and showWrongAnswer numbers them from 1.
     */
    ArrayList<TextView> flashedCards;
    /**
     * Correct taps needed to finish the round (4, 6 or 7); CardFlashStep also builds its tick
     * limit from it.
     */
    int clicksRequired;
    private TextView lastClickedCard = null;
    private int defaultCardBackground;
    int highlightCardBackground;
    private boolean inputEnabled;
    /**
     * Taps made in the current answer phase, used as the index into flashedCards.
     */
    private int clickCount = 0;
    /**
     * Makes nextRound alternate: false means flash a new sequence, true means show the board for
     * answering.
     */
    private boolean secondPass = false;
    /**
     * Set after a round is completed so that startRound zooms the cards out before showing the
     * next round's dialog.
     */
    private boolean retryPending = false;
    private boolean timeUp = false;

    Animation.AnimationListener roundEndListener;
    private Animation.AnimationListener nextLevelListener;
    private Animation.AnimationListener resultListener;
    private Animation.AnimationListener failedListener;
    private Animation.AnimationListener timerStartListener;
    private Animation.AnimationListener revealListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its listeners are built once; later calls reuse rootView and only reread
        // the arguments.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level38, container, false);
            initScores();
            levelNumber = 38;
            totalRounds = 3;
            initViews();
        }
        handleExtra(getArguments());
        return rootView;
    }

    private void initViews() {
        cardColors = new ArrayList<>();
        cardColors.add(R.drawable.level38_circle);
        cardColors.add(R.drawable.level38_circle_2);
        cardColors.add(R.drawable.level38_rectangle);
        cardColors.add(R.drawable.level38_rectangle_2);
        // Ends the answer-board zoom-in: it resets secondPass so the next nextRound flashes anew,
        // and enables taps only after a 150 ms delay.
        revealListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    secondPass = false;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            inputEnabled = true;
                        }
                    };
                    UiHandler.postDelayed(runnable, 150);
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd animAfterRound1");
                }
            }
        };
        resultListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showResultDialog();
            }
        };
        nextLevelListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showWaitingWon();
            }
        };
        failedListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showFailedScreen();
            }
        };
        roundEndListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Runs when the cards leave after the flash sequence. Round 1 shows the instructions
            // screen first; later rounds go straight to the second pass of nextRound.
            @Override
            public void onAnimationEnd(Animation animation) {
                // isStopped skips both branches, so a stopped game gets neither the instructions
                // nor the next pass.
                if (!isStopped) {
                    if (currentRound == 1) {
                        showRoundInstructions();
                    } else {
                        nextRound();
                    }
                }
            }
        };
        timerStartListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Flashing starts only while the game runs, taps are off and the round has not
                // ended. A zoom-in that finishes after a stop or a wrong answer therefore starts
                // no timer.
                if (!isStopped && !inputEnabled && !roundEnded) {
                    startCardTimer();
                }
            }
        };

        // Keyed by round number; the value is elapsedTicks at the round's last correct tap.
        roundScores = new SparseArray<>(3);
        // Every card starts on the plain circle; highlightCardBackground marks flashed and
        // correctly tapped cards.
        defaultCardBackground = R.drawable.level38_circle;
        highlightCardBackground = R.drawable.level38_red_simple;
        usedIndexes = new HashSet<>();
        randomGenerator = new Random();
        flashedCards = new ArrayList<>();
        // A card's position in this list is the index that pickRandomCard returns.
        cardViews = new ArrayList<>(30);
        cardViews.add((TextView) rootView.findViewById(R.id.card1));
        cardViews.add((TextView) rootView.findViewById(R.id.card2));
        cardViews.add((TextView) rootView.findViewById(R.id.card3));
        cardViews.add((TextView) rootView.findViewById(R.id.card4));
        cardViews.add((TextView) rootView.findViewById(R.id.card5));
        cardViews.add((TextView) rootView.findViewById(R.id.card6));
        cardViews.add((TextView) rootView.findViewById(R.id.card7));
        cardViews.add((TextView) rootView.findViewById(R.id.card8));
        cardViews.add((TextView) rootView.findViewById(R.id.card9));
        cardViews.add((TextView) rootView.findViewById(R.id.card10));
        cardViews.add((TextView) rootView.findViewById(R.id.card11));
        cardViews.add((TextView) rootView.findViewById(R.id.card12));
        cardViews.add((TextView) rootView.findViewById(R.id.card13));
        cardViews.add((TextView) rootView.findViewById(R.id.card14));
        cardViews.add((TextView) rootView.findViewById(R.id.card15));
        cardViews.add((TextView) rootView.findViewById(R.id.card16));
        cardViews.add((TextView) rootView.findViewById(R.id.card17));
        cardViews.add((TextView) rootView.findViewById(R.id.card18));
        cardViews.add((TextView) rootView.findViewById(R.id.card19));
        cardViews.add((TextView) rootView.findViewById(R.id.card20));
        cardViews.add((TextView) rootView.findViewById(R.id.card21));
        cardViews.add((TextView) rootView.findViewById(R.id.card22));
        cardViews.add((TextView) rootView.findViewById(R.id.card23));
        cardViews.add((TextView) rootView.findViewById(R.id.card24));
        cardViews.add((TextView) rootView.findViewById(R.id.card25));
        cardViews.add((TextView) rootView.findViewById(R.id.card26));
        cardViews.add((TextView) rootView.findViewById(R.id.card27));
        cardViews.add((TextView) rootView.findViewById(R.id.card28));
        cardViews.add((TextView) rootView.findViewById(R.id.card29));
        cardViews.add((TextView) rootView.findViewById(R.id.card30));
        cardViews.add((TextView) rootView.findViewById(R.id.card31));
        cardViews.add((TextView) rootView.findViewById(R.id.card32));
        cardViews.add((TextView) rootView.findViewById(R.id.card33));
        cardViews.add((TextView) rootView.findViewById(R.id.card34));
        cardViews.add((TextView) rootView.findViewById(R.id.card35));
        wrongTextView = (TextView) rootView.findViewById(R.id.text_view_wrong);
        wrongTextView.setTextColor(AppUtils.ColorUtils.black);
        wrongTextView.setTypeface(AppPreferences.font);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTextColor(AppUtils.ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Level38Fragment.this.clicked(v);
            }
        };
        // One shared listener sends every card tap to clicked with the tapped view.
        for (TextView tv : cardViews) {
            tv.setOnClickListener(listener);
            tv.setBackgroundResource(defaultCardBackground);
        }
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        cardFlipper = new CardAnimator(7, 5, cardViews);
        cardFlipper.setDuration(350);
        cardFlipper.setDelay(500);
    }

    private void clicked(View v) {
        try {
            // After a round ends, a tap only matters when continuePending is set: the first such
            // tap zooms the cards out to the failed screen and clears the flag.
            if (roundEnded) {
                if (continuePending) {
                    continuePending = false;
                    cardFlipper.animate(failedListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
                return;
            }
            if (inputEnabled) {
                // Takes the expected card for this tap and advances clickCount before comparing,
                // so a wrong tap also counts. Cards are matched by view id.
                lastClickedCard = flashedCards.get(clickCount++);
                if (v.getId() == lastClickedCard.getId()) {
                    v.setBackgroundResource(highlightCardBackground);
                    if (clickCount == clicksRequired) {
                        roundScores.put(currentRound, elapsedTicks);
                        // After the last round (3) the level ends: the score is also sent as
                        // saveMeCount and the zoom-out leads to the won screen. Otherwise
                        // retryPending makes startRound zoom out before the next dialog.
                        if (currentRound == totalRounds) {
                            roundEnded = true;
                            saveMeCount = elapsedTicks;
                            sendSaveMeCount();
                            cardFlipper.animate(nextLevelListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                            return;
                        }
                        retryPending = true;
                        startRound();
                    }
                } else {
                    showWrongAnswer();
                }
            } else if (memorizing) {
                memorizing = false;
            }
        } catch (Throwable e) {
            Logger.logException(e, "clicked Level6Fragment ");
        }
    }

    private void showWrongAnswer() {
        try {
            // The round is marked ended first, so further taps go to the continuePending branch of
            // clicked and the timer-start guard refuses to run.
            waitingForResults = true;
            roundEnded = true;
            Animation anim = createSlideUpAnimation();
            anim.setStartOffset(1000);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    finishRoundAndSend();
                }
            });
            wrongTextView.bringToFront();
            // Shows time_is_up when timeUp is set. Otherwise it shows the wrong text and
            // highlights the card that should have been tapped.
            if (timeUp) {
                wrongTextView.setText(getString(R.string.time_is_up));
            } else {
                wrongTextView.setText(getString(R.string.wrong_upper_two_exclam));
                if (lastClickedCard != null) {
                    lastClickedCard.setBackgroundResource(highlightCardBackground);
                }
            }
            // reveal the expected order on the flashed cards
            for (int i = 0; i < flashedCards.size(); i++) {
                TextView t = flashedCards.get(i);
                // Labels are 1-based; with 4 flashed cards they read 1 to 4 in flash order.
                t.setText(String.valueOf(i + 1));
                t.setBackgroundResource(highlightCardBackground);
            }

            // The wrong text zooms in and then out. continuePending is set only when the zoom-out
            // starts, so taps before then are ignored.
            Animation animZoomIn = BaseLevelFragment.createZoomInAnimation();
            animZoomIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        Animation animZoomOut = BaseLevelFragment.createZoomOutAnimation();
                        animZoomOut.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                continuePending = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                try {
                                    if (continuePending) {
                                        getActivity();
                                    }
                                    // The text is cleared once the zoom-out ends, whether or not a
                                    // tap came.
                                    wrongTextView.setText("");
                                } catch (final Throwable e) {
                                    Logger.logException(e, "ViewTapToContinue Error");
                                }
                            }
                        });

                        wrongTextView.startAnimation(animZoomOut);
                    } catch (final Throwable e) {
                        Logger.logException(e, "animm wrong out Error ");
                    }
                }

            });
            wrongTextView.startAnimation(animZoomIn);
            roundEnded = true;
            // Taps stay off until a later reveal of the answer board turns them on again.
            inputEnabled = false;
        } catch (final Throwable e) {
            // If building this screen throws, continuePending is still set so a tap can still lead
            // to the failed screen.
            continuePending = true;
            Logger.logException(e, "Exception ViewTapToContinue Level6Fragment");
        }
    }

    // picks a card index that was not used yet in this round
    final int pickRandomCard() {
        // Draws from all 35 indexes and retries recursively on a used one. A round flashes at most
        // 10 cards (7+3 ticks in round 3), so an unused index always exists.
        pickedIndex = randomGenerator.nextInt(cardViews.size());
        if (usedIndexes.contains(pickedIndex)) {
            return pickRandomCard();
        }
        usedIndexes.add(pickedIndex);
        return pickedIndex;
    }

    private void clearCards() {
        try {
            continuePending = false;
            // Only flashed cards lose their number labels and highlight; clearing the list then
            // empties the answer key.
            for (TextView t : flashedCards) {
                t.setText("");
                t.setBackgroundResource(defaultCardBackground);
            }
            flashedCards.clear();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in clearAnimation in Level6Fragment");
        }
    }

    private Animation createSlideUpAnimation() {
        // Slides from one parent height below to its own place over 300 ms, slowing as it lands.
        Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(300);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    /**
     * Gives each card one of the four shapes at random. reset also clears flashedCards: the first
     * pass needs that before a new sequence, while the second pass must keep the list as the
     * answer key.
     */
    private void randomizeCardColors(boolean reset) {
        for (TextView tv : cardViews) {
            tv.setBackgroundResource(cardColors.get(randomGenerator.nextInt(4)));
        }
        if (reset) {
            flashedCards.clear();
        }
    }

    @Override
    public void onRelease() {
        // Drops view and helper references and cancels the flash timer, so no tick runs after
        // release. roundEnded makes clicked return at once.
        releaseViews();
        callback = null;
        roundEnded = true;
        cardViews = null;
        randomGenerator = null;
        usedIndexes = null;
        flashedCards = null;
        wrongTextView = null;
        lastClickedCard = null;
        try {
            if (flashTimer != null) {
                flashTimer.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in Release Level6Fragment while canceling timer");
        }
        flashTimer = null;
    }

    @Override
    public void restartRound(boolean isOnBackPressed) {
        try {
            super.restartRound(isOnBackPressed);
            // A back press decrements currentRound so prepareRound's increment replays the same
            // round: 2 becomes 1, then 2 again. Otherwise the count resets to 0 and play restarts
            // at round 1.
            if (isOnBackPressed) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            // roundEnded must be false before startRound, or prepareRound would return without
            // advancing the round.
            roundEnded = false;
            secondPass = false;
            clearCards();
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        super.startRound();
        prepareRound();
        // After a completed round the cards zoom out first and resultListener shows the dialog. At
        // the first round or a restart the dialog shows at once.
        if (retryPending) {
            cardFlipper.animate(resultListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            retryPending = false;
        } else {
            showResultDialog();
        }
    }

    private void prepareRound() {
        // Counters, input flags and used indexes are reset even when the round has ended; only the
        // round number and settings are skipped then.
        clickCount = 0;
        memorizing = false;
        inputEnabled = false;
        usedIndexes.clear();
        if (roundEnded) {
            return;
        }
        currentRound++;
        // Round 1 needs 4 taps at 1250 ms per flash, round 2 needs 6 at 900 ms, and any later
        // round needs 7 at 750 ms.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level38_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            clicksRequired = 4;
            tapToContinueText = "";
            cardDelayMs = 1250;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level6_memorize_again_new_order);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            clicksRequired = 6;
            tapToContinueText = "";
            cardDelayMs = 900;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level6_memorize_again_new_order);
            tapToContinueText = getString(R.string.one_more_time);
            clicksRequired = 7;
            tapToContinueText = "";
            cardDelayMs = 750;
        }
        roundText = getRoundText();
        lastClickedCard = null;
        tapToContinueTextView.setText("");
        wrongTextView.setText("");
    }

    @Override
    public void calculateStars() {
    }

    @Override
    public void passRoundWithMaximum() {
    }

    @Override
    public void nextRound() {
        // On the second pass it recolors without clearing flashedCards and zooms in to
        // revealListener, which enables taps. On the first pass it clears flashedCards, disables
        // taps, zooms in to timerStartListener to start the flash, and arms secondPass.
        if (secondPass) {
            randomizeCardColors(false);
            cardFlipper.animate(revealListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } else {
            randomizeCardColors(true);
            inputEnabled = false;
            cardFlipper.animate(timerStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
            secondPass = true;
        }
    }

    private void showFailedScreen() {
        try {
            // Returns early when the fragment is not added. Otherwise it clears the revealed
            // numbers and the answer key before the waiting screen.
            if (!isAdded()) {
                return;
            }
            clearCards();
            clickCount = 0;
            showWaitingFailed();
        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment setFailedScreen");
        }
    }

    private void showResultDialog() {
        // Shows the header, rule, tap and round texts that prepareRound set for the current round.
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    private void showRoundInstructions() {
        // memorizing stays true until a tap or the next prepareRound clears it.
        memorizing = true;
        callback.showMessageScreen(getLevelTitle(), getString(R.string.level6_tap_the_cards_in_order_memorized), "", String.format(getString(R.string.round_of_format), currentRound, totalRounds));
    }

    private void startCardTimer() {
        // Any earlier timer is cancelled so that only one flash sequence runs.
        if (flashTimer != null) {
            flashTimer.cancel();
        }
        flashTimer = new Timer();
        // The first tick comes after one cardDelayMs, then one tick per period. In round 1 five
        // flashes land at 1.25 to 6.25 s, and the sixth tick, at 7.5 s, ends the sequence.
        flashTimer.scheduleAtFixedRate(new CardFlashTask(this), cardDelayMs, cardDelayMs);
    }

}
