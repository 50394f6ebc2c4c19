/*
 * Runs a four-round timed level in which each card shows two dice images and the player taps the
 * true or false view to say whether they match. setupRound fills a SparseArray keyed 1 to 5 with
 * cards drawn from one of three shuffled pools, and showNextCard steps through it while a
 * java.util.Timer counts ticks toward the round's maxTime and drives the progress bar. A correct
 * tap on the last card records the elapsed ticks as that round's score, then starts the next round
 * or, after the last round, computes stars. A wrong tap or a timeout plays the failure animation,
 * after which a tap opens the failure screen. The flags inputLocked, roundEnded and canContinue
 * are shared by the click handler, the animation callbacks and the timer thread, and decide which
 * taps count.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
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
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;
import net.selvovex.mind.skillz.utils.Logger;

@SuppressWarnings({"FieldCanBeLocal"})
public class Level102Fragment4 extends BaseLevelFragment implements View.OnClickListener {

    // Container that slides out and back in together with the two images and the text view on
    // every card change.
    private View cardLayout;

    // Cards for the current round, keyed 1 to totalCards; key 0 is never filled because
    // showNextCard increments currentCard before reading.
    private SparseArray<Card> cards;
    // One-based key of the card on screen; 0 right after setupRound, before the first showNextCard
    // of the round.
    private int currentCard;
    private int totalCards;

    private TextView textView;

    private ImageView cardImageView1;
    private ImageView cardImageView2;

    private TextView tapToContinueTextView;

    private Timer timer;

    private TextView currentItemTextView;

    // Becomes true only after the failure bounce animation ends; until then taps after a failed
    // round are ignored.
    private boolean canContinue;

    // Set on each accepted answer tap so further taps are dropped until the next card's enter
    // animation ends or a new round is set up.
    private boolean inputLocked;
    // Selects the time-is-up text over the wrong-answer text in showFailedScreen; set on the UI
    // thread when the timer runs out and cleared once the failed screen is shown.
    private boolean timedOut;

    public Level102Fragment4() { }

    // Eight single-card sets; the first four have equal front and back ids, so their cards match,
    // and the last four differ.
    private List<CardSet> dieCards;

    private List<CardSet> fiveDieCards;

    private List<CardSet> sixDieCards;

    // Each set holds one card, so the shuffle leaves it unchanged and this returns that card; the
    // per-round variety comes from shuffling the list itself in setupRound. index must be below
    // the list size of 8, and setupRound passes 0 to 4.
    private Card nextDieCard(int index) {
        dieCards.get(index).shuffle();
        return dieCards.get(index).getFirstCard();
    }

    private Card nextFiveDieCard(int index) {
        fiveDieCards.get(index).shuffle();
        return fiveDieCards.get(index).getFirstCard();
    }

    private Card nextSixDieCard(int index) {
        sixDieCards.get(index).shuffle();
        return sixDieCards.get(index).getFirstCard();
    }

    // Round time limits in ticks: milliseconds divided by the inherited tickInterval, truncated by
    // integer division. If tickInterval were 100, durationOne would be 210 ticks. tickInterval
    // must be nonzero and already set when these field initializers run.
    private final int durationOne = 21000 / tickInterval;
    private final int durationTwo = 18000 / tickInterval;
    private final int durationThree = 23000 / tickInterval;
    private final int durationFour = 25000 / tickInterval;

    /**
     * initviews
     */
    private void initViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        currentItemTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        TextViewUtils.applyAppTypeface(currentItemTextView);
        cardLayout = rootView.findViewById(R.id.linearLayout1);

        // Created once per inflated view; setupRound clears it at the start of every round.
        cards = new SparseArray<Card>();
        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        textView = (TextView) rootView.findViewById(R.id.text_textView);
        if(textView!=null) textView.setTypeface(AppPreferences.font);

        cardImageView1 = (ImageView) rootView.findViewById(R.id.imageView1);
        cardImageView2 = (ImageView) rootView.findViewById(R.id.imageView2);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if(tapToContinueTextView!=null) tapToContinueTextView.setTypeface(AppPreferences.font);

        // Both answer views report to onClick, which tells them apart by id.
        rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
        rootView.findViewById(R.id.true_card_view).setOnClickListener(this);

        dieCards = new ArrayList<>();

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_1, R.drawable.ic_die_1));
            dieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_2, R.drawable.ic_die_2));
            dieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_3, R.drawable.ic_die_3));
            dieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_4, R.drawable.ic_die_4));
            dieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            // Front and back ids differ, so isMatch is false and only the false view counts as
            // correct for this card.
            cardSet.addCard(new Card(R.drawable.ic_die_4, R.drawable.ic_die_5));
            dieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_1, R.drawable.ic_die_2));
            dieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_3, R.drawable.ic_die_6));
            dieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_6, R.drawable.ic_die_5));
            dieCards.add(cardSet);
        }

        // Same layout as dieCards: four sets with equal ids, then four with differing ids.
        fiveDieCards = new ArrayList<>();

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_5_1, R.drawable.ic_die_5_1));
            fiveDieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_5_2, R.drawable.ic_die_5_2));
            fiveDieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_5_3, R.drawable.ic_die_5_3));
            fiveDieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_5_4, R.drawable.ic_die_5_4));
            fiveDieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_5_5, R.drawable.ic_die_5_6));
            fiveDieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_5_7, R.drawable.ic_die_5_8));
            fiveDieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_5_9, R.drawable.ic_die_5_10));
            fiveDieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_5_11, R.drawable.ic_die_5_12));
            fiveDieCards.add(cardSet);
        }

        // Same layout again: four matching sets, then four non-matching.
        sixDieCards = new ArrayList<>();

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_6_1, R.drawable.ic_die_6_1));
            sixDieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_6_2, R.drawable.ic_die_6_2));
            sixDieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_6_3, R.drawable.ic_die_6_3));
            sixDieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_6_4, R.drawable.ic_die_6_4));
            sixDieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_6_5, R.drawable.ic_die_6_6));
            sixDieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_6_7, R.drawable.ic_die_6_8));
            sixDieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_6_9, R.drawable.ic_die_6_10));
            sixDieCards.add(cardSet);
        }

        {
            CardSet cardSet = new CardSet();
            cardSet.addCard(new Card(R.drawable.ic_die_6_11, R.drawable.ic_die_6_12));
            sixDieCards.add(cardSet);
        }

        onSetupComplete();
    }

    private void onSetupComplete() {
    }

    /**
     * shownextcard
     */
    private void showNextCard() {
        // Increments before reading, so the first call in a round shows key 1. It must only run
        // while currentCard is below totalCards, because the key after the last card holds no
        // card. The counter reads like "1 \ 5".
        currentCard++;

        Card card = cards.get(currentCard);
        cardImageView1.setImageResource(card.frontResId);
        cardImageView2.setImageResource(card.backResId);

        currentItemTextView.setText(currentCard + " \\ " + totalCards);
    }

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks, so a lower sum earns more stars. Example with tickInterval
        // 100: maxScore is 210+180+230+250 = 870, and a combined 600 is below 0.70*870 = 609,
        // giving 5 stars. A sum at or above 0.95*max stays at 1. All four round keys must hold
        // values, since each Integer is unboxed.
        int maxScore = durationOne + durationTwo + durationThree + durationFour;
        int combined = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4));
        starCount = 1;

        double combinedValue = combined;
        double maxValue = maxScore;
        if (combinedValue < 0.70 * maxValue) {
            starCount = 5;
        } else if (combinedValue < 0.75 * maxValue) {
            starCount = 4;
        }
        else if (combinedValue < 0.85 * maxValue) {
            starCount = 3;
        }
        else if (combinedValue < maxValue * 0.95) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // A five-star result gets no extra message.
        return starCount < 5 ? getBeFasterMessage() : null;
    }

    @Override
    public void startRound() {
        // setupRound must run first because it fills headerText, ruleText, tapToContinueText and
        // roundText, which are passed on here.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * setupround
     */
    private void setupRound() {
        // restartRound decrements or zeroes currentRound beforehand so this increment lands on the
        // round to play.
        currentRound++;
        currentCard = 0;
        cards.clear();
        tapToContinueTextView.setText("");
        // Five cards per round; each pool holds eight sets, so the indices 0 to 4 used below are
        // always in range.
        totalCards = 5;

        if (currentRound == 1) {
            // Shuffling the list picks five of the eight sets in random order with no repeats
            // inside the round.
            Collections.shuffle(dieCards);

            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = durationOne;

            for (int i = 1; i < 1 + totalCards; i++) {
                cards.put(i, nextDieCard(i - 1));
            }
        } else if (currentRound == 2) {
            Collections.shuffle(fiveDieCards);

            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = durationTwo;

            for (int i = 1; i < 1 + totalCards; i++) {
                cards.put(i, nextFiveDieCard(i - 1));
            }
        } else if (currentRound == 3) {
            Collections.shuffle(sixDieCards);

            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = durationThree;

            for (int i = 1; i < 1 + totalCards; i++) {
                cards.put(i, nextSixDieCard(i - 1));
            }
        } else {
            // In the last round each slot draws from a random pool at index i-1. Each index is
            // used only once per round, so no set can appear twice.
            Collections.shuffle(dieCards);
            Collections.shuffle(fiveDieCards);
            Collections.shuffle(sixDieCards);

            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = durationFour;

            for (int i = 1; i < 1 + totalCards; i++) {
                int choice = random.nextInt(3);
                if (choice == 0) {
                    cards.put(i, nextSixDieCard(i - 1));
                } else if (choice == 1) {
                    cards.put(i, nextDieCard(i - 1));
                } else if (choice == 2) {
                    cards.put(i, nextFiveDieCard(i - 1));
                } else {
                    cards.put(i, nextSixDieCard(i - 1));
                }
            }
        }

        ruleText = getString(R.string.level102_rule);
        roundText = getRoundText();

        // Reset here so a new or restarted round accepts taps and hides the failure image left
        // from the previous attempt.
        inputLocked = false;
        wrongView.setVisibility(View.INVISIBLE);

        canContinue = false;
    }

    private Animation createSlideOutAnimation() {
        // Moves the view left by its own width over 200 ms. Because fill-after keeps it off
        // screen, the content swap stays hidden until the enter animation starts.
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        a.setRepeatCount(0);
        a.setDuration(200);
        a.setFillAfter(true);
        a.setInterpolator(new AccelerateInterpolator());
        return a;
    }

    private Animation createEnterAnimation() {
        // Starts one width to the right and settles at the original position over 250 ms.
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        a.setDuration(250);
        a.setInterpolator(new DecelerateInterpolator());
        a.setFillAfter(true);
        return a;
    }

    /**
     * animatecardchange
     */
    private void animateCardChange() {
        // All four views slide out with the same duration, so the listener on textView's animation
        // alone marks the moment every view is off screen.
        cardLayout.startAnimation(createSlideOutAnimation());

        cardImageView1.startAnimation(createSlideOutAnimation());
        cardImageView2.startAnimation(createSlideOutAnimation());

        Animation animation = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The next card is swapped in while the views are hidden, and then all four views
                // enter together.
                showNextCard();
                cardLayout.startAnimation(createEnterAnimation());
                cardImageView1.startAnimation(createEnterAnimation());
                cardImageView2.startAnimation(createEnterAnimation());

                Animation a = createEnterAnimation();
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Input reopens only when the entering text view settles, so a tap during
                        // the transition cannot judge the card mid-swap.
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                textView.startAnimation(a);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        textView.startAnimation(animation);
    }

    /**
     * starttimer
     */
    private void startTimer(int elapsedTime) {
        // elapsedTime is the starting tick count; nextRound passes 0. With a delay of 0, the first
        // run happens at once and every later run follows after tickInterval ms.
        inputLocked = false;
        roundEnded = false;

        elapsedTicks = elapsedTime;
        progressBar.setMax(maxTime);
        // The task captures its own Timer in roundTimer, so it still cancels that timer even if
        // the timer field is later replaced by a newer one.
        final Timer roundTimer = timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                try {
                    // Set by showTimeUpMessage, a correct final tap, or onRelease; the next run
                    // after that stops the timer.
                    if (roundEnded || isStopped) {
                        // cancel() only stops later runs, so this run returns at once.
                        roundTimer.cancel();
                        return;
                    }

                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);

                    // With maxTime 210, the 210th run ends the round. Since the first run comes
                    // immediately, that is about 209 tick intervals after the start.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        roundTimer.cancel();

                        if (!roundEnded) {
                            // Leaves the bar empty with a max of 1; the next startTimer sets the
                            // real max again.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);

                            Activity activity = getActivity();
                            if(activity==null) {
                                cancel();
                                return;
                            }
                            // showTimeUpMessage touches views, so it is posted to the UI thread.
                            // roundEnded is checked again there because a final correct tap may
                            // have ended the round in between.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        showTimeUpMessage();
                                        timedOut = true;
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "Exception in startTimer");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * showtimeupmessage
     */
    private void showTimeUpMessage() {
        // Serves both the timeout and a wrong answer. roundEnded is set first so onClick sends
        // later taps down the continue path and any running timer task stops on its next run.
        try {
            if (!isAdded()) return;

            roundEnded = true;

            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;

                        tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));

                        AnimationHelper.AnimationBuilder tapToContinueAnim = AnimationHelper.with(AnimationType.DropOut);
                        tapToContinueAnim.duration(1500L);
                        tapToContinueAnim.playOn(tapToContinueTextView);

                        Activity activity = getActivity();
                        if (activity == null) {
                            canContinue = false;
                            return;
                        }

                        // Only from this point does a tap open the failure screen; if the fragment
                        // has lost its activity, canContinue stays false.
                        canContinue = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level4Fragment");
        }
    }

    /**
     * showfailedscreen
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            // timedOut is true only after a timer expiry; a wrong answer leaves it false and gets
            // the wrong-answer text.
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            }

            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level4Fragment setFailedScreen");
        }
    }

    @Override
    public void nextRound() {
        try {
            // Expects setupRound to have run, so that currentCard is 0 and showNextCard shows key
            // 1. Unlike a card change, input opens at once without waiting for the enter
            // animation.
            startTimer(0);
            showNextCard();
            canContinue = false;

            cardLayout.startAnimation(createEnterAnimation());
            textView.startAnimation(createEnterAnimation());
            cardImageView1.startAnimation(createEnterAnimation());
            cardImageView2.startAnimation(createEnterAnimation());

            inputLocked = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level40Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // Writes into the inherited score array without running the round.
            SparseArray<Integer> roundScores = this.roundScores;
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Stores 65% of the round's limit, truncated; with durationOne 210 that is
                    // 136. Every stored value is at most 0.65 of its limit, so a level passed this
                    // way stays under the 0.70 threshold and earns 5 stars.
                    roundScores.put(1, (int) (durationOne * 0.65));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (durationTwo * 0.65));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (durationThree * 0.65));
                } else {
                    roundScores.put(4, (int) (durationFour * 0.65));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level4Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;

        // Makes any timer task that is still scheduled cancel itself on its next run, on top of
        // the direct cancel below.
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable t) {
            // nothing
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void onAttach(Context context) {
        // Both onAttach overloads fill callback only when it is null, so whichever runs first
        // supplies it.
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }


    @Override
    public void onClick(View view) {
        try {
            if (!isAdded()) return;

            // Once a round has ended, taps only move on to the failure screen, and only after
            // canContinue is set. After a successful final round canContinue stays false, so taps
            // are ignored.
            if (roundEnded) {
                if (canContinue) {
                    showFailedScreen();
                }
            } else {
                if (inputLocked) return;
                // Locked before judging so a quick double tap answers the card only once.
                inputLocked = true;

                boolean failed = false;
                if (view.getId() == R.id.true_card_view) {
                    failed = !cards.get(currentCard).isMatch;
                } else if (view.getId() == R.id.false_card_view) {
                    failed = cards.get(currentCard).isMatch;
                } else {
                    // Any other view, such as the root view whose listener is set in onCreateView,
                    // is ignored during play, and the lock is released.
                    inputLocked = false;
                    return;
                }

                if (failed) {
                    // A wrong answer stops the clock; timedOut stays false, so the failed screen
                    // shows the wrong-answer text.
                    timer.cancel();

                    showTimeUpMessage();
                } else {
                    if (currentCard == totalCards) {
                        roundEnded = true;
                        timer.cancel();

                        // The round's score is its elapsed ticks, and calculateStars treats lower
                        // values as better.
                        roundScores.put(currentRound, elapsedTicks);

                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            // setupRound, called from startRound, resets inputLocked. The timer
                            // stays stopped until nextRound starts it.
                            startRound();
                        }
                    }
                    else {
                        // inputLocked stays true until the new card's enter animation finishes.
                        animateCardChange();
                    }
                }
            }

        } catch (Throwable t) {
            Logger.logException(t, "onClick Level4Fragment");
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Try-again steps currentRound back so setupRound's increment replays the same round;
            // otherwise play restarts from round 1. roundScores is not cleared here.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;

            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept across calls, so scores, level settings and card pools are set
        // up only on the first call. The progress bar and arguments are handled on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 328;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level102, container, false);
            rootView.setOnClickListener(this);
            initViews();

        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    //region Inner Classes

    private class CardSet {
        /**
         * Holds one card in every set built by initViews, so getFirstCard always returns that
         * card.
         */
        private final List<Card> cards = new ArrayList<>();

        public void addCard(Card card) {
            cards.add(card);
        }

        public Card getFirstCard() {
            return cards.get(0);
        }

        public void shuffle() {
            Collections.shuffle(cards);
        }
    }

    private class Card {
        private int frontResId;
        private int backResId;
        private boolean isMatch;

        public Card(int frontResId, int backResId) {
            this.frontResId = frontResId;
            this.backResId = backResId;
            // The answer key: a card counts as a match exactly when both drawable ids are equal.
            this.isMatch = frontResId == backResId;
        }
    }

    //endregion

}
