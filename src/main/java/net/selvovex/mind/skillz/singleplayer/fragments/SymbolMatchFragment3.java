/*
 * Runs a timed, three-round symbol-matching level: a target symbol is shown above six cards, and
 * the player must tap the card whose image matches it, three times per round. startRound shows the
 * round's rules, nextRound starts the tick timer and deals the first symbol, and onClick either
 * deals the next symbol through a slide-out/slide-in animation, records elapsed ticks as the round
 * score, or fails the round. The timer task and the click handler share roundEnded, answerLocked
 * and elapsedTicks, so a timeout and a tap can't both end the same round. After three rounds
 * calculateStars turns the summed ticks into a star rating, where fewer ticks mean more stars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class SymbolMatchFragment3 extends BaseLevelFragment implements View.OnClickListener {

    private TextView currentItemView;
    private Level43SymbolItem symbolView;
    /**
     * Image resource that the target symbol shows; a tapped card is correct only when its
     * background image equals this value.
     */
    private int correctImageRes;
    /**
     * Number of symbols dealt so far in the current round, starting at 0; showNextItem raises it
     * before dealing, so it is 1 while the first symbol is on screen.
     */
    private int shownCount;
    private int symbolsPerRound;
    private View linearLayout;

    /**
     * Round time limits in timer ticks; tickInterval is the timer period in milliseconds, so round
     * 1 allows 28 seconds.
     */
    private final int durationLevel1 = 28000 / tickInterval;
    private final int durationLevel2 = 33000 / tickInterval;
    private final int durationLevel3 = 38000 / tickInterval;
    /**
     * Each list holds the same nine drawables and is shuffled in place every time a symbol is
     * dealt.
     */
    private List<Integer> easyImages;
    private List<Integer> mediumImages;
    private List<Integer> hardImages;
    private Timer timer;

    /**
     * The six answer cards; index i shows entry i of the shuffled image list.
     */
    private List<Level43SymbolItem> cards;

    private TextView textView;
    private TextView tapToContinueTextView;
    /**
     * Becomes true only after the wrong-answer bounce finishes; a tap then opens the failed
     * screen.
     */
    private boolean canContinue;
    /**
     * Set when the round ends by timeout, so showFailedScreen shows the time-is-up message instead
     * of the wrong-answer one.
     */
    private boolean timedOut;
    /**
     * Set on the first tap of a symbol, so further taps are ignored until the next symbol has
     * finished sliding in.
     */
    private boolean answerLocked;

    /**
     * Slides a view one parent width to the left in 200 ms and keeps it there after the animation
     * ends.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        animation.setRepeatCount(0);
        animation.setDuration(200L);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Returns a value from min to max with both ends included; for example (0, 5) gives nextInt(6)
     * + 0, which is 0 to 5.
     */
    private int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Chooses between the timeout message and the wrong-answer message from timedOut, then resets
     * the flag for the next attempt.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.level43_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Slides the cards and the target symbol out, swaps in the next symbol only after the symbol's
     * slide-out ends, then slides both back in.
     */
    private void animateSymbolOut() {
        linearLayout.startAnimation(createSlideOutAnimation());
        Animation slideOut = createSlideOutAnimation();
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The next symbol is dealt while the views are off screen, so the player never
                // sees the images change.
                showNextItem();

                linearLayout.startAnimation(createEnterAnimation());
                Animation slideIn = createEnterAnimation();
                slideIn.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // Taps are accepted again only after the new symbol has fully arrived.
                        answerLocked = false;
                    }
                });
                symbolView.startAnimation(slideIn);
            }
        });
        symbolView.startAnimation(slideOut);
    }

    /**
     * Resets the round state and restarts ticking from startTicks; each tick advances elapsedTicks
     * and the progress bar until maxTime is reached.
     */
    private void startTimer(int startTicks) {

        answerLocked = false;
        roundEnded = false;
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);

        // Cancelling the old Timer keeps a previous round's task from ticking alongside the new
        // one.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        final TimerTask repeatingTask = new TimerTask() {
            @Override
            public void run() {
                // A round that was won, failed or released stops this task on its next tick.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // The task runs on the Timer thread, so the timeout handling is posted to the UI
                // thread, and roundEnded is checked again there in case a tap ended the round in
                // the meantime.
                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    if (!roundEnded) {
                        // Leaves the bar empty once time runs out.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        if (activity == null) {
                            this.cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        animateWrongAnswer();
                                        timedOut = true;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        };
        // Runs at once and then every tickInterval milliseconds.
        timer.scheduleAtFixedRate(repeatingTask, 0, tickInterval);
    }

    /**
     * Shows the failure feedback: the card holding the correct image rotates, the wrong overlay
     * bounces in, and taps are allowed to continue only once the bounce finishes.
     */
    private void animateWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }

            for(Level43SymbolItem card : cards){
                if(card.getBackgroundImageRes() == correctImageRes){
                    card.startAnimation(createRotateAnimation());
                }
            }

            // Marks the round as over, so the timer task stops and onClick only handles the tap
            // that continues.
            roundEnded = true;

            wrongView.bringToFront();
            showWithBounce(null, animation -> {
                try {
                    if(!isAdded()) {
                        return;
                    }

                    postTapToContinue(0);
                    if(getActivity() == null){
                        canContinue = false;
                        return;
                    }
                    // From here a tap anywhere, the root view included, calls showFailedScreen
                    // through onClick.
                    canContinue = true;

                } catch (Throwable t) {
                    Logger.logException(t, "Exception in onAnimationEnd");
                }
            });

        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level5Fragment");
        }
    }

    /**
     * Slides a view in from one parent width to the right over 250 ms and keeps it in place after
     * the animation ends.
     */
    private Animation createEnterAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Finds the level's views, attaches this fragment as click listener to every card and builds
     * the image pools; onCreateView calls it only when the root view is first inflated.
     */
    private void initViews() {

        currentItemView = rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemView);
        symbolView = rootView.findViewById(R.id.symbol);
        linearLayout = rootView.findViewById(R.id.linearLayout1);
        wrongView = rootView.findViewById(R.id.viewWrong);

        // The order in which cards are added sets which image index each card shows in
        // showNextItem.
        cards = new ArrayList<>();
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card1));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card2));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card3));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card4));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card5));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card6));

        for(Level43SymbolItem card : cards){
            card.setOnClickListener(this);
        }

        easyImages = new ArrayList<>();
        easyImages.add(R.drawable.ic_world_1);
        easyImages.add(R.drawable.ic_world_2);
        easyImages.add(R.drawable.ic_world_3);
        easyImages.add(R.drawable.ic_world_4);
        easyImages.add(R.drawable.ic_world_5);
        easyImages.add(R.drawable.ic_world_6);
        easyImages.add(R.drawable.ic_world_7);
        easyImages.add(R.drawable.ic_world_8);
        easyImages.add(R.drawable.ic_world_9);

        mediumImages = new ArrayList<>();
        mediumImages.add(R.drawable.ic_world_1);
        mediumImages.add(R.drawable.ic_world_2);
        mediumImages.add(R.drawable.ic_world_3);
        mediumImages.add(R.drawable.ic_world_4);
        mediumImages.add(R.drawable.ic_world_5);
        mediumImages.add(R.drawable.ic_world_6);
        mediumImages.add(R.drawable.ic_world_7);
        mediumImages.add(R.drawable.ic_world_8);
        mediumImages.add(R.drawable.ic_world_9);

        hardImages = new ArrayList<>();
        hardImages.add(R.drawable.ic_world_1);
        hardImages.add(R.drawable.ic_world_2);
        hardImages.add(R.drawable.ic_world_3);
        hardImages.add(R.drawable.ic_world_4);
        hardImages.add(R.drawable.ic_world_5);
        hardImages.add(R.drawable.ic_world_6);
        hardImages.add(R.drawable.ic_world_7);
        hardImages.add(R.drawable.ic_world_8);
        hardImages.add(R.drawable.ic_world_9);

        random = new Random();

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        textView = rootView.findViewById(R.id.text_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Deals one symbol: shuffles the round's pool, picks a random index from 0 to 5, and shows the
     * image at that index as the target, and images 0 to 5 on the cards. Because the nine pool
     * entries are distinct, exactly one card matches, at the picked index.
     */
    private void showNextItem() {
        try {
            if(!isAdded()){
                return;
            }
            shownCount++;
            List<Integer> images;

            if(currentRound == 1){
                images = easyImages;
            } else if (currentRound == 2) {
                images = mediumImages;
            } else {
                images = hardImages;
            }

            Activity activity = getActivity();

            // Shuffling in place changes the shared pool, so each deal draws a new order.
            Collections.shuffle(images);

            // The index is bounded by the card count, never the pool size, so the target is always
            // among the six images that are shown.
            int place = randomInt(0, cards.size() - 1);
            correctImageRes = images.get(place);
            symbolView.setImageResource(correctImageRes);

            if (activity == null) {
                return;
            }

            for (int i = 0; i < cards.size(); i++) {
                Level43SymbolItem view = cards.get(i);
                view.clearAnimation();
                view.setImageResource(images.get(i));
                view.setBackgroundImage(images.get(i));
            }

            // The doubled backslash in the literal gives a single backslash, so the text reads,
            // for example, "2 \ 3".
            currentItemView.setText(shownCount + " \\ " + symbolsPerRound);

        } catch (Throwable t) {
            Logger.logException(t, "Level44Fragment nextItem");
        }
    }

    /**
     * Moves to the next round and sets its rules text, symbol count and time limit; restartRound
     * lowers currentRound first when the same round is to be repeated.
     */
    private void prepareNextRules() {
        try {
            currentRound++;
            shownCount = 0;
            tapToContinueTextView.setVisibility(View.INVISIBLE);

            ruleText = getString(R.string.level43_rule);
            tapToContinueText = getString(R.string.level43_rule_down);

            // All three rounds need three symbols and differ only in header text and time limit; a
            // round number above 3 leaves the previous values in place.
            if (currentRound == 1) {
                symbolsPerRound = 3;
                headerText = getLevelTitle();
                maxTime = durationLevel1;
            } else if (currentRound == 2) {
                symbolsPerRound = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = durationLevel2;
            } else if (currentRound == 3) {
                symbolsPerRound = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = durationLevel3;
            }

            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            answerLocked = false;
            canContinue = false;

        } catch (Throwable t) {
            Logger.logException(t, "Level44Framgent nextRules()");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Sums the three rounds' elapsed ticks and compares them with the summed limits. If the limits
     * total 1000 ticks, a total under 600 gives five stars, under 750 four, under 850 three, under
     * 900 two, and anything higher one.
     */
    @Override
    public void calculateStars() {

        int maxOverallScore = durationLevel1 + durationLevel2 + durationLevel3;
        int overallScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (overallScore < maxOverallScore * 0.6) {
            starCount = 5;
        } else if (overallScore < maxOverallScore * 0.75) {
            starCount = 4;
        } else if (overallScore < maxOverallScore * 0.85) {
            starCount = 3;
        } else if (overallScore < maxOverallScore * 0.9) {
            starCount = 2;
        }
    }

    /**
     * Because prepareNextRules increments currentRound, lowering it by one repeats the failed
     * round, while resetting it to 0 starts again from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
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
    public void startRound() {
        prepareNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts play for the round whose rules were just shown: the timer runs from zero and the
     * first symbol slides in.
     */
    @Override
    public void nextRound() {
        try {
            canContinue = false;
            startTimer(0);
            showNextItem();
            linearLayout.startAnimation(createEnterAnimation());
            symbolView.startAnimation(createEnterAnimation());

            answerLocked = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    /**
     * Records 59% of the round's limit as its score, just under the 60% threshold, so three rounds
     * passed this way add up to a five-star total.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (durationLevel1 * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (durationLevel2 * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (durationLevel3 * 0.59));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Setting roundEnded makes a timer task that is still queued stop on its next tick, even if
     * cancelling the timer fails.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;

        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable t) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * A callback that is already set is kept; the host becomes the callback only if it implements
     * GameCallback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    /**
     * Handles card taps and also taps on the root view, which are used to continue after a
     * failure.
     */
    @Override
    public void onClick(View v) {
        try{
            if (!isAdded()) {
                return;
            }

            // Once a round has ended, taps only matter after a failure animation has completed;
            // after a win, canContinue is false and taps are ignored.
            if (roundEnded) {
                if(canContinue) {
                    showFailedScreen();
                }
                return;
            }

            // Taps on non-card views, and extra taps before the current transition finishes, are
            // dropped.
            if (!(v instanceof Level43SymbolItem) || answerLocked) {
                return;
            }
            answerLocked = true;
            Level43SymbolItem symbolItem = (Level43SymbolItem) v;
            boolean correct = symbolItem.getBackgroundImageRes() == correctImageRes;

            if(correct) {
                // The third correct symbol ends the round; the ticks used become its score, so a
                // faster round gives a lower score and more stars.
                if(shownCount == symbolsPerRound) {
                    roundEnded = true;
                    timer.cancel();
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        // answerLocked stays true here until prepareNextRules clears it.
                        startRound();
                    }
                }
                else {
                    animateSymbolOut();
                }}
            else  {
                // Stopping the timer before the failure animation keeps a timeout from firing a
                // second failure.
                timer.cancel();
                animateWrongAnswer();
            }

        } catch (Throwable t) {
            Logger.reportException(t, "Level5Fragment onClick", true);

            // Any error while handling a tap ends the attempt as a failure.
            showFailedScreen();
        }
    }

    /**
     * The root view is inflated and initialised only once and reused when the view is created
     * again; the progress bar is reset on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            initScores();

            levelNumber = 362;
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

    /**
     * Handles the same case as the Context overload, for the Activity form of onAttach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
