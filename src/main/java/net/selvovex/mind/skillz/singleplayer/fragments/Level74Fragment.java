/*
 * Runs a four-round ordering level: rounds one and two use the seven day names and rounds three
 * and four the twelve month names, each laid out as a cycle that starts from a random name,
 * ascending in odd rounds and descending in even ones, then shuffled onto cards. startRound picks
 * the round's start name, time budget and rule text and passes them to the callback; nextRound
 * then builds the tagged sequence, places the cards and starts a tick timer. Each card's tag holds
 * its position in the sequence, and onClick accepts only the tag equal to tapCount, the number of
 * correct taps so far. Completing the sequence stores the elapsed ticks as the round score, while
 * a wrong tap or a timeout ends the round through showWrongAnimation and, after a tap to continue,
 * setFailedScreen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;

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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level74Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Per-round time budgets counted in timer ticks, not milliseconds, so they can be compared
     * directly with elapsedTicks and progressBar.
     */
    private final int roundTime1;
    private final int roundTime2;
    private final int roundTime3;
    private final int roundTime4;
    private List<CardView> cards;
    /**
     * Position tag the player must tap next; it also equals the number of correct taps made so far
     * in the round.
     */
    private int tapCount = 0;
    private List<String> dayNames;
    private List<String> monthNames;
    /**
     * Index of the name the round's sequence starts from: 0 to 6 into dayNames for rounds one and
     * two, 0 to 11 into monthNames afterwards.
     */
    private int targetIndex;
    private Timer timer;
    /**
     * Pairs of (displayed name, position tag as a string), in shuffled order; their count is both
     * the number of visible cards and the number of taps needed to finish the round.
     */
    private List<Pair<String, String>> shuffledItems;
    /**
     * Set only by the timer's timeout path, so setFailedScreen can show the time-up text instead
     * of a wrong-tap text.
     */
    private boolean timedOut;
    /**
     * Becomes true once the tap-to-continue prompt has finished appearing; until then taps after a
     * failure are ignored.
     */
    private boolean tapToContinueVisible;
    /**
     * Colour fades started by pulseCard, kept so startNewRound can cancel them before the cards
     * are recoloured for the next round.
     */
    private List<ValueAnimator> runningAnimators = new ArrayList<>();

    public Level74Fragment() {
        // Integer division by the base class tickInterval; for example, at 100 ms per tick the
        // budgets come to 160, 160, 210 and 250 ticks.
        roundTime1 = 16000/tickInterval;
        roundTime2 = 16000/tickInterval;
        roundTime3 = 21000/tickInterval;
        roundTime4 = 25000/tickInterval;
    }

    /**
     * Marks a correctly tapped card: it turns green, pulses, and then fades to greyDark, so found
     * cards stay visibly distinct from the untapped colorAccent ones.
     */
    private void pulseCard(final CardView card) {

        // 1) Immediately set the card color to greenBg
        card.setCardBackgroundColor(AppUtils.ColorUtils.greenBg);

        // 2) Start a subtle pulse (ScaleAnimation)
        ScaleAnimation scaleAnim = new ScaleAnimation(
                1.0f, 1.12f, // x scale
                1.0f, 1.12f, // y scale
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        scaleAnim.setDuration(80);       // pulse duration
        // With REVERSE mode, three repeats give four 80 ms passes (grow, shrink, grow, shrink), so
        // the card ends at normal size after 320 ms.
        scaleAnim.setRepeatCount(3);     // repeat 3 times
        scaleAnim.setRepeatMode(Animation.REVERSE);
        scaleAnim.setInterpolator(new AccelerateInterpolator());

        // 3) After the pulse ends, gently revert color back to greyDark
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // no-op
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ValueAnimator colorAnim = ValueAnimator.ofObject(
                        new ArgbEvaluator(),
                        AppUtils.ColorUtils.greenBg,      // start color
                        AppUtils.ColorUtils.greyDark      // end color
                );
                colorAnim.setDuration(600); // color fade duration
                colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        card.setCardBackgroundColor((int) animator.getAnimatedValue());
                    }
                });
                colorAnim.start();
                // Registered so that a fade still running when the next round starts can be
                // cancelled instead of overwriting the new card colour.
                runningAnimators.add(colorAnim);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // no-op
            }
        });

        // Start the scale animation
        card.startAnimation(scaleAnim);
    }


    /**
     * Shared end of round for both a wrong tap and a timeout: setting roundEnded first stops the
     * timer task and routes later clicks to the tap-to-continue branch of onClick.
     */
    private void showWrongAnimation() {
        try {
            if(!isAdded()){
                return;
            }
            roundEnded = true;
            // Runs while tapCount still holds the position the player missed, so the card that
            // should have been tapped is the one painted green.
            highlightCorrectCard();
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override public void onAnimationEnd(Animator animator) {
                    try {
                        if(!isAdded()){
                            return;
                        }
                        // Leaves the prompt hidden and the flag false when the fragment has no
                        // activity, so onClick will not move on to the failed screen.
                        if (getActivity() == null) {
                            tapToContinueVisible = false;
                            return;
                        }
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        builder.duration(1500);
                        builder.playOn(tapToContinueView);
                        tapToContinueVisible = true;
                    } catch (Throwable ex) {
                        Logger.logException(ex, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e){
            Logger.logException(e, "Exception in animatingWrong in Level74Fragment");
        }
    }

    /**
     * Finds the first card whose tag equals tapCount and paints it green; tapped cards have a null
     * tag and unused cards keep old tags that do not match, so only the missed card qualifies.
     */
    private void highlightCorrectCard() {
        try {
            String expectedTag = String.valueOf(tapCount);
            for (CardView card : cards) {
                if (card.getTag() != null && !AppUtils.StringUtils.isBlank(card.getTag() + "")
                        && expectedTag.equals(card.getTag() + "")) {
                    card.setCardBackgroundColor(AppUtils.ColorUtils.greenBg);
                    break;
                }
            }
        } catch (Throwable ex) {
            // ignore
        }
    }

    /**
     * One-time setup run from onCreateView: loads the localized day and month names in calendar
     * order, starting at Monday, and wires every card and the root view to onClick.
     */
    private void initViews() {
        random = new Random();
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) tapToContinueView.setTypeface(AppPreferences.font);
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        AppUtils.TextViewUtils.applyAppTypeface(tapToContinueView);
        progressBar = rootView.findViewById(R.id.timeProgressBar);

        shuffledItems = new ArrayList<>();

        // Days
        dayNames = new ArrayList<>();
        dayNames.add(getString(R.string.monday));
        dayNames.add(getString(R.string.tuesday));
        dayNames.add(getString(R.string.wednesday));
        dayNames.add(getString(R.string.thursday));
        dayNames.add(getString(R.string.friday));
        dayNames.add(getString(R.string.saturday));
        dayNames.add(getString(R.string.sunday));

        // Months
        monthNames = new ArrayList<>();
        monthNames.add(getString(R.string.january));
        monthNames.add(getString(R.string.february));
        monthNames.add(getString(R.string.march));
        monthNames.add(getString(R.string.april));
        monthNames.add(getString(R.string.may));
        monthNames.add(getString(R.string.june));
        monthNames.add(getString(R.string.july));
        monthNames.add(getString(R.string.august));
        monthNames.add(getString(R.string.september));
        monthNames.add(getString(R.string.october));
        monthNames.add(getString(R.string.november));
        monthNames.add(getString(R.string.december));

        cards = new ArrayList<>();
        // The list order decides which cards a round uses: a seven-item round fills the first
        // seven entries (card1 to card4, then card8 to card10) and hides the remaining five.
        cards.add((CardView) rootView.findViewById(R.id.card1));
        cards.add((CardView) rootView.findViewById(R.id.card2));
        cards.add((CardView) rootView.findViewById(R.id.card3));
        cards.add((CardView) rootView.findViewById(R.id.card4));
        cards.add((CardView) rootView.findViewById(R.id.card8));
        cards.add((CardView) rootView.findViewById(R.id.card9));
        cards.add((CardView) rootView.findViewById(R.id.card10));
        cards.add((CardView) rootView.findViewById(R.id.card11));
        cards.add((CardView) rootView.findViewById(R.id.card12));
        cards.add((CardView) rootView.findViewById(R.id.card5));
        cards.add((CardView) rootView.findViewById(R.id.card6));
        cards.add((CardView) rootView.findViewById(R.id.card7));

        for (CardView card : cards) {
            AppUtils.TextViewUtils.applyAppTypeface((TextView) card.getChildAt(0));
            card.setOnClickListener(this);
        }

        // Lets a tap anywhere on the screen reach onClick, which is what moves the player from the
        // tap-to-continue prompt to the failed screen.
        rootView.setOnClickListener(this);
    }

    /**
     * Decides the slide-in direction: these six cards enter from the left and all others from the
     * right.
     */
    private boolean isLeftColumnCard(View view) {
        return  view.getId() == R.id.card1 || view.getId() == R.id.card2 || view.getId() == R.id.card3 ||
                view.getId() == R.id.card4 || view.getId() == R.id.card5 || view.getId() == R.id.card6;
    }

    /**
     * Prepares round state only; the cards and timer are set up later in nextRound, which relies
     * on the targetIndex chosen here. Any round number above three falls through to the
     * descending-months settings.
     */
    private void startNewRound() {
        currentRound++;
        timedOut = false;
        tapToContinueVisible = false;

        shuffledItems.clear();

        tapToContinueView.setVisibility(View.GONE);
        wrongView.setVisibility(View.INVISIBLE);
        // Resets the expected tag so the new round starts at position 0.
        tapCount = 0;

        // The bound matches the list used by the round: 7 day names for rounds one and two, 12
        // month names for rounds three and four.
        targetIndex = currentRound < 3 ? random.nextInt(7) : random.nextInt(12);

        if(currentRound == 1){
            headerText = getLevelTitle();
            maxTime = roundTime1;
            ruleText = String.format(getString(R.string.level74_rule_day_ascending), dayNames.get(targetIndex));
        } else if(currentRound == 2){
            headerText = getString(R.string.success_congrats);
            maxTime = roundTime2;
            ruleText = String.format(getString(R.string.level74_rule_day_descending), dayNames.get(targetIndex));
        }  else if(currentRound == 3){
            headerText = getString(R.string.success_congrats);
            maxTime = roundTime3;
            ruleText = String.format(getString(R.string.level74_rule_months_ascending), monthNames.get(targetIndex));
        }  else {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTime4;
            ruleText = String.format(getString(R.string.level74_rule_months_descending), monthNames.get(targetIndex));
        }

        roundText = getRoundText();

        // — 1) Cancel each ValueAnimator, then clear list —
        for (ValueAnimator va : runningAnimators) {
            if (va != null) {
                va.cancel();
            }
        }
        runningAnimators.clear();

        tapToContinueView.setText(null);
    }

    /**
     * Shows one card per item and hides the rest; the reset step clears leftovers from the last
     * round such as green or red colours, the shake transform and a running pulse.
     */
    private void placeCards() {

        int itemCount = shuffledItems.size();
        int cardCount = cards.size();

        for (int i = 0; i < cardCount; i++) {
            final CardView card = cards.get(i);

            // 1) Reset state
            card.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            card.setAlpha(1f);
            card.setScaleX(1f);
            card.setScaleY(1f);
            // Stops a pulse ScaleAnimation that may still be playing from the previous round.
            card.clearAnimation();

            if (i < itemCount) {
                // a) Hide card until animation starts
                card.setVisibility(View.INVISIBLE);

                // b) Assign the text and tag
                ((TextView) card.getChildAt(0)).setText(shuffledItems.get(i).first);
                // The tag is what onClick compares against tapCount; the text alone never decides
                // whether a tap is correct.
                card.setTag("" + shuffledItems.get(i).second);

                // c) Post the slide-in animation to the card
                if (isLeftColumnCard(card)) {
                    card.post(new Runnable() {
                        @Override
                        public void run() {
                            // Now make it VISIBLE
                            card.setVisibility(View.VISIBLE);

                            // Slide in from left
                            AnimationHelper.AnimationBuilder builder =
                                    AnimationHelper.with(AnimationType.SlideInLeft);
                            builder.duration(300);
                            builder.playOn(card);
                        }
                    });
                } else {
                    card.post(new Runnable() {
                        @Override
                        public void run() {
                            // Now make it VISIBLE
                            card.setVisibility(View.VISIBLE);

                            // Slide in from right
                            AnimationHelper.AnimationBuilder builder =
                                    AnimationHelper.with(AnimationType.SlideInRight);
                            builder.duration(300);
                            builder.playOn(card);
                        }
                    });
                }

            } else {
                // Not used this round
                card.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reached only from onClick after a failure prompt has been shown; picks a failure text by
     * cause, checking timeout first, and hands it to the callback.
     */
    private void setFailedScreen(){
        try{
            if(!isAdded()){
                return;
            }
            timer.cancel();
            headerText = getString(R.string.you_failed_upper);
            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
            } else if (currentRound == 2 || currentRound == 4) {
                ruleText = getString(R.string.level53_failed_number);
            } else {
                ruleText = getString(R.string.level53_failed_word);
            }
            tapToContinueText = "";
            callback.showFailed(headerText, ruleText, tapToContinueText, getRoundText());
        } catch (Throwable e){
            Logger.logException(e, "setFailedScreen Level74Fragment");
        }
    }

    /**
     * Counts ticks from initialTime, which is 0 for a new round and the saved elapsedTicks when
     * resuming; it also clears roundEnded, so it must run only while the round is live.
     */
    private void startTimer(int initialTime) {

        elapsedTicks = initialTime;
        progressBar.setMax(maxTime);
        progressBar.setProgress(elapsedTicks);
        roundEnded = false;

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A round finished by a tap, a failure or a stop makes the task cancel itself on
                // its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) {
                        return;
                    }
                    // Sets the maximum to 1, fills the bar and then empties it, leaving the bar
                    // showing no time left.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, since a tap may have ended the round
                            // between the timer thread queuing this runnable and the runnable
                            // running.
                            if (!roundEnded) {
                                timedOut = true;
                                showWrongAnimation();
                            }
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        // Restarts the timer from the tick it had reached, so the time used before the pause still
        // counts toward the score.
        super.onPauseBlocked();
        if (!roundEnded) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Rates the level from the total ticks used across all four rounds as a share of the total
     * budget: below 56% gives 5 stars, below 68% gives 4, below 70% gives 3, below 85% gives 2,
     * and anything else 1. For example, with budgets of 160, 160, 210 and 250 ticks the total is
     * 780, so a total use of 430 ticks (under 436.8) earns 5 stars.
     */
    @Override
    public void calculateStars() {
        int totalTime = roundTime1 + roundTime2 + roundTime3 + roundTime4;
        // Needs a score stored for each of rounds 1 to 4, which onClick or passRoundWithMaximum
        // provides.
        int totalUsedTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;
        if (totalUsedTime < totalTime*0.56) {
            starCount = 5;
        } else if (totalUsedTime < totalTime*0.68) {
            starCount = 4;
        } else if (totalUsedTime < totalTime*0.7) {
            starCount = 3;
        } else  if (totalUsedTime < totalTime*0.85) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if(starCount < 5){
            return getBeFasterMessage();
        }
        return null;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // startNewRound always increments currentRound, so stepping it back first makes a
            // retry replay the same round; setting it to 0 restarts the level at round one.
            if(tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e,"Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        startNewRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Builds the round's sequence as a cycle around targetIndex, tagging each name with its place.
     * For example, a round-two start at Wednesday (index 2) gives Wednesday 0, Tuesday 1, Monday
     * 2, then wraps to Sunday 3, Saturday 4, Friday 5 and Thursday 6.
     */
    @Override
    public void nextRound() {

        shuffledItems.clear();

        if (currentRound == 1) {
            // Days ascending from targetIndex, wrapping to start
            int shuffledIndex = 0;
            // Ascending with a start at Saturday (index 5): Saturday 0 and Sunday 1, then this
            // wrap loop continues with Monday 2 up to Friday 6.
            for (int i = targetIndex; i < dayNames.size(); i++) {
                shuffledItems.add(new Pair<String, String>(dayNames.get(i), shuffledIndex++ + ""));
            }
            for (int i = 0; i < targetIndex; i++) {
                shuffledItems.add(new Pair<String, String>(dayNames.get(i), shuffledIndex++ + ""));
            }
        }
        else if (currentRound == 2) {
            // Days descending from targetIndex, wrapping to end
            int shuffledIndex = 0;
            for (int i = targetIndex; i >= 0; i--) {
                shuffledItems.add(new Pair<String, String>(dayNames.get(i), shuffledIndex++ + ""));
            }
            for (int i = dayNames.size() - 1; i > targetIndex; i--) {
                shuffledItems.add(new Pair<String, String>(dayNames.get(i), shuffledIndex++ + ""));
            }
        }
        else if (currentRound == 3) {
            // Months ascending from targetIndex, wrapping to start
            int shuffledIndex = 0;
            for (int i = targetIndex; i < monthNames.size(); i++) {
                shuffledItems.add(new Pair<String, String>(monthNames.get(i), shuffledIndex++ + ""));
            }
            for (int i = 0; i < targetIndex; i++) {
                shuffledItems.add(new Pair<String, String>(monthNames.get(i), shuffledIndex++ + ""));
            }
        }
        else {
            // Months descending from targetIndex, wrapping to end
            int shuffledIndex = 0;
            for (int i = targetIndex; i >= 0; i--) {
                shuffledItems.add(new Pair<String, String>(monthNames.get(i), shuffledIndex++ + ""));
            }
            for (int i = monthNames.size() - 1; i > targetIndex; i--) {
                shuffledItems.add(new Pair<String, String>(monthNames.get(i), shuffledIndex++ + ""));
            }
        }

        // Only the placement on the cards is random; the tags still carry the sequence order.
        Collections.shuffle(shuffledItems);
        placeCards();
        startTimer(0);
    }

    /**
     * Credits the current round with 57% of its budget; with budgets of 160, 160, 210 and 250
     * ticks, this gives 91, 91, 119 and 142, which add up to 443.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores != null){
                if(currentRound == 1){
                    roundScores.put(currentRound, (int) (roundTime1*0.57));
                } else if(currentRound == 2){
                    roundScores.put(currentRound, (int) (roundTime2*0.57));
                } else if(currentRound == 3){
                    roundScores.put(currentRound, (int) (roundTime3*0.57));
                } else {
                    roundScores.put(currentRound, (int) (roundTime4*0.57));
                }
            }
        } catch (Throwable e){
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level74Fragment");
            } catch (Throwable e2){
                Logger.logException(e2, "Exception in passRoundWithMaximum in Level74Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Marks the round as over, so a still-scheduled timer task cancels itself and later clicks
        // take the ended-round path.
        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // The timer is created only by startTimer, so it is null when the level stops before any
        // round has started.
        if(timer != null){
            timer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if(!isAdded()){
                return;
            }
            // After a failure, any tap moves to the failed screen once the prompt is showing;
            // before that, and after success, taps are ignored.
            if (roundEnded) {
                if (tapToContinueVisible) {
                    setFailedScreen();
                }
                return;
            }

            if(!(v instanceof CardView)){
                return;
            }
            if(v.getTag() == null || AppUtils.StringUtils.isBlank(v.getTag() + "")){
                return;
            }

            boolean isCorrect = v.getTag().equals(String.valueOf(tapCount));
            // Clears the tag whether or not the tap was correct, so the same card can never be
            // accepted twice or picked by highlightCorrectCard.
            v.setTag(null);
            if (isCorrect) {
                tapCount++;
                // The round is complete when the count of correct taps reaches the number of
                // items, which is 7 or 12.
                if (tapCount == shuffledItems.size()) {
                    roundEnded = true;
                    timer.cancel();
                    // The score is the number of ticks used, so a lower score is better in
                    // calculateStars.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        // Moves straight on to the next round; startRound increments currentRound
                        // and shows its rule message.
                        startRound();
                    }
                } else {
                    pulseCard((CardView) v);
                }
            } else {
                timer.cancel();
                // Runs before the red colour is applied; the tapped card's tag is already null, so
                // highlightCorrectCard cannot choose it.
                showWrongAnimation();
                ((CardView) v).setCardBackgroundColor(AppUtils.ColorUtils.getColor(R.color.red_dark));
                AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                builder.duration(1000);
                builder.playOn(v);
            }
        } catch (Throwable e){
            Logger.logException(e, "onClick Level74Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view and its state are built once and reused when the fragment's view is created
        // again; later calls only reset the progress bar and read the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 74;
            // onClick compares currentRound against this to decide between the success screen and
            // the next round.
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level74, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
