/*
 * Runs a two-round memory level. setupRound picks ten random pictures from five and counts how
 * often each appears; startSlideshow then shows them one after another on an ImageSwitcher driven
 * by a Timer; at the end one of the five pictures is chosen and handed to the callback's ask
 * screen. The answer comes back through the fragment arguments in onHostAttached. A correct count
 * stores the returned time as the round score, then either starts round 2 or, after round 2,
 * computes stars. The slide Timer and the UI share elapsedTicks, slideIndex and roundEnded, and
 * setupRound must set slideTotalTicks in milliseconds before each slideshow.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;

public class Level9Fragment extends BaseLevelFragment {

    /**
     * How many times correctDrawable appeared in this round's slideshow; it is 0 when the asked
     * picture never showed.
     */
    private int correctCount;
    private int correctDrawable;

    public Level9Fragment() {
    }

    /**
     * Maps each of the five picture resource ids to its number of appearances in slideDrawables.
     * All five keys are reset to 0 at each setup, so the asked picture always has an entry.
     */
    private HashMap<Integer, Integer> roundCounts;

    /**
     * Holds the time per picture in milliseconds after setupRound, and startSlideshow turns it
     * into ticks in place (1200 / 20 = 60 ticks).
     */
    private int slideTotalTicks;
    private int slideCount;
    /**
     * Timer period in milliseconds; calculateStars also uses it to scale round times.
     */
    private int slideInterval = 20;
    private Animation slideOutAnimation;
    private Animation slideInAnimation;
    private ImageSwitcher imageSwitcher;

    private int slideIndex;
    private Timer slideTimer;

    /**
     * Shows the first picture at once; a Timer then starts after 250 ms and ticks every 20 ms.
     * Each tick is posted to the UI thread, fills the bar, and after slideTotalTicks ticks moves
     * on to the next picture. With 10 pictures at 60 ticks, round 1 shows pictures for about 10 ×
     * 1.2 s before the ask round.
     */
    private void startSlideshow() {
        try {
            if (!isAdded()) {
                return;
            }
            elapsedTicks = 0;
            slideCount = slideDrawables.size();
            // Divides in place, so this relies on setupRound resetting the value before every
            // call.
            slideTotalTicks = slideTotalTicks / slideInterval;
            progressBar.setMax(slideTotalTicks);

            slideIndex = 0;
            int resId = slideDrawables.get(slideIndex);
            imageSwitcher.setImageResource(resId);

            progressBar.setProgress(0);

            // Only one slide Timer may run; a leftover one would advance the same elapsedTicks.
            try {
                if (slideTimer != null) {
                    slideTimer.cancel();
                }
            } catch (Throwable e) {
                Logger.logException(e, "Exception in startTimerSlidePictures:");
            }
            slideTimer = new Timer();

            slideTimer.scheduleAtFixedRate(new TimerTask() {
                // Per-task flag, so runnables already queued on the UI thread do nothing once the
                // slideshow has finished or was ended.
                private boolean finished;

                @Override
                public void run() {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!finished) {
                                    if (++elapsedTicks >= slideTotalTicks) {
                                        // A round ended elsewhere stops the slideshow at the next
                                        // picture boundary without asking.
                                        if (roundEnded) {
                                            slideTimer.cancel();
                                            finished = true;
                                            return;
                                        }
                                        progressBar.setProgress(elapsedTicks);
                                        int index = slideIndex + 1;
                                        if (index < slideCount) {
                                            elapsedTicks = 0;
                                            imageSwitcher.setImageResource(slideDrawables.get(index));
                                            slideIndex++;
                                        } else if (index == slideCount) {
                                            finished = true;
                                            slideTimer.cancel();
                                            startAskRound();
                                        }
                                    } else {
                                        progressBar.setProgress(elapsedTicks);
                                    }
                                } else {
                                    try {
                                        // Inside the Runnable this cancels the enclosing
                                        // TimerTask.
                                        cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Throwable e) {
                                Logger.reportException(e, "startTimerSlidePictures() Level9Fragment", true);
                            }
                        }
                    });
                }
            }, 250, slideInterval);
        } catch (Throwable t) {
            Logger.logException(t, "startTimerSlidePictures in Level9Fragment");
        }
    }

    /**
     * Picks any of the five pictures, not only ones that appeared, so the correct answer can be 0.
     * The image is cleared so the last slide isn't visible while asking.
     */
    private void startAskRound() {
        int index = randomInRange(0, 4);
        int resId = roundDrawables.get(index);
        correctDrawable = resId;
        correctCount = roundCounts.get(resId);

        imageSwitcher.setImageDrawable(null);
        showAskFragment(index);
    }

    private void initViews() {
        roundScores = new SparseArray<>(2);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        imageSwitcher = (ImageSwitcher) rootView.findViewById(R.id.imageSwitcher1);
        // The switcher calls this factory for the views it alternates between; each view fills the
        // switcher and fits the picture inside it.
        imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(getActivity().getApplicationContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return imageView;
            }
        });

        // Slide-in and slide-out last 150 ms, a small part of the 1.1 to 1.2 s each picture is
        // shown.
        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        slideInAnimation.setDuration(150);
        slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        slideOutAnimation.setDuration(150);

        imageSwitcher.setInAnimation(slideInAnimation);
        imageSwitcher.setOutAnimation(slideOutAnimation);
        drawableRandom = new Random();

        // The order matters: the index sent as "drawableid" points into this list, and
        // Level9AskFragment shows the picture at that index of the same list.
        roundDrawables = new ArrayList<>(5);
        roundDrawables.add(R.drawable.dress_round);
        roundDrawables.add(R.drawable.plus_round);
        roundDrawables.add(R.drawable.tshirt_round);
        roundDrawables.add(R.drawable.camera_round);
        roundDrawables.add(R.drawable.clock_round);

        roundCounts = new HashMap<>();
        slideDrawables = new ArrayList<>();
    }

    /**
     * Both rounds draw 10 pictures uniformly from the five with fresh counts; they differ only in
     * header text and time per picture, 1200 ms in round 1 and 1100 ms in round 2.
     */
    private void setupRound() {
        currentRound++;
        roundEnded = false;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level9_rules_1);

            slideDrawables.clear();
            roundCounts.clear();
            roundCounts.put(R.drawable.dress_round, 0);
            roundCounts.put(R.drawable.plus_round, 0);
            roundCounts.put(R.drawable.tshirt_round, 0);
            roundCounts.put(R.drawable.camera_round, 0);
            roundCounts.put(R.drawable.clock_round, 0);

            slideTotalTicks = 1200;
            for (int i = 0; i < 10; i++) {
                int ind = randomInRange(0, 4);
                int id = roundDrawables.get(ind);
                // get cannot return null here because all five ids were just put with 0.
                int oldValue = roundCounts.get(id);
                roundCounts.put(id, ++oldValue);
                slideDrawables.add(id);
            }


        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level9_rules_1);

            slideDrawables.clear();
            roundCounts.clear();
            roundCounts.put(R.drawable.dress_round, 0);
            roundCounts.put(R.drawable.plus_round, 0);
            roundCounts.put(R.drawable.tshirt_round, 0);
            roundCounts.put(R.drawable.camera_round, 0);
            roundCounts.put(R.drawable.clock_round, 0);

            slideTotalTicks = 1100;
            for (int i = 0; i < 10; i++) {
                int ind = randomInRange(0, 4);
                int id = roundDrawables.get(ind);
                int oldValue = roundCounts.get(id);
                roundCounts.put(id, ++oldValue);
                slideDrawables.add(id);
            }
        }
        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    /**
     * Reads the ask screen's result from the fragment arguments: counts holds the player's answer,
     * with -1 when absent meaning time ran out, and time holds the round score. The success path
     * is tied to round 2, the last of totalRounds.
     */
    @Override
    public void onHostAttached() {
        Bundle extras = getArguments();
        try {
            int ans = extras.getInt("counts", -1);

            // A correct answer of 0 is distinct from -1, so a picture that never appeared can
            // still be answered correctly.
            if (ans == correctCount) {
                int time = extras.getInt("time");
                roundScores.put(currentRound, time);
                if (currentRound == 2) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    startRound();
                }
            } else if (ans == -1) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up),
                        String.format(getString(R.string.correct_answer_was), correctCount), getRoundText());
            } else {
                // A wrong answer goes through showFailedScreen with the round number, and the
                // message shows the correct count next to the given answer.
                callback.showFailedScreen(getString(R.string.you_failed_upper), String.format(getString(R.string.correct_answer_your_answer_format), correctCount, ans), "",
                        getRoundText(), currentRound);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in extraMethod in Level9Fragmet");
        }
    }

    /**
     * The ask screen gets the picture's index into roundDrawables, the correct count and the round
     * label; the event type selects that screen in the callback.
     */
    private void showAskFragment(int correctRoundDrawableIndex) {
        Bundle data = new Bundle();
        data.putInt("drawableid", correctRoundDrawableIndex);
        data.putInt("counts", correctCount);
        data.putString("round", String.format(getString(R.string.round_of_format), currentRound, totalRounds));
        callback.onFragmentAction(GameCallback.GameEvent.LEVEL9_ASK_FRAGMENT, data);
    }

    /**
     * The picture is cleared before reporting the failure, so no slide remains on screen under the
     * failure message.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (imageSwitcher != null) {
            imageSwitcher.setImageDrawable(null);
        }
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Adds both round times, multiplies by slideInterval (20) and compares with 20000. Scores of
     * 100 and 150 give 250 × 20 = 5000, under 6000 (30%), so 5 stars; sums under 400, 500 and 700
     * give 4, 3 and 2 stars.
     */
    @Override
    public void calculateStars() {
        double scored = (roundScores.get(1) + roundScores.get(2)) * slideInterval;
        double fullScore = 20000;
        if (scored < fullScore * 0.3) {
            starCount = 5;
        } else if (scored < fullScore * 0.4) {
            starCount = 4;
        } else if (scored < fullScore * 0.5) {
            starCount = 3;
        } else if (scored < fullScore * 0.7) {
            starCount = 2;
        } else {
            starCount = 1;
        }
    }

    /**
     * Memory praise is given only for 4 or 5 stars; 4 stars adds the speed hint, and lower ratings
     * get only the speed hint.
     */
    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_a_great_memory);
        } else if (starCount == 4) {
            return getString(R.string.you_have_a_good_memory) + ". " + getBeFasterMessage();
        } else {
            return getBeFasterMessage();
        }
    }

    /**
     * tryAgain replays the current round because setupRound adds one back; otherwise the level
     * restarts from round 1. The image is cleared first so no old slide shows behind the round
     * message.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (imageSwitcher != null) {
                imageSwitcher.setImageDrawable(null);
            }

            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        startSlideshow();
    }

    /**
     * 145 per round sums to 290, and 290 × 20 = 5800 is under the 6000 five-star bound, so two
     * rounds passed this way give 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        if (roundScores != null) {
            roundScores.put(currentRound, 145);
        }
    }

    private Random drawableRandom;

    private ArrayList<Integer> roundDrawables;
    private ArrayList<Integer> slideDrawables;


    /**
     * Inclusive range: 0 to 4 calls nextInt(5), one index per picture.
     */
    public int randomInRange(int min, int max) {
        return drawableRandom.nextInt((max - min) + 1) + min;
    }

    /**
     * Drops the callback and all lists; roundEnded lets a running task stop at its next picture
     * boundary, and the Timer is also cancelled.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;

        imageSwitcher = null;
        slideInAnimation = null;
        slideOutAnimation = null;
        roundDrawables = null;
        slideDrawables = null;
        roundCounts = null;
        drawableRandom = null;


        try {
            if (slideTimer != null) {
                slideTimer.cancel();
            }
        } catch (Throwable t) {

        }
        slideTimer = null;
    }

    /**
     * Cancels the slideshow Timer; a later nextRound creates a new one.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (slideTimer != null) {
            slideTimer.cancel();
        }
    }

    private void initVars() {
        levelNumber = 9;
        totalRounds = 2;
    }


    /**
     * rootView is kept across view recreation, so setup runs only once, while handleExtra runs
     * every time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            initVars();
            rootView = inflater.inflate(R.layout.fragment_level9, container, false);
            initViews();
        }
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Resets the bar on start unless the level is stopped, in which case the bar keeps its state.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!isStopped) {
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }
}
