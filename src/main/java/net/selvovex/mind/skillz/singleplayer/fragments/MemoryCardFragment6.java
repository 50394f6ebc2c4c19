/*
 * Runs a five-round memory level: each round lights a random set of cards on a grid that grows
 * from round to round, hides them, and then times the player while they tap the same cards back.
 * startRound and configureRound set the round's target count, time limit and display delay, then
 * show the round message. nextRound runs in two phases split by orderShown: first it lays out and
 * lights the cards, then, after they zoom out, it zooms them back in dark and starts the clock.
 * clicked handles every tap: it can skip the display early, score correct taps, end the round on a
 * wrong tap, or, after a failure, take the one extra tap that opens the failed screen. A Timer
 * thread counts ticks and hands a timeout to the UI thread, and the finish times of rounds 1 to 3
 * set the star count.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends BaseLevelFragment, which supplies the shared round state used here but not declared
 * here: currentRound, totalRounds, roundEnded, maxTime, elapsedTicks, tickInterval, callback and
 * the progress bar.
 */
public class MemoryCardFragment6 extends BaseLevelFragment {

    /**
     * Round time limits are in timer ticks, not milliseconds, because each millisecond budget is
     * divided by tickInterval; for example, if tickInterval were 100, round 1 would allow 80 ticks
     * and round 5 would allow 200.
     */
    private final int timeRound1 = 8000 / tickInterval;
    private final int timeRound2 = 10000 / tickInterval;
    private final int timeRound3 = 14000 / tickInterval;
    private final int timeRound4 = 17000 / tickInterval;
    private final int timeRound5 = 20000 / tickInterval;

    /**
     * Milliseconds the lit cards stay on screen before they zoom out; configureRound sets it per
     * round and highlightRoundCards passes it to UiHandler.postDelayed.
     */
    protected int roundDelay;
    /**
     * True once the failure bounce has finished, so the next tap on any card opens the failed
     * screen; that tap clears it, and so does configureRound.
     */
    private boolean continuePending = false;
    /**
     * Set once the lit cards have been shown and hidden for this round; it splits nextRound into
     * its two phases.
     */
    private boolean orderShown = false;
    /**
     * Gates tap scoring: true only from the end of the input zoom-in until the round is won or
     * lost.
     */
    private boolean inputEnabled;
    /**
     * Set when the clock runs out so that showFailedScreen picks the time-is-up message even if a
     * card was tapped; showFailedScreen clears it again.
     */
    private boolean timedOut;
    /**
     * Card of the latest scored tap; null means no tap this round, which showFailedScreen also
     * treats as a timeout.
     */
    private View lastTappedCard;
    private TextView tapToContinueTextView;
    /**
     * How many of the shuffled visible cards are lit this round, from 6 in round 1 up to 10 in
     * round 5.
     */
    private int targetCount;
    /**
     * All 80 cards in layout order card1 to card80; prepareCards hides cards by their list
     * positions 0 to 79.
     */
    private ArrayList<TextView> cardViews;
    /**
     * Positions in cardViews, not view ids, of the cards hidden in the current round.
     */
    private HashSet<Integer> hiddenCardIds;
    /**
     * View ids of the lit cards, each of which the player must tap.
     */
    private HashSet<Integer> highlightedIds;
    /**
     * View ids of lit cards tapped so far; because it is a set, repeated taps on one card count
     * once.
     */
    private HashSet<Integer> tappedIds;
    /**
     * Extra row views shown only from a given round on: row3 from round 2, row2 from round 3 and
     * row1 from round 4.
     */
    private View row3View;
    private View row2View;
    private View row1View;
    /**
     * Animation end callbacks handed to cardAnimator; each one starts the next step of the round
     * flow, and all are built once in initViews.
     */
    private Animation.AnimationListener successListener;
    private Animation.AnimationListener finishScreenListener;
    private Animation.AnimationListener inputStartListener;
    private Animation.AnimationListener failureListener;
    private Animation.AnimationListener orderShownListener;
    private Animation.AnimationListener roundShownListener;

    private View backgroundLayout;
    /**
     * Visible cards of this round in shuffled order; the first targetCount of them are the ones
     * lit.
     */
    private List<TextView> targetCards;
    /**
     * Timer that advances the progress bar on its own thread; startProgressBar replaces it on each
     * call.
     */
    private Timer roundTimer;
    private boolean timerActive;
    /**
     * Set by a won round that is not the last, so that startRound zooms the board out before it
     * shows the next round's message.
     */
    private boolean roundAdvancePending = false;

    /**
     * Animates only this round's visible cards; prepareCards rebuilds it every round, so it exists
     * only after the first display phase.
     */
    private CardAnimator cardAnimator;

    /**
     * Only hiddenCardIds is created here; the other collections are built in initViews once the
     * root view exists.
     */
    public MemoryCardFragment6() {
        hiddenCardIds = new HashSet<>();
    }

    /**
     * Ends the round as lost after a wrong tap or a timeout: it stops the clock, reveals the lit
     * cards, shows the wrong mark and then arms continuePending so that the next tap moves on.
     */
    private void showRoundFailure() {

        try {
            if (!isAdded()) return;

            // roundTimer exists here because both callers run only after inputStartListener has
            // started the clock.
            roundTimer.cancel();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);

            // Lit cards turn orange, including those not yet tapped, so the player sees the
            // answer; a last tapped card that was not lit keeps its colour, which after a wrong
            // tap is green.
            for (int i=0;i<cardViews.size();i++) {
                if(highlightedIds.contains(cardViews.get(i).getId())) {
                    cardViews.get(i).setBackgroundResource(R.drawable.level64_orange);
                }
                else if (cardViews.get(i) != lastTappedCard){
                    cardViews.get(i).setBackgroundResource(R.drawable.level64_black);
                }
            }

            // With roundEnded set, the next tap takes the continue branch of clicked, and a
            // timeout runnable already queued returns without acting.
            roundEnded = true;
            inputEnabled = false;

            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator actorAnimation) {
                    try {
                        if (!isAdded()) return;
                        // continuePending is armed only while an activity is attached; otherwise
                        // taps after the bounce do nothing.
                        postTapToContinue(0);
                        if(getActivity() == null) {
                            continuePending = false;
                        }
                        else {
                            continuePending = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            // On an error the continue step is still armed, so one more tap can still lead to the
            // failed screen.
            continuePending = true;
            Logger.logException(t, "Exception ViewTapToContinue Level70Fragment");
        }
    }

    // Hides the cards that are not part of this round's grid and lays out the remaining ones
    private void prepareCards() {
        // Round-dependent values handed to CardAnimator; rounds 4 and 5 share the largest pair.
        int animDurationStart, animDurationEnd;
        ArrayList<View> cards = new ArrayList<>();
        // Cleared here as well as in nextRound, so each call starts from an empty set.
        hiddenCardIds.clear();

        // Round 1 hides positions 0 to 23 and every position whose remainder mod 8 is 0, 6 or 7,
        // which leaves 5 middle positions in each of the last 7 groups of eight: 7 x 5 = 35 cards,
        // starting with positions 25 to 29.
        if (currentRound == 1) {
            for (int i = 0; i < 24; i++) hiddenCardIds.add(i);
            // Each pass hides i-2 and i-1 (remainders 6 and 7 of the group ending before i) and i
            // itself (remainder 0, the start of the next group); the final value 80 lies past the
            // list and has no effect.
            for (int i=8;i<=80;i+=8) {
                hiddenCardIds.add(i - 2);
                hiddenCardIds.add(i - 1);
                hiddenCardIds.add(i);
            }

            row1View.setVisibility(View.GONE);
            row2View.setVisibility(View.GONE);
            row3View.setVisibility(View.GONE);

            animDurationStart = 7;
            animDurationEnd = 5;
        }
        else if (currentRound == 2) {
            // Round 2 keeps the same column cut but hides only the first 16 positions, which
            // leaves 8 groups x 5 = 40 cards.
            for (int i = 0; i < 16; i++) hiddenCardIds.add(i);
            for (int i=8;i<=80;i+=8) {
                hiddenCardIds.add(i - 2);
                hiddenCardIds.add(i - 1);
                hiddenCardIds.add(i);
            }

            row1View.setVisibility(View.GONE);
            row2View.setVisibility(View.GONE);
            row3View.setVisibility(View.VISIBLE);

            animDurationStart = 8;
            animDurationEnd = 5;
        }
        else if (currentRound == 3) {
            // Round 3 hides the first 8 positions and only remainder 0, which leaves 9 groups x 7
            // = 63 cards.
            for (int i = 0; i < 8; i++) hiddenCardIds.add(i);
            for (int i=8;i<=80;i+=8) {
                hiddenCardIds.add(i);
            }

            row1View.setVisibility(View.GONE);
            row2View.setVisibility(View.VISIBLE);
            row3View.setVisibility(View.VISIBLE);

            animDurationStart = 9;
            animDurationEnd = 7;
        }


        else if (currentRound == 4) {
            // Rounds 4 and 5 hide nothing, so all 80 cards are used.
            row1View.setVisibility(View.VISIBLE);
            row2View.setVisibility(View.VISIBLE);
            row3View.setVisibility(View.VISIBLE);

            animDurationStart = 10;
            animDurationEnd = 8;
        }
        else {
            row1View.setVisibility(View.VISIBLE);
            row2View.setVisibility(View.VISIBLE);
            row3View.setVisibility(View.VISIBLE);

            animDurationStart = 10;
            animDurationEnd = 8;
        }


        // Loop index i is the cardViews position, the same kind of number stored in hiddenCardIds.
        for (int i=0;i<cardViews.size();i++) {
            TextView card = cardViews.get(i);
            card.clearAnimation();


            if (hiddenCardIds.contains(i)) {
                card.setVisibility(View.GONE);
            }
            else {
                // targetCards is only appended to here; configureRound empties it before each
                // round.
                targetCards.add(card);
                card.setVisibility(View.VISIBLE);
                cards.add(card);
            }
        }

        backgroundLayout.requestLayout();
        backgroundLayout.requestFocus();
        backgroundLayout.postInvalidate();
        backgroundLayout.invalidate();

        // Shuffling makes the first targetCount entries a random choice of visible cards for
        // highlightRoundCards.
        Collections.shuffle(targetCards);
        startCardAnimator(animDurationStart, animDurationEnd, cards);
    }

    /**
     * Looks up the views, builds the six listeners that chain the round phases and creates the
     * per-round collections; onCreateView runs it only once per inflated root view.
     */
    private void initViews() {

        row1View = rootView.findViewById(R.id.row_1);
        row2View = rootView.findViewById(R.id.row_2);
        row3View = rootView.findViewById(R.id.row_3);

        // Runs after the dark cards zoom back in; only then are taps scored and the clock started
        // from tick 0.
        inputStartListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    inputEnabled = true;
                    startProgressBar(0);
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd animAfterRound1");
                }
            }
        };
        // Shows the next round's message once the finished board has zoomed out.
        finishScreenListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                showResultScreen();
            }
        };
        // Final round won: stars are computed first so that the success screen gets the right
        // count and message.
        successListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            }
        };
        // Opens the failed screen after the board zooms out, following the continue tap.
        failureListener = new Animation.AnimationListener() {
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
        // Ends the display phase; the orderShown check lets only the first end callback start the
        // input phase, and isStopped keeps a stopped level from advancing.
        orderShownListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logTrace("onAnimationEnd: animFinishedShowing: isPaused: " + isStopped);
                if (isStopped || orderShown) return;
                orderShown = true;
                nextRound();
            }
        };
        // After the board has zoomed in for the display phase, this lights the target cards and
        // schedules their zoom-out after roundDelay.
        roundShownListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (isStopped) return;

                highlightRoundCards(roundDelay);
            }
        };

        // Initial capacity of 3, matching the three rounds that calculateStars reads.
        roundScores = new SparseArray<>(3);
        targetCards = new ArrayList<>();
        random = new Random();
        highlightedIds = new HashSet<>();
        tappedIds = new HashSet<>();

        backgroundLayout = rootView.findViewById(R.id.background_layout);

        // Order matters: position n holds card n+1, and prepareCards hides cards by these
        // positions.
        cardViews = new ArrayList<>(80);
        cardViews.add((TextView)rootView.findViewById(R.id.card1));
        cardViews.add((TextView)rootView.findViewById(R.id.card2));
        cardViews.add((TextView)rootView.findViewById(R.id.card3));
        cardViews.add((TextView)rootView.findViewById(R.id.card4));
        cardViews.add((TextView)rootView.findViewById(R.id.card5));
        cardViews.add((TextView)rootView.findViewById(R.id.card6));
        cardViews.add((TextView)rootView.findViewById(R.id.card7));
        cardViews.add((TextView)rootView.findViewById(R.id.card8));
        cardViews.add((TextView)rootView.findViewById(R.id.card9));
        cardViews.add((TextView)rootView.findViewById(R.id.card10));
        cardViews.add((TextView)rootView.findViewById(R.id.card11));
        cardViews.add((TextView)rootView.findViewById(R.id.card12));
        cardViews.add((TextView)rootView.findViewById(R.id.card13));
        cardViews.add((TextView)rootView.findViewById(R.id.card14));
        cardViews.add((TextView)rootView.findViewById(R.id.card15));
        cardViews.add((TextView)rootView.findViewById(R.id.card16));
        cardViews.add((TextView)rootView.findViewById(R.id.card17));
        cardViews.add((TextView)rootView.findViewById(R.id.card18));
        cardViews.add((TextView)rootView.findViewById(R.id.card19));
        cardViews.add((TextView)rootView.findViewById(R.id.card20));
        cardViews.add((TextView)rootView.findViewById(R.id.card21));
        cardViews.add((TextView)rootView.findViewById(R.id.card22));
        cardViews.add((TextView)rootView.findViewById(R.id.card23));
        cardViews.add((TextView)rootView.findViewById(R.id.card24));
        cardViews.add((TextView)rootView.findViewById(R.id.card25));
        cardViews.add((TextView)rootView.findViewById(R.id.card26));
        cardViews.add((TextView)rootView.findViewById(R.id.card27));
        cardViews.add((TextView)rootView.findViewById(R.id.card28));
        cardViews.add((TextView)rootView.findViewById(R.id.card29));
        cardViews.add((TextView)rootView.findViewById(R.id.card30));
        cardViews.add((TextView)rootView.findViewById(R.id.card31));
        cardViews.add((TextView)rootView.findViewById(R.id.card32));
        cardViews.add((TextView)rootView.findViewById(R.id.card33));
        cardViews.add((TextView)rootView.findViewById(R.id.card34));
        cardViews.add((TextView)rootView.findViewById(R.id.card35));
        cardViews.add((TextView)rootView.findViewById(R.id.card36));
        cardViews.add((TextView)rootView.findViewById(R.id.card37));
        cardViews.add((TextView)rootView.findViewById(R.id.card38));
        cardViews.add((TextView)rootView.findViewById(R.id.card39));
        cardViews.add((TextView)rootView.findViewById(R.id.card40));
        cardViews.add((TextView)rootView.findViewById(R.id.card41));
        cardViews.add((TextView)rootView.findViewById(R.id.card42));
        cardViews.add((TextView)rootView.findViewById(R.id.card43));
        cardViews.add((TextView)rootView.findViewById(R.id.card44));
        cardViews.add((TextView)rootView.findViewById(R.id.card45));
        cardViews.add((TextView)rootView.findViewById(R.id.card46));
        cardViews.add((TextView)rootView.findViewById(R.id.card47));
        cardViews.add((TextView)rootView.findViewById(R.id.card48));
        cardViews.add((TextView)rootView.findViewById(R.id.card49));
        cardViews.add((TextView)rootView.findViewById(R.id.card50));
        cardViews.add((TextView)rootView.findViewById(R.id.card51));
        cardViews.add((TextView)rootView.findViewById(R.id.card52));
        cardViews.add((TextView)rootView.findViewById(R.id.card53));
        cardViews.add((TextView)rootView.findViewById(R.id.card54));
        cardViews.add((TextView)rootView.findViewById(R.id.card55));
        cardViews.add((TextView)rootView.findViewById(R.id.card56));
        cardViews.add((TextView)rootView.findViewById(R.id.card57));
        cardViews.add((TextView)rootView.findViewById(R.id.card58));
        cardViews.add((TextView)rootView.findViewById(R.id.card59));
        cardViews.add((TextView)rootView.findViewById(R.id.card60));
        cardViews.add((TextView)rootView.findViewById(R.id.card61));
        cardViews.add((TextView)rootView.findViewById(R.id.card62));
        cardViews.add((TextView)rootView.findViewById(R.id.card63));
        cardViews.add((TextView)rootView.findViewById(R.id.card64));
        cardViews.add((TextView)rootView.findViewById(R.id.card65));
        cardViews.add((TextView)rootView.findViewById(R.id.card66));
        cardViews.add((TextView)rootView.findViewById(R.id.card67));
        cardViews.add((TextView)rootView.findViewById(R.id.card68));
        cardViews.add((TextView)rootView.findViewById(R.id.card69));
        cardViews.add((TextView)rootView.findViewById(R.id.card70));
        cardViews.add((TextView)rootView.findViewById(R.id.card71));
        cardViews.add((TextView)rootView.findViewById(R.id.card72));
        cardViews.add((TextView)rootView.findViewById(R.id.card73));
        cardViews.add((TextView)rootView.findViewById(R.id.card74));
        cardViews.add((TextView)rootView.findViewById(R.id.card75));
        cardViews.add((TextView)rootView.findViewById(R.id.card76));
        cardViews.add((TextView)rootView.findViewById(R.id.card77));
        cardViews.add((TextView)rootView.findViewById(R.id.card78));
        cardViews.add((TextView)rootView.findViewById(R.id.card79));
        cardViews.add((TextView)rootView.findViewById(R.id.card80));

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = (TextView)rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Set the click listener for every card
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) { clicked(v); }
        };

        for (TextView v : cardViews) {
            v.setOnClickListener(l);
            v.setBackgroundResource(R.drawable.level64_black);
        }

        progressBar = (ProgressBar)rootView.findViewById(R.id.timeProgressBar);
    }

    /**
     * Builds a new animator over only this round's visible cards, so hidden cards take no part in
     * the zoom effects.
     */
    private void startCardAnimator(int animDurationStart, int animDurationEnd, ArrayList<View> cards) {

        cardAnimator = new CardAnimator(animDurationStart, animDurationEnd, cards);
        cardAnimator.setDuration(320);
        cardAnimator.setDelay(320);
    }

    /**
     * Called for each new round and from restartRound. After configureRound it either zooms the
     * won board out first or, on the first round and after a restart, shows the round message at
     * once.
     */
    @Override
    public void startRound() {
        configureRound();

        if (roundAdvancePending) {
            cardAnimator.animate(finishScreenListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            // Cleared so that a later call, such as a restart, does not zoom out again.
            roundAdvancePending = false;
        }
        else {
            showResultScreen();
        }
    }

    /**
     * Resets the per-round input state and then, unless the round has ended, advances currentRound
     * and loads that round's target count, time limit and display delay; any round past 4 gets the
     * round 5 settings.
     */
    private void configureRound() {
        orderShown = false;
        inputEnabled = false;
        targetCards.clear();
        tappedIds.clear();
        highlightedIds.clear();

        // When roundEnded is set the method stops after the clearing, leaving currentRound and the
        // round settings unchanged.
        if (roundEnded) return;

        // restartRound relies on this increment: it lowers currentRound first so a retry replays
        // the same round, or sets it to 0 so play restarts at round 1.
        currentRound++;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 6;
            maxTime = timeRound1;
            roundDelay = 4000;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 7;
            maxTime = timeRound2;
            roundDelay = 7000;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 8;
            maxTime = timeRound3;
            roundDelay = 10000;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            targetCount = 9;
            maxTime = timeRound4;
            roundDelay = 13000;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level70_rule);
            tapToContinueText = getString(R.string.one_more_time);
            targetCount = 10;
            maxTime = timeRound5;
            roundDelay = 15000;
        }

        roundText = getRoundText();
        lastTappedCard = null;

        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        // Drops a continue left over from a failed round, so a stray tap cannot open the failed
        // screen.
        continuePending = false;
    }

    /**
     * Turns every card dark. With resetContent it also forgets the lit and tapped sets, which
     * nextRound asks for only when starting a display phase, not before the input phase that still
     * needs them.
     */
    private void resetCards(boolean resetContent) {
        for (TextView v : cardViews)
            v.setBackgroundResource(R.drawable.level64_black);

        if (resetContent) {
            highlightedIds.clear();
            tappedIds.clear();
        }
    }

    /**
     * Chooses the failure text: no scored tap or a timeout gives the time-is-up message, otherwise
     * the wrong-card message; both include the round-of-total line.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            if (lastTappedCard == null || timedOut) {
                // Cleared so that the flag does not carry into a retried round.
                timedOut = false;
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), getString(R.string.have_you_fallen_asleep), String.format(getString(R.string.round_of_format), currentRound, totalRounds));
            }
            else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level6_you_tapped_wrong_card), "", String.format(getString(R.string.round_of_format), currentRound, totalRounds));
            }

        }
        catch (Throwable t) {
            Logger.logException(t, "Level6Fragment setFailedScreen");
        }
    }

    /**
     * Hands the round's header, rule, button text and round line to the host, together with delay
     * from the base class.
     */
    private void showResultScreen() {
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts the round clock: the bar's maximum is maxTime ticks, and a Timer adds one tick every
     * tickInterval after initialDelay, failing the round once the count passes maxTime.
     */
    private void startProgressBar(int startTicks) {
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Cancelling the old Timer first keeps two clocks from advancing the same elapsedTicks.
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public boolean cancel() {
                super.cancel();
                timerActive = false;
                return true;
            }

            @Override
            public void run() {
                try {
                    // Runs on the Timer thread. The count rises before the check, so with a
                    // maxTime of 80 the round fails on tick 81.
                    progressBar.setProgress(++elapsedTicks);
                    if (elapsedTicks > maxTime) {
                        // Skips the timeout when a tap has already ended the round; the task is
                        // cancelled either way.
                        if (!roundEnded) {
                            timerActive = false;
                            // The failure changes views, so it moves to the UI thread; with no
                            // activity attached, nothing is shown.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A winning tap may have ended this round before this ran.
                                        if (roundEnded || !inputEnabled) return;
                                        timedOut = true;
                                        showRoundFailure();
                                    }
                                });
                            }
                        }

                        // This is the TimerTask's own cancel, the override above, so this task
                        // stops ticking and timerActive becomes false.
                        cancel();
                    }

                } catch (Throwable t) {
                    Logger.logException(t, "startProgressBar() Level6Fragment");
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Lights the first targetCount shuffled cards and records their ids, then zooms the board out
     * after roundDelay milliseconds to end the display phase. Each round's grid (35 to 80 cards)
     * is larger than its count (6 to 10), so the indexing stays in range.
     */
    private void highlightRoundCards(final int roundDelay) {

        for (int i = 0; i < targetCount; i++) {
            targetCards.get(i).setBackgroundResource(R.drawable.level64_orange);
            highlightedIds.add(targetCards.get(i).getId());
        }

        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped when a tap has already cut the display short or input has
                            // begun, so the board does not zoom out a second time.
                            if(!inputEnabled && !orderShown) {
                                cardAnimator.animate(orderShownListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                            }
                        }
                    }, roundDelay);

                }
            });
        }
    }

    /**
     * One tap handler for all cards, whose meaning depends on the phase: after a lost round the
     * tap continues to the failed screen, during input it scores the card, and while cards are lit
     * it skips the rest of the display.
     */
    private void clicked(View v) {

        try {
            if (roundEnded) {
                if(continuePending) {
                    continuePending = false;
                    cardAnimator.animate(failureListener,CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else if (inputEnabled) {
                // Recorded before the check so that showFailedScreen knows a tap happened and
                // showRoundFailure keeps this card's colour.
                lastTappedCard = v;

                if (highlightedIds.contains(v.getId())) {
                    tappedIds.add(v.getId());
                    v.setBackgroundResource(R.drawable.level64_orange);

                    // tappedIds only receives ids found in highlightedIds, so equal sizes mean
                    // every lit card was tapped. Example: with 6 lit cards, taps on A, B, A, C, D,
                    // E, F give sizes 1, 2, 2, 3, 4, 5, 6, and the round is won on the seventh
                    // tap.
                    if (highlightedIds.size() == tappedIds.size()) {

                        roundTimer.cancel();
                        // The score is the number of ticks used, so a lower number means a faster
                        // round.
                        roundScores.put(currentRound, elapsedTicks);

                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.INVISIBLE);



                        // Only the last round ends the level; an earlier win goes straight to
                        // startRound with roundAdvancePending set.
                        if (currentRound == totalRounds) {
                            roundEnded = true;
                            cardAnimator.animate(successListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        }
                        else {
                            roundAdvancePending = true;
                            startRound();
                        }
                    }

                } else {
                    // A wrong card turns green and spins, and showRoundFailure then leaves it
                    // green.
                    v.setBackgroundResource(R.drawable.level64_green);

                    v.startAnimation(BaseLevelFragment.createRotateAnimation());
                    showRoundFailure();
                }
            } else if (! orderShown && !highlightedIds.isEmpty()) {
                UiHandler.cancelAll();
                cardAnimator.animate(orderShownListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
        } catch (Throwable t) {
            Logger.logException(t, "clicked Level6Fragment ");
        }
    }

    /**
     * Pausing counts as failing the level, reported with the current round line.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Stars depend on how fast rounds 1 to 3 were finished, as a share of their summed time
     * limits; rounds 4 and 5 are not counted. Example with 100 ms ticks: the limits sum to 80 +
     * 100 + 140 = 320 ticks, so a total under 144 earns 5 stars, under 176 earns 4, under 208
     * earns 3 and under 240 earns 2.
     */
    @Override
    public void calculateStars() {

        int maxPossibleScore = timeRound1 + timeRound2 + timeRound3;
        int actualScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        // The default, kept when the share is 75 percent or more.
        starCount = 1;

        if (actualScore < (0.45 * maxPossibleScore)) starCount = 5;
        else if (actualScore < (0.55 * maxPossibleScore)) starCount = 4;
        else if (actualScore < (0.65 * maxPossibleScore)) starCount = 3;
        else if (actualScore < (0.75 * maxPossibleScore)) starCount = 2;
    }

    /**
     * Only 5 stars gets praise alone; 4 stars adds the speed hint, and lower counts get only the
     * hint.
     */
    @Override
    public String getExtraMessage() {

        if (starCount == 5) return getString(R.string.you_have_a_great_memory);
        if (starCount == 4) return getString(R.string.you_have_a_good_memory) + ". " + getBeFasterMessage();

        return getBeFasterMessage();
    }

    /**
     * tryAgain replays the round just played, and false restarts from round 1; both go through the
     * increment in configureRound.
     */
    @Override
    public void restartRound(boolean tryAgain) {

        try {

            if (tryAgain) {
                currentRound--;
            }
            else {
                currentRound = 0;
            }

            // Must be cleared before startRound, because configureRound does not advance the round
            // while roundEnded is set.
            roundEnded = false;
            orderShown = false;
            startRound();
        }
        catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    @Override
    public void nextRound() {
        Logger.logTrace("nextRound: wasShowedTheOrder: " + orderShown);

        if (orderShown) {
            resetCards(false);

            cardAnimator.animate(inputStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } else {
            hiddenCardIds.clear();
            prepareCards();
            resetCards(true);
            inputEnabled = false;

            cardAnimator.animate(roundShownListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        }
    }

    /**
     * Records a round as passed with 44 percent of its time limit, just under the 45 percent
     * five-star threshold in calculateStars. Rounds other than 1 and 2 are written to slot 3, and
     * orderShown is reset so the next round starts with its display phase.
     */
    @Override
    public void passRoundWithMaximum() {

        try {
            orderShown = false;

            if (roundScores != null) {

                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeRound1 * 0.44));
                }
                else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeRound2 * 0.44));
                }
                else {
                    roundScores.put(3, (int) (timeRound3 * 0.44));
                }
            }
        }
        catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Drops view and collection references and stops the clock. roundEnded is set so that a
     * timeout runnable already queued on the UI thread returns before it touches the released
     * views.
     */
    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;
        cardViews = null;
        random = null;
        targetCards = null;
        highlightedIds = null;
        wrongView = null;
        lastTappedCard = null;

        try {
            if (roundTimer != null) {
                roundTimer.cancel();
            }
        }
        catch (Throwable t) {
            Logger.logException(t, "Exception in Release Level70Fragment while canceling timer");
        }

        roundTimer = null;
    }

    /**
     * Stops the clock and the pending UiHandler callbacks, so the delayed zoom-out from
     * highlightRoundCards cannot fire while the level is stopped.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (roundTimer != null) {
            roundTimer.cancel();
       }
        UiHandler.cancelAll();
    }

    /**
     * initScores, inflation and initViews run only while rootView is null, so later calls reuse
     * the same views and scores; the launch arguments are applied on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            initScores();
            // Five rounds, which matches the round cases in configureRound.
            levelNumber = 159;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level159, container, false);

            initViews();
        }
        handleExtra(getArguments());

        return rootView;
    }
}
