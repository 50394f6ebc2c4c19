/*
 * Runs a five-round bonus level on a grid of 7 by 4 image cards, where the player must tap the
 * card showing the target image before a per-round tick timer runs out. startRound advances the
 * round state and asks the callback to show the round message. nextRound deals the images and runs
 * the grid's zoom-in animation, whose end listener starts the timer and unlocks taps. onClick
 * counts correct taps, records the elapsed ticks as the round score and moves on, or ends the
 * round on a wrong tap with a reveal animation. The timer ticks on a background thread and posts
 * time-up handling to the UI thread. The flags roundEnded, roundInProgress and inputEnabled are
 * shared by these paths to block late taps and stale timeouts.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class BonusLevelChristmasFragment extends BaseLevelFragment implements View.OnClickListener {
    /**
     * Per-round time limits measured in ticks, not milliseconds; the timer compares elapsedTicks
     * against whichever one startNextRound copies into maxTime.
     */
    private int timeRound1;
    private int timeRound2;
    private int timeRound3;
    private int timeRound4;
    private int timeRound5;
    /**
     * Chooses the failure message in showFailedScreen: time is up when set, wrong tap otherwise;
     * startNextRound resets it each round.
     */
    private boolean timeUp;
    /**
     * How many correct cards must be tapped to finish a round; nextRound gives the target image to
     * exactly this many cards.
     */
    private int targetCount = 0;
    private int correctImageRes;
    /**
     * Decoy images for the non-target cards; rebuilt from empty each round so entries do not pile
     * up across rounds.
     */
    private List<Integer> imageResources = new ArrayList<>();
    private boolean inputEnabled;
    /**
     * All 28 cards; nextRound reorders this list, so an index is not a fixed grid position.
     */
    private ArrayList<RImageView> allImages;
    private Timer timer;

    private Animation.AnimationListener roundAnimationListener;
    private CardAnimator cardGrid;
    /**
     * Correct cards already tapped this round; its size is compared with targetCount both in
     * onClick and before a timeout counts.
     */
    private List<View> selectedViews;
    private boolean canContinue;

    /**
     * True from startNextRound until the deal animation ends; while set, taps are ignored and the
     * timer neither resumes nor fires a timeout.
     */
    private boolean roundInProgress = false;

    public BonusLevelChristmasFragment() {
        // Converts 30 seconds into ticks; with a 100 ms tickInterval each round allows 300 ticks.
        timeRound1 = 30000 / tickInterval;
        timeRound2 = 30000 / tickInterval;
        timeRound3 = 30000 / tickInterval;
        timeRound4 = 30000 / tickInterval;
        timeRound5 = 30000 / tickInterval;
    }

    private void onTimeUp() {
        // The flag must be set before showFailedScreen so that it picks the time-is-up message.
        timeUp = true;
        showFailedScreen();
    }

    private void setCardsVisibility(int visibility) {
        for (ImageView card : allImages) {
            card.setVisibility(visibility);
            card.clearAnimation();
        }
    }

    /**
     * Ends the round after a wrong tap and reveals the answer by spinning every card that holds
     * the target image.
     */
    private void playWrongAnimation() {
        try {
            if (!isAdded()) return;
            progressBar.setVisibility(View.INVISIBLE);
            inputEnabled = false;
            roundEnded = true;

            wrongView.bringToFront();

            for (RImageView card : allImages) {
                if (card.getBackgroundImageRes() == correctImageRes) {
                    card.startAnimation(createRotateAnimation());
                }
            }

            // Once the bounce finishes, the tap-to-continue hint is posted; a later tap then
            // reaches onClick with roundEnded set and opens the failed screen.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        postTapToContinue(0);

                        if (getActivity() == null) {
                            canContinue = false;
                            return;
                        }
                        canContinue = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level66Fragment");
        }
    }

    private void showFailedScreen() {
        try {
            if (isAdded()) {
                callback.showFailedScreen(getString(R.string.you_failed_upper),
                        timeUp ? getString(R.string.time_is_up) :
                                getString(R.string.you_tapped_wrong_image),
                        "", getRoundText(), currentRound);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen Level2Fragment");
        }
    }

    /**
     * Restarts counting from startTick, so onPauseBlocked can resume where the count stopped; any
     * earlier timer is cancelled first, so no two tick streams run at once.
     */
    private void startTimer(int startTick) {
        try {
            elapsedTicks = startTick;
            progressBar.setMax(maxTime);
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // Runs on the Timer's background thread at a fixed rate, with the first tick at once;
            // only the time-up action is moved to the UI thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Stops ticking once the round has ended (correct finish or wrong tap) or
                        // the level is stopped.
                        if (roundEnded || isStopped) {
                            cancel();
                            return;
                        }

                        elapsedTicks++;

                        progressBar.setProgress(elapsedTicks);

                        if (elapsedTicks >= maxTime) {
                            cancel();
                            if (!roundEnded) {
                                // Setting the maximum to 1 and then the progress to 1 and 0
                                // empties the bar after time runs out.
                                progressBar.setMax(1);
                                progressBar.setProgress(1);
                                progressBar.setProgress(0);
                                Activity activity = getActivity();
                                if (activity == null) {
                                    cancel();
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Checked again on the UI thread because a correct
                                                // final tap or a wrong tap may land between the last
                                                // tick and this post; then no timeout is shown.
                                                if(!roundEnded && !roundInProgress && selectedViews.size() < targetCount)
                                                    onTimeUp();
                                            } catch (Throwable e) {
                                                Logger.reportException(e, "runOnUiThread BonuLevelChristmas", true);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "startTimer BonuLevelChristmas");
                    }
                }
            }, 0, tickInterval);
        } catch (Throwable e) {
            Logger.reportException(e, "startTimer2 BonuLevelChristmas", true);
        }
    }

    private void initAnimationListener() {
        roundAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // Runs when the grid's deal animation ends: the countdown starts only now, and
            // clearing roundInProgress lets taps through.
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Round 3 keeps all cards spinning
                    if (currentRound == 3) {
                        for (ImageView v : allImages) {
                            RotateAnimation anim = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                            anim.setInterpolator(new LinearInterpolator());
                            // Each card gets its own period between 4000 and 4999 ms, so the cards
                            // drift out of step instead of spinning together.
                            anim.setDuration(random.nextInt(1000) + 4000);
                            anim.setRepeatCount(RotateAnimation.INFINITE);
                            anim.setRepeatMode(RotateAnimation.RESTART);
                            v.startAnimation(anim);
                        }
                    }

                    startTimer(0);
                    roundInProgress = false;
                } catch (Throwable e) {
                    Logger.reportException(e, "onAnimationEnd BonusLevelChristmas", true);
                }
            }
        };
    }

    /**
     * Builds the card grid once per root view, together with the animator and the listener used by
     * every round.
     */
    private void initViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        selectedViews = new ArrayList<>();

        initAnimationListener();

        roundScores = new SparseArray<Integer>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        // Passed to the callback's round message in startRound.
        delay = 10000;

        LinearLayout gridLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout rowLayout;
        allImages = new ArrayList<>();
        RImageView cardView;

        int color = getResources().getColor(R.color.level1_card_background);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        // Grid of 7 rows with 4 cards each
        for (int i = 0; i < 7; i++) {
            rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            rowLayout.setLayoutParams(params);
            for (int j = 0; j < 4; j++) {
                cardView = new RImageView(activity);
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1;

                params.setMargins(margin, margin, margin, margin);

                // Every card gets the same id; onClick tells cards apart by their image, not by
                // id.
                cardView.setId(R.id.card0);
                cardView.setLayoutParams(params);
                cardView.setBackgroundColor(color);
                cardView.setOnClickListener(BonusLevelChristmasFragment.this);
                allImages.add(cardView);
                rowLayout.addView(cardView);
            }

            gridLayout.addView(rowLayout);
        }

        random = new Random();
        cardGrid = new CardAnimator(7, 4, allImages);
        cardGrid.setDuration(450);
        cardGrid.setDelay(450);

        // Background taps go to onClick too, which uses them only to open the failed screen after
        // a round has ended.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Prepares state for the next round without touching the cards; dealing happens in nextRound.
     */
    private void startNextRound() {
        currentRound++;
        roundInProgress = true;
        timeUp = false;
        inputEnabled = true;
        imageResources.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);
        wrongView.setVisibility(View.INVISIBLE);

        switch (currentRound) {
            case 1:
                headerText = getLevelTitle();
                maxTime = timeRound1;
                break;
            case 2:
                headerText = getString(R.string.success_congrats);
                maxTime = timeRound2;
                break;
            case 3:
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level131_rule_3);
                maxTime = timeRound3;
                break;
            case 4:
                headerText = getString(R.string.success_congrats);
                maxTime = timeRound4;
                break;
            case 5:
            default:
                headerText = getString(R.string.success_congrats);
                maxTime = timeRound5;
                break;
        }

        // The target and decoys are the same in every round, with one target card, so rounds
        // differ only in time limit, header and round-3 spinning.
        correctImageRes = R.drawable.ic_lock_opened;
        targetCount = 1;
        imageResources.add(R.drawable.ic_lock_opened_1);
        imageResources.add(R.drawable.ic_lock_opened_2);
        imageResources.add(R.drawable.ic_lock_locked);

        ruleText = getString(R.string.level320_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);

        roundText = getRoundText();

        // Puts back the listeners that onClick removed from correctly tapped cards.
        for (ImageView v : allImages) {
            v.setOnClickListener(this);
        }

        selectedViews.clear();
    }

	private void stopCardAnimations() {
        try {
			for (ImageView v : allImages) {
                v.clearAnimation();
			}
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation BonuLevelChristmas");
        }
    }

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks, so lower is better. Stars depend on the total ticks used as a
        // share of the total allowed. For example, with 300-tick rounds the total is 1500: 1275
        // or under gives 5 stars, below 1335 gives 4, below 1380 gives 3, below 1425 gives 2,
        // otherwise 1.
        int finalResponseTime = timeRound1 + timeRound2 + timeRound3 + timeRound4 + timeRound5;
        int roundResponseTime = 0;
        roundResponseTime += roundScores.get(1);
        roundResponseTime += roundScores.get(2);
        roundResponseTime += roundScores.get(3);
        roundResponseTime += roundScores.get(4);
        roundResponseTime += roundScores.get(5);

        starCount = 1;
        if (roundResponseTime <= finalResponseTime * 0.85) {
            starCount = 5;
        } else if (roundResponseTime < finalResponseTime * 0.89) {
            starCount = 4;
        } else if (roundResponseTime < finalResponseTime * 0.92) {
            starCount = 3;
        } else if (roundResponseTime < finalResponseTime * 0.95) {
            starCount = 2;
        }
    }

    @Override
    public void startRound() {
        // Clears the round-3 spin and the wrong-answer spin before the next round's message
        // appears.
        stopCardAnimations();
        startNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            setCardsVisibility(View.VISIBLE);

            // Shuffling the list before giving the target image to its first targetCount entries
            // puts the target on a random card; with targetCount 1 one card gets the target and
            // the other 27 each get a random decoy.
            Collections.shuffle(allImages);

            for (int i = 0; i < allImages.size(); i++) {
                allImages.get(i).setBackgroundColor(Color.TRANSPARENT);
                allImages.get(i).setTag(null);

                if (i < targetCount) {
                    allImages.get(i).setImageResource(correctImageRes);
                    continue;
                }

                allImages.get(i).setImageResource(imageResources.get(random.nextInt(imageResources.size())));
            }

            cardGrid.animate(roundAnimationListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } catch (Throwable e) {
            Logger.logException(e, "nextRound BonusLevelChristmas");
        }
    }

    /**
     * Stores 85% of the current round's allowed ticks, which is exactly the 5-star line: with
     * 300-tick rounds each passed round scores 255, and five of them total 1275.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeRound1 * 0.85));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeRound2 * 0.85));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeRound3 * 0.85));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (timeRound4 * 0.85));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (timeRound5 * 0.85));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level131Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        cardGrid = null;
        roundAnimationListener = null;
        if (allImages != null) {
            allImages.clear();
            allImages = null;
        }
    }

    /**
     * The timer is cancelled on every stop, but card animations are cleared only in the last
     * round.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
        if (currentRound == totalRounds) {
            stopCardAnimations();
        }
    }

	@Override
    public void onClick(View view) {
        try {
            // After a round ends, any tap, background included, leads to the failed screen; this
            // is the tap-to-continue path.
            if (roundEnded) {
                showFailedScreen();
                return;
            }
            if (view.getId() == R.id.relativeLayout || !inputEnabled || roundInProgress) return;
            RImageView card = (RImageView) view;
            int imageRes = card.getBackgroundImageRes();
            if (imageRes == correctImageRes) {
                // Removing the listener and the image stops the same card from counting twice.
                view.setOnClickListener(null);
                ((ImageView) view).setImageResource(0);
                selectedViews.add(view);

                if (selectedViews.size() >= targetCount) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    // Records elapsedTicks as the round score, so a faster finish gives a lower
                    // score and more stars.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        startRound();
                    }
                }
            } else {
                // Setting roundEnded at once makes the timer task stop and stops a timeout from
                // firing during the reveal animation.
                roundEnded = true;
                inputEnabled = false;
                playWrongAnimation();
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level131Fragment");
        }
    }


    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        try {
            // Resumes from the saved tick count only if a timer has been started and the deal
            // animation is not running; otherwise the animation's end listener starts it from 0.
            if (timer != null && !roundInProgress) {
                startTimer(elapsedTicks);
            }
        } catch (Throwable e) {
            Logger.logException(e, "resumeGame in BonusLevelChristmas");
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // startNextRound adds one to currentRound, so decrementing here replays the same round
            // and resetting to 0 restarts at round 1.
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain BonuLevelChristmas");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and scores are built only once; later calls reuse rootView and only reset
        // the progress bar and read the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 320;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level131, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }
}
