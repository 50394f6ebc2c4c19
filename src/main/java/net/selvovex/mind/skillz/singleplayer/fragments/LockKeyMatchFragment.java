/*
 * A timed matching level: one image is shown in the symbol view, and the player taps the one of
 * six cards whose image is its partner, a set number of times per round over three rounds.
 * startRound sets the round's rules through setupNextRules and shows the rule message. nextRound
 * starts the tick timer and loads the first item. onClick checks each tap against correctImageRes
 * and either slides in the next item, stores the elapsed ticks as the round score, or runs the
 * wrong animation that leads to the failed screen. The timer's task, the click handler and the
 * animation listeners coordinate through the shared roundEnded, inputLocked, canContinue and
 * timeUp flags.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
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

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Round scores are elapsed ticks, so a lower score is a faster round; calculateStars turns the
 * three scores into a star count.
 */
public class LockKeyMatchFragment extends BaseLevelFragment implements View.OnClickListener {
    //Game UI
    private List<Level43SymbolItem> cards;
    /**
     * Holds the cards; it slides out and in together with symbol between items.
     */
    private View contentLayout;
    /**
     * Shows the first image of the current pair; the player must find its partner among the cards.
     */
    private Level43SymbolItem symbol;
    private Timer timer;
    private TextView textView;

    /**
     * Hidden again by setupNextRules at the start of each round.
     */
    private TextView tapToContinueView;
    /**
     * Set when the timer runs out so that showFailedScreen can pick the time-up message;
     * showFailedScreen clears it.
     */
    private boolean timeUp;
    /**
     * Each list holds six pairs: first is loaded into symbol, second onto a card and used for
     * matching.
     */
    private List<Pair<Integer, Integer>> row1Pairs;
    private List<Pair<Integer, Integer>> row2Pairs;
    private List<Pair<Integer, Integer>> row3Pairs;

    //Game data
    private int tapCount;
    /**
     * Image of the card that matches the current symbol; a card matches when its background image
     * equals this value.
     */
    private int correctImageRes;
    /**
     * Number of correct taps that ends the round: 5, 6 or 7 by round.
     */
    private int targetTapCount;
    /**
     * Becomes true only after the wrong animation ends; a tap after that point opens the failed
     * screen.
     */
    private boolean canContinue;
    /**
     * Set by each card tap and cleared once the next item has slid in, so taps during a transition
     * or after a wrong answer are ignored.
     */
    private boolean inputLocked;

    /**
     * Limits are counted in timer ticks, not milliseconds; for example, with a 100 ms tick this is
     * 650 ticks.
     */
    private final int timeLimit1 = 65000 / tickInterval;// 65 seconds
    private final int timeLimit2 = 72000 / tickInterval;// 72
    private final int timeLimit3 = 90000 / tickInterval;// 90


    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(net.selvovex.mind.skillz.R.string.you_failed_upper), getString(net.selvovex.mind.skillz.R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Adds the three rounds' tick limits and compares the total time used against fractions of
        // it.
        int maxSum = timeLimit1 + timeLimit2 + timeLimit3;
        int sum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;

        // Example with a 1000-tick total limit: a sum of 700 fails the 650 test and passes the 750
        // test, giving 4 stars; a sum of 900 or more keeps the single star.
        if (sum < maxSum * 0.65) {
            starCount = 5;
        } else if (sum < maxSum * 0.75) {
            starCount = 4;
        } else if (sum < maxSum * 0.85) {
            starCount = 3;
        } else if (sum < maxSum * 0.90) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupNextRules adds one to currentRound, so stepping back one here replays the same
            // round, and 0 restarts from round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }

            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // The rules must be set before the message is shown, because the message uses the header,
        // rule and round texts that setupNextRules fills in.
        setupNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {

        try {

            // Starts the round with the tick counter at 0; startTimer also clears roundEnded and
            // inputLocked.
            canContinue = false;
            startTimer(0);

            nextItem();

            // Both views slide in from the right edge of their parent.
            contentLayout.startAnimation(createSlideInAnimation());
            symbol.startAnimation(createSlideInAnimation());

            inputLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        /* stores 64% of the round's time limit as its score, which ranks in the top star range */
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int)(timeLimit1 * 0.64));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int)(timeLimit2 * 0.64));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int)(timeLimit3 * 0.64));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        // Clearing callback and setting roundEnded means a timer tick still in flight cancels
        // itself instead of acting on the released views.
        releaseViews();
        callback = null;

        roundEnded = true;

        try {
            if (timer != null) {
                timer.cancel();
            }

            timer = null;
        } catch (Throwable e) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only fills callback when nothing set it earlier; the older Activity overload below
        // applies the same rule.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View v) {

        try {
            if (!isAdded()) return;
            // Once a round has ended, taps are ignored until canContinue is set, and then any tap
            // on the root view or a card opens the failed screen.
            if (roundEnded) {
                if (canContinue) {
                    showFailedScreen();
                }
                return;
            }

            // The root view also routes here, so only taps on the cards are judged.
            if (!(v instanceof Level43SymbolItem)) return;
            if (inputLocked) return;
            // Locks input before judging so that a second fast tap cannot be counted against the
            // same item.
            inputLocked = true;

            // Example: if the symbol shows the third pair's first image, correctImageRes is that
            // pair's second image, and only the card showing it matches.
            boolean itemMatch = ((Level43SymbolItem) v).getBackgroundImageRes() == correctImageRes;

            if (itemMatch) {
                // tapCount was increased when the current item was loaded, so it counts the items
                // shown, including this one; reaching targetTapCount means this correct tap was
                // the last one.
                if (tapCount == targetTapCount) {
                    roundEnded = true;
                    timer.cancel();
                    // Stores this round's time in ticks; calculateStars later adds the three
                    // stored rounds.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    slideOutAndIn();
                }
            } else {
                // A wrong tap stops the clock and leaves inputLocked set, so no more card taps are
                // judged.
                timer.cancel();
                playWrongAnimation();
            }

        } catch (Throwable t) {
            Logger.reportException(t, "Level5Fragment onClick", true);
            showFailedScreen();
        }
    }


    private void showFailedScreen() {
        try {
            if(!isAdded()) return;
            // Picks the message by whether the timer ran out or a wrong card was tapped.
            if (!timeUp) {
                callback.showFailed(getString(net.selvovex.mind.skillz.R.string.you_failed_upper), getString(net.selvovex.mind.skillz.R.string.level127_failed), "", getRoundText());
            } else {
                callback.showFailed(getString(net.selvovex.mind.skillz.R.string.you_failed_upper), getString(net.selvovex.mind.skillz.R.string.time_is_up), "", getRoundText());
            }
            timeUp = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }
    }

    private void playWrongAnimation() {

        try {
            if(!isAdded()) return;

            // Rotates the card that would have been correct, so the player sees the right answer.
            for(Level43SymbolItem item : cards){
                if(item.getBackgroundImageRes() == correctImageRes){
                    item.startAnimation(createRotateAnimation());
                }
            }

            // Marks the round as over so that the timer task stops and onClick takes the continue
            // path.
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        // canContinue is set only after the bounce animation ends, so a tap during
                        // the animation does not skip to the failed screen.
                        postTapToContinue(0);

                        if (getActivity() == null) {
                            canContinue = false;
                        } else {
                            canContinue = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level45Fragment");
        }
    }

    private void slideOutAndIn() {
        // contentLayout and symbol both slide left; only the symbol's animation has a listener,
        // and that listener loads the next item.
        contentLayout.startAnimation(createSlideOutAnimation());
        Animation rightAnimation = createSlideOutAnimation();
        rightAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The next item is loaded while both views are off screen, so the new images
                // appear only as they slide back in.
                nextItem();
                contentLayout.startAnimation(createSlideInAnimation());

                Animation slideInAnimation = createSlideInAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Input is unlocked only after the symbol has fully slid in.
                        inputLocked = false;
                    }
                });
                symbol.startAnimation(slideInAnimation);
            }
        });


        symbol.startAnimation(rightAnimation);
    }


    private void startTimer(final int startFrom) {
        // Resets the round flags before scheduling, because the task below cancels itself as soon
        // as it sees roundEnded.
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = startFrom;
        progressBar.setMax(maxTime);

        // Cancels any earlier timer so that only one task moves the progress bar at a time.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // Runs on the Timer's background thread; a finished round or a stopped level ends
                // the task on its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                // Increases the counter and shows it as progress against maxTime, one step per
                // tickInterval.
                progressBar.setProgress(++elapsedTicks);
                // Example: with maxTime 650, the 650th tick ends the round as a timeout.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Leaves the bar empty before the wrong animation is shown.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        // Without an activity there is no UI thread to post to, so the timeout is
                        // dropped.
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }

                        // playWrongAnimation changes views, so it runs on the UI thread, and
                        // roundEnded is checked again there because a final correct tap may have
                        // ended the round in the meantime.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!roundEnded) {
                                    playWrongAnimation();
                                    timeUp = true;
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    private void setupNextRules() {
        try {
        	if(!isAdded()) return;
            // Moves to the next round; the branches below cover rounds 1 to 3.
            ++currentRound;
            // nextItem increases this count before each item, so the first item of a round counts
            // as 1.
            tapCount = 0;
            tapToContinueView.setVisibility(View.INVISIBLE);
            ruleText = getString(net.selvovex.mind.skillz.R.string.level127_rule);
            tapToContinueText = getString(net.selvovex.mind.skillz.R.string.level33_tap_to_continue);

            // Later rounds need more taps but also allow more time.
            if (currentRound == 1) {
                targetTapCount = 5;
                headerText = getLevelTitle();
                maxTime = timeLimit1;
            } else if (currentRound == 2) {
                targetTapCount = 6;
                headerText = getString(net.selvovex.mind.skillz.R.string.success_congrats);
                maxTime = timeLimit2;
            } else if (currentRound == 3) {
                targetTapCount = 7;
                headerText = getString(net.selvovex.mind.skillz.R.string.success_congrats);
                maxTime = timeLimit3;
            }

            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            inputLocked = false;
            canContinue = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level45Framgent nextRules()");
        }
    }

    private void nextItem() {

        try {
            if(!isAdded()) return;
            // Counts the item being loaded; onClick compares this count with targetTapCount.
            tapCount++;
            List<Pair<Integer, Integer>> pairs;
            // Round 2 draws from row3Pairs and round 3 from row2Pairs.
            if (currentRound == 1) {
                pairs = row1Pairs;
            } else if (currentRound == 2) {
                pairs = row3Pairs;
            } else {
                pairs = row2Pairs;
            }
            Activity a = getActivity();
            // Shuffles the list in place, so the card positions change for every item and the
            // order carries over to the next call.
            Collections.shuffle(pairs);
            // randomInRange includes both ends, so any of the six pairs can become the target.
            Pair<Integer, Integer> pair = pairs.get(randomInRange(0, pairs.size() - 1));
            correctImageRes = pair.second;

            // The symbol gets the chosen pair's first image, and the matching image is on
            // whichever card the shuffle placed it.
            Picasso.with(a).load(pair.first.intValue()).into(symbol);

            if (a == null) return;
            // Cards and pairs are paired by index, so each pair list must have no more entries
            // than there are cards; both have six here.
            int end = pairs.size();
            for (int i = 0; i < end; ++i) {
                Level43SymbolItem item = cards.get(i);
                item.clearAnimation();
                Picasso.with(a).load(pairs.get(i).second.intValue()).into(item);
                item.setBackgroundImage(pairs.get(i).second);
            }

        } catch (Throwable e) {
            Logger.logException(e, "Level45Fragment nextItem");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built once and reused when the fragment's view is created again; the scores,
        // level settings and views are set up only on that first creation.
        if (rootView == null) {
            initScores();
            levelNumber = 260;
            totalRounds = 3;
            rootView = inflater.inflate(net.selvovex.mind.skillz.R.layout.fragment_level127, container, false);
            rootView.setOnClickListener(this);

            initViews();
        }
        // The progress bar is reset and shown each time the view is returned, including when
        // rootView is reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // The fragment's arguments are handed to handleExtra each time a view is returned.
        handleExtra(getArguments());
        return rootView;
    }

    private void initViews() {
        symbol = (Level43SymbolItem) rootView.findViewById(net.selvovex.mind.skillz.R.id.symbol);
        contentLayout = rootView.findViewById(net.selvovex.mind.skillz.R.id.linearLayout1);
        wrongView = (ImageView) rootView.findViewById(net.selvovex.mind.skillz.R.id.viewWrong);

        cards = new ArrayList<>();
        cards.add((Level43SymbolItem) rootView.findViewById(net.selvovex.mind.skillz.R.id.card1));
        cards.add((Level43SymbolItem) rootView.findViewById(net.selvovex.mind.skillz.R.id.card2));
        cards.add((Level43SymbolItem) rootView.findViewById(net.selvovex.mind.skillz.R.id.card3));
        cards.add((Level43SymbolItem) rootView.findViewById(net.selvovex.mind.skillz.R.id.card4));
        cards.add((Level43SymbolItem) rootView.findViewById(net.selvovex.mind.skillz.R.id.card5));
        cards.add((Level43SymbolItem) rootView.findViewById(net.selvovex.mind.skillz.R.id.card6));

        // Every card reports to onClick, which judges it by its background image.
        for (Level43SymbolItem card : cards) card.setOnClickListener(this);

        // The card count and each pair list have the same size, which nextItem relies on when it
        // fills every card.
        row1Pairs = new ArrayList<>();
        row1Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r1_1, net.selvovex.mind.skillz.R.drawable.level45_key_r1_1));
        row1Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r1_2, net.selvovex.mind.skillz.R.drawable.level45_key_r1_2));
        row1Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r1_3, net.selvovex.mind.skillz.R.drawable.level45_key_r1_3));
        row1Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r1_4, net.selvovex.mind.skillz.R.drawable.level45_key_r1_4));
        row1Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r1_5, net.selvovex.mind.skillz.R.drawable.level45_key_r1_5));
        row1Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r1_6, net.selvovex.mind.skillz.R.drawable.level45_key_r1_6));

        row2Pairs = new ArrayList<>();
        row2Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r2_1, net.selvovex.mind.skillz.R.drawable.level45_key_r2_1));
        row2Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r2_2, net.selvovex.mind.skillz.R.drawable.level45_key_r2_2));
        row2Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r2_3, net.selvovex.mind.skillz.R.drawable.level45_key_r2_3));
        row2Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r2_4, net.selvovex.mind.skillz.R.drawable.level45_key_r2_4));
        row2Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r2_5, net.selvovex.mind.skillz.R.drawable.level45_key_r2_5));
        row2Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r2_6, net.selvovex.mind.skillz.R.drawable.level45_key_r2_6));

        row3Pairs = new ArrayList<>();
        row3Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r3_1, net.selvovex.mind.skillz.R.drawable.level45_key_r3_1));
        row3Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r3_2, net.selvovex.mind.skillz.R.drawable.level45_key_r3_2));
        row3Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r3_3, net.selvovex.mind.skillz.R.drawable.level45_key_r3_3));
        row3Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r3_4, net.selvovex.mind.skillz.R.drawable.level45_key_r3_4));
        row3Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r3_5, net.selvovex.mind.skillz.R.drawable.level45_key_r3_5));
        row3Pairs.add(new Pair<>(net.selvovex.mind.skillz.R.drawable.level45_lock_r3_6, net.selvovex.mind.skillz.R.drawable.level45_key_r3_6));

        // Used by randomInRange to choose the target pair.
        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(net.selvovex.mind.skillz.R.id.timeProgressBar);

        textView = (TextView) rootView.findViewById(net.selvovex.mind.skillz.R.id.text_textView);
        if (textView != null)
            textView.setTypeface(AppPreferences.font);

        tapToContinueView = (TextView) rootView.findViewById(net.selvovex.mind.skillz.R.id.tap_to_continue_text_view);
        if (tapToContinueView != null)
            tapToContinueView.setTypeface(AppPreferences.font);
    }

    private Animation createSlideOutAnimation() {
        // Moves the view one parent width to the left; fill-after keeps it off screen until the
        // slide-in replaces the animation.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());

        return anim;
    }

    public Animation createSlideInAnimation() {
        // Starts one parent width to the right and ends at the view's own place, taking 250 ms, a
        // little longer than the 200 ms slide-out.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(true);

        return anim;
    }

    private int randomInRange(int start, int end) {
        // Both ends are included: randomInRange(0, 5) gives a range of 6, so nextInt returns 0 to
        // 5.
        int range = end - start + 1;
        return random.nextInt(range) + start;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Older lifecycle callback; it fills callback under the same rule as the Context overload.
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
