/*
 * Runs a five-round tap game on a grid of 14 rows by 9 image cards. Each round picks a target
 * image, puts it on a random set of cards and decoys on the rest, and the player must tap every
 * target card before the timer reaches the round limit. startRound prepares the round and shows
 * its message, nextRound deals and zooms the cards in, and the end of that animation starts a
 * java.util.Timer whose ticks advance the progress bar. onClick counts correct taps, stores the
 * elapsed ticks as the round score and starts the next round or, after the last one, computes
 * stars; a wrong tap or the timer running out leads to the failed screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Bonus level with five rounds: in each round every card showing the target image
 * has to be tapped before the time runs out. Tapping any other image fails the level.
 */
public class BonusLevelFragment3 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Cards in the order they were created. nextRound shuffles this list, so after the first deal
     * an index no longer matches a grid position.
     */
    private ArrayList<RImageView> cards;
    /**
     * Timer of the current round. startTimer replaces it, and it is cancelled when the round is
     * completed or the level stops.
     */
    private Timer timer;
    private boolean canContinue;
    /**
     * True from setupRound until a wrong tap. onClick ignores card taps while it is false.
     */
    private boolean inputEnabled;
    /**
     * Set only when the timer runs out, so the failed screen says the time is up instead of
     * reporting a wrong image.
     */
    private boolean timeUp;
    private CardAnimator cardGridAnimator;
    /**
     * Decoy images of the current round. setupRound rebuilds the list and nextRound draws from it
     * with repetition.
     */
    private List<Integer> decoyImageRes = new ArrayList<>();
    /**
     * Cards tapped correctly this round. Its size against targetCount decides when the round is
     * complete, and the timer's UI check skips onTimeUp once the count is reached.
     */
    private List<View> selectedViews;

    private int targetImageRes;
    /**
     * Number of cards dealt with the target image, which is also the number of correct taps the
     * round needs.
     */
    private int targetCount;
    /**
     * True from setupRound until the entry animation ends. Taps are ignored and time-up is
     * suppressed while it is set.
     */
    private boolean animating = false;

    private Animation.AnimationListener startAnimationListener;
    /**
     * Round limits in timer ticks: 30000 ms divided by tickInterval, which is the timer period in
     * ms, so each round lasts 30 seconds. For example, a tickInterval of 100 gives 300 ticks.
     */
    private int round1Time = 30000 / tickInterval;
    private int round2Time = 30000 / tickInterval;
    private int round3Time = 30000 / tickInterval;
    private int round4Time = 30000 / tickInterval;
    private int round5Time = 30000 / tickInterval;

    /**
     * Ends the round after a wrong tap. It hides the timer bar and spins each card holding the
     * target image so the player sees what was expected. It then bounces the wrong marker in and
     * offers tap to continue when that finishes.
     */
    private void showWrongAnimation(){
        try {
            if(!isAdded())return;

            progressBar.setVisibility(View.INVISIBLE);
            inputEnabled = false;
            roundEnded = true;

            // Raises the marker above the cards so it is drawn on top of them.
            wrongView.bringToFront();

            for(RImageView view : cards){
                if(view.getBackgroundImageRes() == targetImageRes){
                    Animation animation = BaseLevelFragment.createRotateAnimation();
                    // A repeat count of 15 plays the rotation 16 times in all.
                    animation.setRepeatCount(15);
                    view.startAnimation(animation);
                }
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    try {
                        if(!isAdded())return;

                        postTapToContinue(0);

                        // canContinue ends up true only while the fragment is still attached to an
                        // activity.
                        if (BonusLevelFragment3.this.getActivity() == null) {
                            canContinue = false;
                        } else {
                            canContinue = true;
                        }
                    } catch (Throwable throwable) {
                        Logger.logException(throwable, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception animating Wrong in Level66Fragment");
        }
    }

    /**
     * Builds the level's views once per root view: the wrong marker, the continue text, the
     * progress bar and a grid of cards, all sharing this fragment as click listener.
     */
    private void initViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView); tapToContinueView.setTypeface(AppPreferences.font);
        selectedViews = new ArrayList<>();
        initAnimationListener();
        roundScores = new SparseArray<>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        // Display time handed to callback.showMessage with every round's intro.
        delay = 10000;

        android.widget.LinearLayout linearLayout = (android.widget.LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);

        // 14 rows of 9 cards make 126 cards, the same shape given to CardAnimator below.
        int numberOfViews = 14 * 9;
        cards = new ArrayList<>();
        int backgroundColor = getResources().getColor(R.color.level1_card_background);
        int halfCardMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();
        int numberOfViewsInPage = numberOfViews;
        int numberOfCards = 9;
        int i = 0;
        RImageView imageView;
        android.widget.LinearLayout.LayoutParams param;
        android.widget.LinearLayout lineLayout = null;
        // 14 rows of 9 cards each; a row is added once it holds all its cards
        while(numberOfViewsInPage > 0){
            numberOfViewsInPage--;

            // i counts the cards in the current row. At the tenth card i is 9, so it is reset to 0
            // and a new row begins; the full row was already added after its ninth card.
            if(i%numberOfCards == 0) {
                i=0;
                lineLayout = new android.widget.LinearLayout(activity);
                lineLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                param = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                param.weight = 1;
                lineLayout.setLayoutParams(param);
            }

            i++;

            imageView = new RImageView(activity);

            param = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            param.weight = 1;
            param.setMargins(halfCardMargin, halfCardMargin, halfCardMargin, halfCardMargin);
            // Every card gets the same id, so onClick tells a card from the background only by
            // comparing against the relativeLayout id.
            imageView.setId(R.id.card0);
            imageView.setLayoutParams(param);

            imageView.setBackgroundColor(backgroundColor);

            imageView.setOnClickListener(this);

            cards.add(imageView);
            lineLayout.addView(imageView);
            // A row is attached only once its ninth card is in. Because 126 divides evenly by 9,
            // no partly filled row is left over.
            if(i%numberOfCards ==0) linearLayout.addView(lineLayout);
        }

        random = new Random();

        cardGridAnimator = new CardAnimator(14, 9, cards);
        cardGridAnimator.setDuration(450);
        cardGridAnimator.setDelay(450);

        // Background taps are ignored during a round; after the round has ended they lead to the
        // failed screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Only the end of the entry animation matters. It starts the round timer from zero and clears
     * animating so card taps begin to count.
     */
    private void initAnimationListener(){
        startAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    startTimer(0);
                    animating = false;
                } catch (Throwable throwable) {
                    Logger.reportException(throwable, "onAnimationEnd BonusLevelChristmas", true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * Advances currentRound and loads that round's title, rule, target, time limit, target count
     * and decoys. Any round number above 4 uses the last branch. It also resets the per-round
     * flags and clears the previous round's selection.
     */
    private void setupRound() {
        currentRound++;
        timeUp = false;
        animating = true;
        inputEnabled = true;
        decoyImageRes.clear();

        tapToContinueView.setVisibility(View.INVISIBLE);
        wrongView.setVisibility(View.INVISIBLE);

        // No decoy list below contains its round's target image, so exactly targetCount cards show
        // the target after dealing.
        if(currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level131_rule_1);
            targetImageRes = R.drawable.ic_orange;
            maxTime = round1Time;
            // nextInt(3) + 5 gives 5, 6 or 7 target cards.
            targetCount = random.nextInt(3) + 5;
            decoyImageRes.add(R.drawable.ic_strawberry);
            decoyImageRes.add(R.drawable.ic_apple);
            decoyImageRes.add(R.drawable.ic_beans);
            decoyImageRes.add(R.drawable.ic_car);
            decoyImageRes.add(R.drawable.ic_chile);
            decoyImageRes.add(R.drawable.ic_motorcycle);
            decoyImageRes.add(R.drawable.ic_tiger);

            decoyImageRes.add(R.drawable.ic_ball_orange);
            decoyImageRes.add(R.drawable.ic_balloon_orange);
        }else if(currentRound == 2){
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level131_rule_2);
            targetImageRes = R.drawable.ic_strawberry;
            maxTime = round2Time;
            targetCount = random.nextInt(3) + 4;
            decoyImageRes.add(R.drawable.ic_apple);
            decoyImageRes.add(R.drawable.ic_triangle_red);
            decoyImageRes.add(R.drawable.ic_car);
            decoyImageRes.add(R.drawable.ic_chile);
            decoyImageRes.add(R.drawable.ic_motorcycle);
            decoyImageRes.add(R.drawable.ic_smartphone);

            decoyImageRes.add(R.drawable.ic_ball_orange);
            decoyImageRes.add(R.drawable.ic_balloon_orange);
            decoyImageRes.add(R.drawable.ic_balloon_red);
        }else if(currentRound == 3){
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level131_rule_3);
            targetImageRes = R.drawable.ic_apple;
            maxTime = round3Time;
            // Round 3 needs many more taps: 30 to 49 target cards out of 126.
            targetCount = random.nextInt(20) + 30;
            decoyImageRes.add(R.drawable.ic_strawberry);
            decoyImageRes.add(R.drawable.ic_orange);
            decoyImageRes.add(R.drawable.ic_triangle_red);
            decoyImageRes.add(R.drawable.ic_beans);
            decoyImageRes.add(R.drawable.ic_car);
            decoyImageRes.add(R.drawable.ic_chile);
            decoyImageRes.add(R.drawable.ic_motorcycle);
            decoyImageRes.add(R.drawable.ic_smartphone);

            decoyImageRes.add(R.drawable.ic_ball_orange);
            decoyImageRes.add(R.drawable.ic_balloon_orange);
            decoyImageRes.add(R.drawable.ic_balloon_red);
        }else if(currentRound == 4){
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level131_rule_5);
            targetImageRes = R.drawable.ic_car;
            maxTime = round5Time;
            targetCount = random.nextInt(3) + 5;
            decoyImageRes.add(R.drawable.ic_strawberry);
            decoyImageRes.add(R.drawable.ic_apple);
            decoyImageRes.add(R.drawable.ic_beans);
            decoyImageRes.add(R.drawable.ic_motorcycle);
            decoyImageRes.add(R.drawable.ic_smartphone);
            decoyImageRes.add(R.drawable.ic_ball_orange);
            decoyImageRes.add(R.drawable.ic_balloon_orange);
            decoyImageRes.add(R.drawable.ic_triangle_red);
            decoyImageRes.add(R.drawable.ic_square_red);
            decoyImageRes.add(R.drawable.ic_tiger);
        }else{
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level131_rule_4);
            targetImageRes = R.drawable.ic_beans;
            maxTime = round4Time;
            targetCount = random.nextInt(3) + 5;
            decoyImageRes.add(R.drawable.ic_orange);
            decoyImageRes.add(R.drawable.ic_cucumber);
            decoyImageRes.add(R.drawable.ic_car);
            decoyImageRes.add(R.drawable.ic_chile);
            decoyImageRes.add(R.drawable.ic_motorcycle);
            decoyImageRes.add(R.drawable.ic_smartphone);

            decoyImageRes.add(R.drawable.ic_bug);
            decoyImageRes.add(R.drawable.ic_ball_orange);
            decoyImageRes.add(R.drawable.ic_balloon_green);
            decoyImageRes.add(R.drawable.ic_arrow_green);
            decoyImageRes.add(R.drawable.ic_bulb_green);
        }
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();

        // Listeners are attached again because onClick removes the listener from each correctly
        // tapped card.
        for(ImageView view : cards)view.setOnClickListener(this);

        selectedViews.clear();
    }

    /**
     * Stops any spin or zoom animation still running on the cards.
     */
    private void clearCardAnimations(){
        try {
            for(ImageView view : cards)view.clearAnimation();
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in restoreSelectedAnimation BonuLevelChristmas");
        }
    }

    /**
     * Also clears each card's animation, so hidden or shown cards do not keep playing a leftover
     * rotation.
     */
    private void setCardsVisibility(int state){
        for(ImageView view : cards){
            view.setVisibility(state);
            view.clearAnimation();
        }
    }

    /**
     * The reason line depends on timeUp: time is up after the timer ran out, otherwise a wrong
     * image was tapped.
     */
    private void showFailedScreen(){
        try {
            if(!isAdded())return;

            callback.showFailedScreen(getString(R.string.you_failed_upper), timeUp?getString(R.string.time_is_up):getString(R.string.you_tapped_wrong_image), "", getRoundText(), currentRound);
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in setFailedScreen Level2Fragment");
        }
    }

    /**
     * Runs a fixed-rate timer starting from the given tick count. The first tick runs immediately,
     * and each tick adds one to elapsedTicks and the progress bar. Ticks run on the timer's own
     * thread, so reaching the limit hands the time-up check to the UI thread.
     */
    private void startTimer(int elapsedTicksBefore){
        try {
            this.elapsedTicks = elapsedTicksBefore;
            progressBar.setMax(maxTime);
            // Cancelling the previous timer keeps two timers from advancing elapsedTicks at the
            // same time.
            if(timer!=null)timer.cancel();
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask(){

                @Override
                public void run() {
                    try {

                        // Stops ticking once the round has ended or the level is stopped, without
                        // reporting time up.
                        if(roundEnded || isStopped){cancel();return;}

                        elapsedTicks++;

                        progressBar.setProgress(elapsedTicks);
                        if(elapsedTicks >= maxTime) {
                            cancel();

                            if(roundEnded)return;

                            // Setting max and progress to 1 and then progress to 0 leaves the bar
                            // empty.
                            progressBar.setMax(1);progressBar.setProgress(1);progressBar.setProgress(0);
                            Activity activity = getActivity();
                            if(activity==null){
                                cancel();
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Checked again on the UI thread, because a tap may have
                                        // finished or ended the round after the tick fired, or a
                                        // new round's animation may have started.
                                        if (roundEnded || animating || selectedViews.size()>=targetCount)return;
                                        onTimeUp();
                                    } catch (Throwable throwable) {
                                        Logger.reportException(throwable, "runOnUiThread BonuLevelChristmas", true);
                                    }
                                }
                            });
                        }
                    } catch (Throwable throwable) {
                        Logger.logException(throwable, "startTimer BonuLevelChristmas");
                    }
                }
            }, 0, tickInterval);
        } catch (Throwable throwable) {
            Logger.reportException(throwable, "startTimer2 BonuLevelChristmas", true);
        }
    }

    private void onTimeUp(){
        timeUp = true;
        showFailedScreen();
    }
    /**
     * Resumes the round timer from the saved tick count. This only happens if a timer was started
     * earlier and a round is still running; onLevelStop cancels the old one.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        try {
            // Each condition rules out a state where no timer should tick: the round is over, time
            // is already up, cards are still zooming in (their animation end starts the timer), or
            // every target is already tapped.
            if(timer!=null && !roundEnded && !timeUp && !animating && selectedViews.size()<targetCount) startTimer(elapsedTicks);
        } catch (Throwable throwable) {
            Logger.logException(throwable, "resumeGame in BonusLevelChristmas");
        }
    }

    /**
     * Scores are the ticks used, so lower is better. The optimal score is the sum of all round
     * limits. With 300-tick rounds that is 1500: 1275 or under gives 5 stars, below 1335 gives 4,
     * below 1380 gives 3, below 1425 gives 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int optimalScore = round1Time + round2Time + round3Time + round4Time + round5Time;
        // Needs a stored score for each of rounds 1 to 5. A missing key returns null, which cannot
        // be unboxed into the sum.
        int actualScore = roundScores.get(1)+roundScores.get(2)+roundScores.get(3)+roundScores.get(4)+roundScores.get(5);

        starCount = 1;

        if(actualScore<= optimalScore*0.85){
            starCount = 5;
        }else if(actualScore< optimalScore*0.89){
            starCount = 4;
        }else if(actualScore< optimalScore*0.92){
            starCount = 3;
        }else if(actualScore< optimalScore*0.95){
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain)currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in initForTryAgain BonuLevelChristmas");
        }
    }

    @Override
    public void startRound() {
        clearCardAnimations();
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            setCardsVisibility(View.VISIBLE);

            Collections.shuffle(cards);

            for(int i=0; i<cards.size(); i++){
                // Background colour and tag left from the previous round are cleared before the
                // new image is set.
                cards.get(i).setBackgroundColor(Color.TRANSPARENT);
                cards.get(i).setTag(null);
                if(i<targetCount){
                    cards.get(i).setImageResource(targetImageRes);
                }else{
                    cards.get(i).setImageResource(decoyImageRes.get(random.nextInt(decoyImageRes.size())));
                }
            }

            cardGridAnimator.animate(startAnimationListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);

        } catch (Throwable throwable) {
            Logger.logException(throwable, "nextRound BonusLevelChristmas");
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores!=null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Time * 0.85));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Time * 0.85));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Time * 0.85));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Time * 0.85));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (round5Time * 0.85));
                }
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in passRoundWithMaximum in Level131Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        cardGridAnimator = null;
        startAnimationListener = null;

        if(cards!=null){
            cards.clear();
            cards = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer!=null)timer.cancel();
        if(currentRound == totalRounds)clearCardAnimations();
    }

    @Override
    public void onClick(View view) {
        try {
        // Once the round has ended, any tap, including one on the background, moves on to the
        // failed screen.
        if(roundEnded){
            showFailedScreen();
        }else if(view.getId() == R.id.relativeLayout){
            return;
        }else{

            if(!inputEnabled)return;
            if(animating)return;

            if(((RImageView)view).getBackgroundImageRes() == targetImageRes){
                // Removing the listener keeps the same card from being counted twice, and image
                // resource 0 blanks the card.
                view.setOnClickListener(null);
                ((ImageView)view).setImageResource(0);

                selectedViews.add(view);

                if(selectedViews.size()>=targetCount){
                    if(timer!=null)timer.cancel();

                    // The score is the number of ticks used, so a faster round scores lower, which
                    // calculateStars treats as better.
                    roundScores.put(currentRound, elapsedTicks);
                    // After the last round, stars are computed from all five scores. Otherwise the
                    // next round's setup and message start right away.
                    if (currentRound == totalRounds) {

                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);

                    } else {startRound();}
                }
            }else {
                // A wrong image ends the round at once and blocks further card taps before the
                // wrong animation plays.
                roundEnded = true;
                inputEnabled = false;
                showWrongAnimation();
            }

        }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "onClick Level131Fragment");
        }
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null){
            initScores();
            levelNumber = 343;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level131, container, false);
            initViews();
        }

        progressBar.setProgress(0);progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }


}
