/*
 * Runs a three-round timed matching level: a target die image is shown, and the player taps the
 * one of six cards that carries the same image. startRound calls nextRules to advance the round
 * and set its item count and tick limit, then asks the callback to show the round message;
 * nextRound starts the Timer and deals the first item. Each correct tap either deals the next item
 * through slide animations or, on the round's last item, stores the elapsed ticks as that round's
 * score. A wrong tap or running out of ticks sets roundEnded, reveals the correct card and waits
 * for a tap that opens the failed screen. The shared flags roundEnded, answerLocked and
 * canContinue coordinate the timer thread and the click handler.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class DiceSymbolFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Number of the item now on screen, counted from 1 within the round; onClick ends the round
     * when it equals roundTarget.
     */
    private int correctCount;
    private View cardLayout;
    private TextView currentItemText;
    /**
     * Drawable id of the target die; a card is right when its background image id equals this
     * value.
     */
    private int correctImageRes;
    /**
     * Set on each accepted tap and cleared when the next item has finished animating in, so taps
     * during a transition are ignored.
     */
    private boolean answerLocked;
    private Level43SymbolItem symbolView;
    private List<Level43SymbolItem> cardViews;
    private TextView textView;
    /**
     * Pools of die drawables per round; nextItem shuffles the chosen list in place and deals its
     * first six entries to the cards.
     */
    private List<Integer> firstRoundDieIds;
    private List<Integer> secondRoundDieIds;
    private List<Integer> thirdRoundDieIds;

    private Timer timer;
    /**
     * Set only when the timer runs out, so showFailedScreen can pick the time-is-up message over
     * the wrong-answer one.
     */
    private boolean timedOut;
    /**
     * Items the player must match in the current round: 5, 6 and 7 for rounds 1 to 3.
     */
    private int roundTarget;
    private TextView tapToContinueTextView;
    /**
     * Becomes true once the wrong animation has finished, so a tap after a failure opens the
     * failed screen only after the reveal.
     */
    private boolean canContinue;

    /**
     * Round time limits measured in timer ticks; for example, if tickInterval were 100, round 1
     * would allow 280 ticks.
     */
    private final int timeLimitRound1 = 28000 / tickInterval;
    private final int timeLimitRound2 = 33000 / tickInterval;
    private final int timeLimitRound3 = 38000 / tickInterval;

    /**
     * Slides a view in from one parent width to the right; fill-after keeps it at its final
     * position.
     */
    private Animation createEnterAnimation() {
        Animation a = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        a.setDuration(250);
        a.setInterpolator(new DecelerateInterpolator());
        a.setFillAfter(true);
        return a;
    }

    /**
     * Returns a value in [min, max] with both ends included; for min 0 and max 5 it calls
     * nextInt(6), giving 0 to 5.
     */
    private int randomIntInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    private void showFailedScreen() {
        try {

            if (!isAdded())
                return;
            // The message depends on how the round failed, and timedOut is reset afterwards so a
            // later failure defaults to the wrong-answer text.
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Slides a view out one parent width to the left over 200 ms.
     */
    private Animation createSlideOutAnimation() {
        Animation a = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        a.setRepeatCount(0);
        a.setDuration(200);
        a.setFillAfter(true);
        a.setInterpolator(new AccelerateInterpolator());
        return a;
    }

    /**
     * The card row and the target symbol slide out on separate animation instances, but only the
     * symbol's animation carries the listener that deals the next item and slides both back in.
     */
    private void animateNextCard() {
        cardLayout.startAnimation(createSlideOutAnimation());
        Animation a = createSlideOutAnimation();
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation a) {
                nextItem();
                cardLayout.startAnimation(createEnterAnimation());
                Animation in = createEnterAnimation();
                in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The lock is released only after the new symbol has fully entered, which
                        // prevents double taps from skipping items.
                        answerLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                symbolView.startAnimation(in);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationStart(Animation a) {
            }
        });
        symbolView.startAnimation(a);
    }

    /**
     * initialTicks sets where the bar and the count start; nextRound passes 0.
     */
    private void startTimer(int initialTicks) {
        answerLocked = false;
        roundEnded = false;
        elapsedTicks = initialTicks;
        // elapsedTicks drives the progress bar, which fills up to maxTime.
        progressBar.setMax(maxTime);

        // A new Timer is made per round. The previous one is cancelled here.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; a round that has ended or a stopped level makes the
                // task cancel itself on the next tick.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // When the limit is reached the task stops, the bar is reset to empty, and the
                // failure is passed to the UI thread, where roundEnded is checked again in case a
                // tap ended the round in the meantime.
                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    if (roundEnded)
                        return;
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    final Activity a = getActivity();
                    if (a == null)
                        cancel();
                    else {
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) {
                                    showWrongAnimation();
                                    timedOut = true;
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Shows the failure state: rotates the card that held the target so the player sees the right
     * answer, marks the round ended, and shows the wrong marker with a bounce.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded())
                return;
            for (Level43SymbolItem card : cardViews) {
                if (card.getBackgroundImageRes() == correctImageRes) {
                    card.startAnimation(createRotateAnimation());
                }
            }
            // Setting roundEnded here stops the timer task and switches onClick into
            // tap-to-continue mode.
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded())
                            return;
                        // After the bounce, the tap-to-continue prompt is posted; continuing is
                        // enabled only if the fragment still has an activity.
                        postTapToContinue(0);
                        if (getActivity() == null)
                            canContinue = false;
                        else
                            canContinue = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level5Fragment");
        }
    }

    /**
     * Looks up the views once per inflated layout, registers this fragment as the click listener
     * on all six cards, and fills the three die pools; round 1 draws from 8 images, rounds 2 and 3
     * from 12 each.
     */
    private void initViews() {
        currentItemText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemText);
        symbolView = (Level43SymbolItem) rootView.findViewById(R.id.symbol);
        cardLayout = rootView.findViewById(R.id.linearLayout1);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        cardViews = new ArrayList<>();
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card1));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card2));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card3));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card4));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card5));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card6));

        for (Level43SymbolItem card : cardViews)
            card.setOnClickListener(this);

        firstRoundDieIds = new ArrayList<>();
        firstRoundDieIds.add(R.drawable.ic_die_5_1);
        firstRoundDieIds.add(R.drawable.ic_die_5_2);
        firstRoundDieIds.add(R.drawable.ic_die_5_3);
        firstRoundDieIds.add(R.drawable.ic_die_5_7);
        firstRoundDieIds.add(R.drawable.ic_die_6_2);
        firstRoundDieIds.add(R.drawable.ic_die_6_3);
        firstRoundDieIds.add(R.drawable.ic_die_6_7);
        firstRoundDieIds.add(R.drawable.ic_die_6_8);

        secondRoundDieIds = new ArrayList<>();
        secondRoundDieIds.add(R.drawable.ic_die_5_1);
        secondRoundDieIds.add(R.drawable.ic_die_5_2);
        secondRoundDieIds.add(R.drawable.ic_die_5_3);
        secondRoundDieIds.add(R.drawable.ic_die_5_4);
        secondRoundDieIds.add(R.drawable.ic_die_5_5);
        secondRoundDieIds.add(R.drawable.ic_die_5_6);
        secondRoundDieIds.add(R.drawable.ic_die_5_7);
        secondRoundDieIds.add(R.drawable.ic_die_5_8);
        secondRoundDieIds.add(R.drawable.ic_die_5_9);
        secondRoundDieIds.add(R.drawable.ic_die_5_10);
        secondRoundDieIds.add(R.drawable.ic_die_5_11);
        secondRoundDieIds.add(R.drawable.ic_die_5_12);


        thirdRoundDieIds = new ArrayList<>();
        thirdRoundDieIds.add(R.drawable.ic_die_6_1);
        thirdRoundDieIds.add(R.drawable.ic_die_6_2);
        thirdRoundDieIds.add(R.drawable.ic_die_6_3);
        thirdRoundDieIds.add(R.drawable.ic_die_6_4);
        thirdRoundDieIds.add(R.drawable.ic_die_6_5);
        thirdRoundDieIds.add(R.drawable.ic_die_6_6);
        thirdRoundDieIds.add(R.drawable.ic_die_6_7);
        thirdRoundDieIds.add(R.drawable.ic_die_6_8);
        thirdRoundDieIds.add(R.drawable.ic_die_6_9);
        thirdRoundDieIds.add(R.drawable.ic_die_6_10);
        thirdRoundDieIds.add(R.drawable.ic_die_6_11);
        thirdRoundDieIds.add(R.drawable.ic_die_6_12);

        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        textView = (TextView) rootView.findViewById(R.id.text_textView);
        if (textView != null)
            textView.setTypeface(AppPreferences.font);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null)
            tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Deals one item: picks the round's pool, shuffles it, chooses the target from the first six
     * entries, shows it in the symbol view, and puts those same six entries on the cards.
     */
    private void nextItem() {
        try {
            if (!isAdded())
                return;
            // Incremented before the item is shown, so the counter is 1-based. nextRules resets
            // it to 0, and the first nextItem of a round shows 1.
            correctCount++;
            List<Integer> ids = null;
            // Any round number other than 1 or 2 uses the third pool.
            if (currentRound == 1) {
                ids = firstRoundDieIds;
            } else if (currentRound == 2) {
                ids = secondRoundDieIds;
            } else {
                ids = thirdRoundDieIds;
            }
            Activity a = getActivity();
            Collections.shuffle(ids);
            // the target is one of the dice that will be shown on the cards
            correctImageRes = ids.get(randomIntInRange(0, cardViews.size() - 1));


            symbolView.setImageResource(correctImageRes);

            if (a == null)
                return;
            for (int i = 0; i < cardViews.size(); i++) {
                Level43SymbolItem card = cardViews.get(i);
                // Clears any leftover rotation from the wrong-answer reveal before the card is
                // reused.
                card.clearAnimation();
                card.setImageResource(ids.get(i));
                card.setBackgroundImage(ids.get(i));
            }
            // Shows progress as item number over target, for example "3 \ 6" on the third item of
            // round 2.
            currentItemText.setText(correctCount + " \\ " + roundTarget);
        } catch (Throwable t) {
            Logger.logException(t, "Level44Fragment nextItem");
        }
    }

    @Override
    public void onPauseBlocked() {
        // Pausing is not allowed for this level, so a blocked pause counts as a failure.
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Compares the total ticks used across the three rounds with the total limit. For example, if
     * the limits summed to 990 ticks, a total under 594 gives 5 stars, under 742.5 gives 4, under
     * 841.5 gives 3, under 891 gives 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int limitSum = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;

        int sum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (sum < 0.6 * limitSum)
            starCount = 5;
        else if (sum < 0.75 * limitSum)
            starCount = 4;
        else if (sum < 0.85 * limitSum)
            starCount = 3;
        else if (sum < 0.9 * limitSum)
            starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain)
                currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


    /**
     * Advances to the next round and sets its item target, time limit and header text; the first
     * round shows the level title and later rounds a congratulations header. Rounds outside 1 to 3
     * keep the previous target and limit.
     */
    private void nextRules() {
        try {
            currentRound++;
            correctCount = 0;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level43_rule);
            tapToContinueText = getString(R.string.level43_rule_down);

            if (currentRound == 1) {
                roundTarget = 5;
                headerText = getLevelTitle();
                maxTime = timeLimitRound1;
            } else if (currentRound == 2) {
                roundTarget = 6;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound2;
            } else if (currentRound == 3) {
                roundTarget = 7;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound3;
            }

            roundText = getRoundText();
            // Hides the wrong marker from a previous failure and clears both gates so the new
            // round starts accepting taps.
            wrongView.setVisibility(View.INVISIBLE);
            answerLocked = false;
            canContinue = false;

        } catch (Throwable t) {
            Logger.logException(t, "Level44Framgent nextRules()");
        }
    }

    /**
     * Starts play for the round set up by nextRules: the timer restarts from zero, the first item
     * is dealt, and the card row and symbol slide in.
     */
    @Override
    public void nextRound() {
        try {
            canContinue = false;
            startTimer(0);
            nextItem();
            cardLayout.startAnimation(createEnterAnimation());
            symbolView.startAnimation(createEnterAnimation());
            answerLocked = false;

        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    /**
     * Stores 59% of the round's limit as its score, which is just under the 5-star threshold of
     * 60%. For example, with limits of 280, 330 and 380 ticks, the scores are 165, 194 and 224, a
     * total of 583, which is below 594.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null)
                return;
            if (currentRound == 1)
                roundScores.put(1, (int) (0.59 * timeLimitRound1));
            else if (currentRound == 2)
                roundScores.put(2, (int) (0.59 * timeLimitRound2));
            else if (currentRound == 3)
                roundScores.put(3, (int) (0.59 * timeLimitRound3));
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Tears down the level; setting roundEnded also makes any TimerTask still scheduled cancel
     * itself.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null)
                timer.cancel();
            timer = null;
        } catch (Throwable t) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Both onAttach overloads take the host as the callback only if none is set yet and the host
     * implements GameCallback.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback)
            callback = (GameCallback) activity;
    }

    @Override
    public void onClick(View view) {
        try {
            if (!isAdded())
                return;
            // After a failure, a tap anywhere (the root view shares this listener) continues to
            // the failed screen once the reveal has finished; before that, taps do nothing.
            if (roundEnded) {
                if (canContinue)
                    showFailedScreen();
            } else {
                // Only card taps count as answers; taps on the root view during play are ignored.
                if (!(view instanceof Level43SymbolItem))
                    return;
                if (answerLocked)
                    return;
                answerLocked = true;
                boolean isCorrect = ((Level43SymbolItem) view).getBackgroundImageRes() == correctImageRes;
                if (isCorrect) {
                    // correctCount is the number of the item being answered, so matching the last
                    // item (for example the 5th in round 1) ends the round with elapsedTicks as
                    // its score.
                    if (correctCount == roundTarget) {
                        timer.cancel();
                        roundEnded = true;
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        } else {
                            // Later rounds begin through startRound, which sets up the next round
                            // and shows its message before play resumes.
                            startRound();
                        }
                    } else {
                        animateNextCard();
                    }
                } else {//wrong
                    // A wrong tap stops the timer and ends the round at once.
                    timer.cancel();
                    showWrongAnimation();
                }
            }
        } catch (Throwable t) {
            Logger.reportException(t, "Level5Fragment onClick", true);
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root view is kept and reused, so scores, the level number, the round count
        // and the view lookups are set up only the first time; the progress bar and the arguments
        // are refreshed on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 306;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level306, container, false);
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
        if (callback == null && activity instanceof GameCallback)
            callback = (GameCallback) activity;
    }
}
