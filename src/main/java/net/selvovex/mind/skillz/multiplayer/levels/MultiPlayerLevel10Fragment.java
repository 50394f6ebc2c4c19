/*
 * Runs a five-round multiplayer level in which the player must tap the one card out of thirty
 * whose background colour differs from the rest. startRound advances the round and shows the intro
 * screen with the texts prepareRound filled in, and nextRound picks a random target card and
 * paints the grid. onClick then records elapsedTicks for the round and does one of three things:
 * it starts the next round, reports the time through sendSaveMeCount and showWaitingWon on round
 * five, or plays the wrong-answer animation. The flags roundActive, roundEnded and canProceed are
 * shared by these methods and decide what each tap means. onRelease drops view references and
 * cancels the animator and timer.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class MultiPlayerLevel10Fragment extends MultiplayerLevelFragment implements View.OnClickListener {

    /**
     * Picks the target card index; it is nulled in onRelease, so randomInRange must not run after
     * release.
     */
    private Random randomGenerator;

    /**
     * The one card painted with the round's second colour; a tap counts as correct only when its
     * view id equals this card's id.
     */
    private CardView targetCard;
    private ObjectAnimator rotationAnimator;

    /**
     * True from prepareRound until the first card tap of that round; while it is true, a tap is
     * scored as an answer rather than treated as a continue tap.
     */
    private boolean roundActive;
    private Timer countdownTimer;
    private boolean timeUp;
    /**
     * Set 900 ms after a wrong answer and cleared when used, so a tap inside that window does
     * nothing and a later tap opens the failed screen.
     */
    private boolean canProceed = false;
    /**
     * Holds the 30 cards in layout order card1 to card30, so each index from randomInRange(0,29)
     * maps to exactly one card.
     */
    private ArrayList<CardView> cardViews;
    private TextView wrongTextView;
    private TextView tapToContinueTextView;

    /**
     * The root view is inflated and wired only when it is still null and is reused afterwards,
     * while the progress bar reset and argument handling run on every call.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(null == rootView) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level10, container, false);
            initScores();
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    private void initViews() {
        // Keyed by round number 1 to 5 when onClick stores the ticks of a round.
        roundScores = new SparseArray<>(5);

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        levelNumber = 10;

        wrongTextView = rootView.findViewById(R.id.text_view_wrong);
        wrongTextView.setShadowLayer(2, 2f, 2f, AppUtils.ColorUtils.black);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3f, 3f, AppUtils.ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        cardViews = new ArrayList<>(30);

        cardViews.add((CardView) rootView.findViewById(R.id.card1));
        cardViews.add((CardView) rootView.findViewById(R.id.card2));
        cardViews.add((CardView) rootView.findViewById(R.id.card3));
        cardViews.add((CardView) rootView.findViewById(R.id.card4));
        cardViews.add((CardView) rootView.findViewById(R.id.card5));
        cardViews.add((CardView) rootView.findViewById(R.id.card6));
        cardViews.add((CardView) rootView.findViewById(R.id.card7));
        cardViews.add((CardView) rootView.findViewById(R.id.card8));
        cardViews.add((CardView) rootView.findViewById(R.id.card9));
        cardViews.add((CardView) rootView.findViewById(R.id.card10));
        cardViews.add((CardView) rootView.findViewById(R.id.card11));
        cardViews.add((CardView) rootView.findViewById(R.id.card12));
        cardViews.add((CardView) rootView.findViewById(R.id.card13));
        cardViews.add((CardView) rootView.findViewById(R.id.card14));
        cardViews.add((CardView) rootView.findViewById(R.id.card15));
        cardViews.add((CardView) rootView.findViewById(R.id.card16));
        cardViews.add((CardView) rootView.findViewById(R.id.card17));
        cardViews.add((CardView) rootView.findViewById(R.id.card18));
        cardViews.add((CardView) rootView.findViewById(R.id.card19));
        cardViews.add((CardView) rootView.findViewById(R.id.card20));
        cardViews.add((CardView) rootView.findViewById(R.id.card21));
        cardViews.add((CardView) rootView.findViewById(R.id.card22));
        cardViews.add((CardView) rootView.findViewById(R.id.card23));
        cardViews.add((CardView) rootView.findViewById(R.id.card24));
        cardViews.add((CardView) rootView.findViewById(R.id.card25));
        cardViews.add((CardView) rootView.findViewById(R.id.card26));
        cardViews.add((CardView) rootView.findViewById(R.id.card27));
        cardViews.add((CardView) rootView.findViewById(R.id.card28));
        cardViews.add((CardView) rootView.findViewById(R.id.card29));
        cardViews.add((CardView) rootView.findViewById(R.id.card30));

        // All 30 cards share this fragment as click listener; onClick tells them apart by
        // comparing view ids with targetCard.
        for (CardView cardView : cardViews) {
            cardView.setOnClickListener(this);
        }

        randomGenerator = new Random();

    }

    /**
     * Opens the round for a tap, advances currentRound and chooses the intro texts for it; rounds
     * 2 to 4 share one set of texts and round 5 has its own. Any other round number keeps the
     * texts from before. Both text views are cleared so no result from the last round stays on
     * screen.
     */
    private void prepareRound() {
        roundActive = true;
        currentRound++;
        if(currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level10_find_and_tap_diff_color);
            tapToContinueText = getString(R.string.level10_only_one_card_has_diff);
        }
        else if(currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level10_do_it_again_this_time_diff);
            tapToContinueText = getString(R.string.level10_only_one_card_has_diff);
        }
        else if(currentRound == 3) {
            targetCard = cardViews.get(randomInRange(0,29));

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level10_do_it_again_this_time_diff);
            tapToContinueText = getString(R.string.level10_only_one_card_has_diff);
        }
        else if(currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level10_do_it_again_this_time_diff);
            tapToContinueText = getString(R.string.level10_only_one_card_has_diff);
        }
        else if(currentRound == 5) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level10_last_round_hardest);
            tapToContinueText = getString(R.string.level10_tap_again_the_different_color);
        }
        roundText = getRoundText();

        tapToContinueTextView.setText("");
        wrongTextView.setText("");
    }

    /**
     * Returns a uniform integer in the inclusive range: for (0,29), nextInt(30) yields 0 to 29 and
     * adding 0 leaves it unchanged. max must be at least min, because nextInt throws
     * IllegalArgumentException for a bound of 0 or less.
     */
    private int randomInRange(int min, int max) {
        return randomGenerator.nextInt((max - min) + 1) + min;
    }

    /**
     * Paints every card, the target included, so the target's own colour must be applied after
     * this call.
     */
    private void setAllCardsColor(int color){
        for (CardView cardView : cardViews) {
            cardView.setCardBackgroundColor(color);
        }
    }

    /**
     * Going back lowers currentRound by one so that the increment in prepareRound replays the same
     * round, for example round 3 drops to 2 and becomes 3 again. Any other restart resets it to 0
     * so the level begins again at round 1.
     */
    @Override
    public void restartRound(boolean isClickedBackButton) {
        try {
            super.restartRound(isClickedBackButton);
            if(isClickedBackButton) {
                currentRound--;
            }
            else {
                currentRound = 0;
            }
            roundEnded = false;
            canProceed = false;

            // A zero-duration animator to 0 degrees snaps the target card upright at once instead
            // of animating it back.
            if(null != rotationAnimator) {
                try {
                    rotationAnimator.cancel();
                    rotationAnimator = ObjectAnimator.ofFloat(targetCard, "rotation", 0f);
                    rotationAnimator.setDuration(0);
                    rotationAnimator.start();
                } catch (Throwable e) {
                    Logger.logException(e, "initForTryAgain");
                }
            }
            startRound();

        } catch (Throwable e) {
            Logger.logException(e, "initForTryAgain()");
        }
    }

    @Override
    public void startRound() {
        super.startRound();
        prepareRound();
        // prepareRound must run first, because it fills the header, rule and round texts that the
        // intro shows.
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    /**
     * Chooses the target first and then paints: setAllCardsColor gives all 30 cards the round's
     * base colour, and only the target gets the second colour. For a round number outside 1 to 5 a
     * target is still picked, but no colours change.
     */
    @Override
    public void nextRound() {
        roundEnded = false;
        canProceed = false;

        targetCard = cardViews.get(randomInRange(0,29));

        if(currentRound == 1) {
            setAllCardsColor(getResources().getColor(R.color.level10_color_1_round_1));
            targetCard.setCardBackgroundColor(getResources().getColor(R.color.level10_color_2_round_1));
        }
        else if(currentRound == 2) {
            setAllCardsColor(getResources().getColor(R.color.level10_color_1_round_2));
            targetCard.setCardBackgroundColor(getResources().getColor(R.color.level10_color_2_round_2));
        }
        else if(currentRound == 3) {
            targetCard = cardViews.get(randomInRange(0,29));

            setAllCardsColor(getResources().getColor(R.color.level10_color_1_round_3));
            targetCard.setCardBackgroundColor(getResources().getColor(R.color.level10_color_2_round_3));
        }
        else if(currentRound == 4) {
            setAllCardsColor(getResources().getColor(R.color.level10_color_1_round_4));
            targetCard.setCardBackgroundColor(getResources().getColor(R.color.level10_color_2_round_4));
        }
        else if(currentRound == 5) {
            setAllCardsColor(getResources().getColor(R.color.level10_color_1_round_5));
            targetCard.setCardBackgroundColor(getResources().getColor(R.color.level10_color_2_round_5));
        }

    }

    @Override
    public void calculateStars() {

    }

    /**
     * Stores 20 percent of maxTime, truncated to int, under round 1; for example a maxTime of 301
     * gives 60.2, stored as 60.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if(null != roundScores) {
                roundScores.put(1, (int) (maxTime * 0.2));
            }

        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {

        releaseViews();

        callback = null;

        // With roundEnded set, a tap that arrives after release while no round is active skips
        // nextRound.
        roundEnded = true;

        randomGenerator = null;

        targetCard = null;

        wrongTextView = null;

        if (null != rotationAnimator) {
            rotationAnimator.cancel();
            rotationAnimator = null;
        }

        if (null != cardViews) {
            cardViews.clear();
            cardViews = null;
        }

        // The cancel is guarded so that a failure there cannot stop countdownTimer from being
        // nulled below.
        try {
            if (null != countdownTimer) {
                countdownTimer.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in release in Level10Fragment");
        }
        countdownTimer = null;

    }

    /**
     * A tap means one of three things. While roundActive is true it is the answer: a hit on the
     * target opens the next round's intro, or on round 5 sends elapsedTicks as the result, and a
     * miss goes to animateWrong. After a miss, when roundEnded is set, a tap opens the failed
     * screen once canProceed is true. Otherwise the tap calls nextRound to paint the grid.
     */
    @Override
    public void onClick(View v) {
        try {
            if(roundActive) {
                // Stored before the hit check, so a miss also records the ticks for that round.
                roundScores.put(currentRound, elapsedTicks);
                // Cleared at once so a second quick tap cannot score the same round twice.
                roundActive = false;

                if(v.getId() == targetCard.getId()) {
                    if(currentRound == 5) {
                        saveMeCount = elapsedTicks;
                        sendSaveMeCount();
                        showWaitingWon();
                    }
                    else {
                        startRound();
                    }
                } else {
                    waitingForResults = true;
                    animateWrong();
                }
            }
            else {
                if(roundEnded) {
                    if(canProceed) {
                        // Cleared before acting so that only one failed screen opens per miss.
                        canProceed = false;
                        if(null != rotationAnimator) {
                            try {
                                rotationAnimator.cancel();
                                rotationAnimator = ObjectAnimator.ofFloat(targetCard, "rotation", 0f);
                                rotationAnimator.setDuration(0);
                                rotationAnimator.start();
                            } catch (Throwable e) {
                                Logger.logException(e, "");
                            }
                        }
                        showWaitingFailed();
                    }
                }
                else {
                    nextRound();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick MultiplayerLevel10");
        }

    }

    /**
     * Ends the round as lost and plays the wrong-answer feedback. The target card rotates to show
     * where it was, and the wrong text shakes and then zooms out; after that, sendCurrentState
     * runs and the text is cleared.
     */
    private void animateWrong() {

        try {
            // getString needs an attached fragment, so the method returns early when the fragment
            // is not added.
            if(!isAdded()) {
                return;
            }
            waitingForResults = true;

            // Taps during the first 900 ms after a miss are ignored, so the message is on screen
            // before a tap can move on.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canProceed = true;
                }
            }, 900);

            roundActive = false;
            roundEnded = true;
            finishRound(false);

            wrongTextView.bringToFront();
            wrongTextView.setTextColor(Color.WHITE);
            wrongTextView.setText(timeUp ? getString(R.string.time_is_up) : getString(R.string.wrong_upper_two_exclam));

            targetCard.startAnimation(BaseLevelFragment.createRotateAnimation());
            Animation shakeAnimation = AnimationFactory.createWrongAnimation();
            shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation goneAnimation = BaseLevelFragment.createZoomOutAnimation();
                    goneAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Any error thrown here is ignored, so an end callback that runs after
                            // the views are gone fails silently.
                            try {
                                sendCurrentState();
                                wrongTextView.setText("");
                            } catch (Throwable e) {}
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    wrongTextView.startAnimation(goneAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            wrongTextView.startAnimation(shakeAnimation);

        } catch (Throwable e) {
            Logger.logException(e, "animateWrong MultiPlayerLevel10Fragment");
        }

    }

    /**
     * The level number and the round count are set here, before onCreateView runs; initViews later
     * sets levelNumber to the same value 10 again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.levelNumber = 10;
        super.totalRounds = 5;
    }

}
