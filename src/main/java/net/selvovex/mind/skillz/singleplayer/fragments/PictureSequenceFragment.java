/*
 * Plays a two-round memory level in which ten pictures, each drawn at random from five drawables,
 * slide past on an ImageSwitcher while answerCounts tallies how often each appears. prepareRound
 * builds the sequence and the display time, and nextRound starts a Timer that advances the slides
 * on the UI thread. After the last slide showAnswerQuestion picks one of the five pictures and
 * asks the host to open an answer screen. The answer returns in the fragment arguments read by
 * onHostAttached, which scores the round, moves on, rates the level or reports failure.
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

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;

public class PictureSequenceFragment extends BaseLevelFragment {

    /**
     * Milliseconds between slide timer ticks; startSlideshow also divides totalTicks by it to turn
     * milliseconds into ticks.
     */
    private int slideTickInterval = 20;
    /**
     * Display time per picture: prepareRound sets it in milliseconds (1200 or 1100), then
     * startSlideshow divides it in place, e.g. 1200 / 20 = 60 ticks.
     */
    private int totalTicks;
    private ImageSwitcher pictureSwitcher;
    private Timer slideTimer;
    private Animation outAnimation;
    private Animation inAnimation;
    private Random randomGenerator;
    private ArrayList<Integer> pictureIds;
    private ArrayList<Integer> sequence;
    /**
     * Maps each drawable resource id to how many times it appears in the current sequence.
     */
    private HashMap<Integer, Integer> answerCounts;
    private int currentIndex;
    /**
     * The picture asked about and its true count; onHostAttached compares the player's answer with
     * correctCount.
     */
    private int correctPicture;
    private int correctCount;
    private int sequenceLength;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView==null){
            initScores();
            levelNumber = 169;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level169, container, false);
            initViews();
        }

        handleExtra(getArguments());


        return rootView;
    }

    private void initViews() {
        roundScores = new SparseArray<>(2);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        pictureSwitcher = (ImageSwitcher)rootView.findViewById(R.id.imageSwitcher1);
        pictureSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView myView = new AppCompatImageView(getActivity().getApplicationContext());
                myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                myView.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return myView;
            }
        });
        inAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        inAnimation.setDuration(150);
        outAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        outAnimation.setDuration(150);
        pictureSwitcher.setInAnimation(inAnimation);
        pictureSwitcher.setOutAnimation(outAnimation);

        // The five pictures sit at positions 0 to 4, which randomIndex(0, 4) addresses;
        // showAnswerQuestion sends that position, not the resource id.
        randomGenerator = new Random();
        pictureIds = new ArrayList<>(5);
        pictureIds.add(R.drawable.ic_figura_01);
        pictureIds.add(R.drawable.ic_figura_03);
        pictureIds.add(R.drawable.ic_figura_06);
        pictureIds.add(R.drawable.ic_figura_08);
        pictureIds.add(R.drawable.ic_figura_10);
        answerCounts = new HashMap<>();
        sequence = new ArrayList<>();

    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void prepareRound(){
        currentRound++;
        roundEnded = false;

        if(currentRound==1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level9_rules_1);
            sequence.clear();
            answerCounts.clear();
            // Every picture starts at 0 because the loop below unboxes
            // answerCounts.get(pictureId), which needs an entry to exist.
            answerCounts.put(R.drawable.ic_figura_01, 0);
            answerCounts.put(R.drawable.ic_figura_03, 0);
            answerCounts.put(R.drawable.ic_figura_06, 0);
            answerCounts.put(R.drawable.ic_figura_08, 0);
            answerCounts.put(R.drawable.ic_figura_10, 0);

            int randomIndex;
            int pictureId;
            int count;
            totalTicks = 1200;

            // Ten picks with repeats allowed; a picture drawn three times gets count 3, and some
            // pictures may stay at 0.
            for(int i=0; i<10; i++){
                randomIndex = randomIndex(0, 4);
                pictureId = pictureIds.get(randomIndex);
                count = answerCounts.get(pictureId);
                count ++;
                answerCounts.put(pictureId, count);
                sequence.add(pictureId);
            }

        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level9_rules_1);
            sequence.clear();
            answerCounts.clear();
            answerCounts.put(R.drawable.ic_figura_01, 0);
            answerCounts.put(R.drawable.ic_figura_03, 0);
            answerCounts.put(R.drawable.ic_figura_06, 0);
            answerCounts.put(R.drawable.ic_figura_08, 0);
            answerCounts.put(R.drawable.ic_figura_10, 0);

            int randomIndex;
            int pictureId;
            int count;
            // Round 2 is built the same way but shows each picture for 1100 ms instead of 1200.
            totalTicks = 1100;

            for(int i=0; i<10; i++){
                randomIndex = randomIndex(0, 4);
                pictureId = pictureIds.get(randomIndex);
                count = answerCounts.get(pictureId);
                count ++;
                answerCounts.put(pictureId, count);
                sequence.add(pictureId);
            }

        }

        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    /**
     * Returns nextInt(max - min + 1) + min, a uniform value from min to max inclusive, so
     * randomIndex(0, 4) yields 0 to 4.
     */
    public int randomIndex(int min, int max){
        return randomGenerator.nextInt((max - min) + 1) + min;
    }

    @Override
    public void nextRound() {
        startSlideshow();
    }

    /**
     * Must run once after each prepareRound, because totalTicks is divided in place here and a
     * second call would shorten the slides again.
     */
    private void startSlideshow(){

        try {
            if(!isAdded()){
                return;
            }

            elapsedTicks = 0;

            sequenceLength = sequence.size();
            totalTicks = totalTicks / slideTickInterval;
            progressBar.setMax(totalTicks);
            currentIndex = 0;
            pictureSwitcher.setImageResource(sequence.get(0));
            progressBar.setProgress(0);

            try{
                if(slideTimer!=null){
                    slideTimer.cancel();
                }
            } catch (Throwable t){
                Logger.logException(t, "Exception in startTimerSlidePictures:");
            }

            // Starts after 250 ms and ticks every 20 ms. Each tick only posts work to the UI
            // thread, where the counters and switcher are changed.
            slideTimer = new Timer();

            slideTimer.scheduleAtFixedRate(new TimerTask() {
                // Set when the slideshow is over, so runnables already posted only cancel this
                // task.
                private boolean finished;

                @Override
                public void run() {

                    if(getActivity()==null || !isAdded()){
                        return;
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(finished){
                                    try{
                                        cancel();
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    return;
                                }

                                ++(elapsedTicks);

                                // After a picture has been shown for totalTicks ticks, the next
                                // one appears with the counter reset to 0, or after the tenth the
                                // timer stops and the question is asked. With 60 ticks per
                                // picture, ten pictures take about 600 ticks, or 12 seconds.
                                if(elapsedTicks >= totalTicks){
                                    if (roundEnded) {

                                        slideTimer.cancel();
                                        finished = true;
                                        return;
                                    }

                                    progressBar.setProgress(elapsedTicks);

                                    // Show the next picture, or ask the question after the last one
                                    int nextIndex = currentIndex + 1;

                                    if(nextIndex<sequenceLength){
                                        elapsedTicks = 0;
                                        pictureSwitcher.setImageResource(sequence.get(nextIndex));
                                        currentIndex++;
                                    } else if(nextIndex == sequenceLength){
                                        finished = true;
                                        slideTimer.cancel();
                                        showAnswerQuestion();
                                    }

                                } else {
                                    progressBar.setProgress(elapsedTicks);
                                }

                            } catch (Throwable t) {
                                Logger.reportException(t, "startTimerSlidePictures() Level9Fragment", true);
                            }
                        }
                    });
                }
            }, 250, slideTickInterval);
        } catch (Throwable e){
            Logger.logException(e, "startTimerSlidePictures in Level9Fragment");
        }
    }


    private void showAnswerQuestion() {

        // Any of the five pictures can be asked about, including one that never appeared, whose
        // correct count is 0. The switcher is cleared so the last slide is not on screen during
        // the answer.
        int randomIndex = randomIndex(0, 4);
        correctPicture = pictureIds.get(randomIndex);
        correctCount = answerCounts.get(correctPicture);
        pictureSwitcher.setImageDrawable(null);

        Bundle b = new Bundle();
        // Carries the position in pictureIds (0 to 4), not the resource id.
        b.putInt("drawableid", randomIndex);
        b.putInt("counts", correctCount);
        b.putString("round", String.format(getString(R.string.round_of_format), currentRound, totalRounds));

        openAnswerFragment(b);
    }

    private void openAnswerFragment(Bundle b) {
        callback.onFragmentAction(GameCallback.GameEvent.LEVEL9_ASK_FRAGMENT, b);
    }

    @Override
    public void passRoundWithMaximum() {
        if(roundScores!=null){
            // Stores 0.725 * 200 = 145 as the score, which calculateStars counts as 145 * 20 =
            // 2900 ms.
            roundScores.put(currentRound, (int) (0.725*200));
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Marks the round ended and drops the callback and data before cancelling the timer;
        // exceptions from cancel are ignored.
        roundEnded = true;

        pictureSwitcher = null;
        inAnimation = null;
        outAnimation = null;
        pictureIds = null;
        sequence = null;
        answerCounts = null;
        randomGenerator = null;

        try{
            if(slideTimer!=null)
                slideTimer.cancel();
        } catch (Throwable t){
        }

        slideTimer = null;
    }

    @Override
    public void calculateStars() {
        // Needs scores for both rounds. It treats them as 20 ms ticks and compares the total time
        // with 20000 ms: below 6000 gives 5 stars, below 8000 4, below 10000 3, below 14000 2,
        // otherwise 1. For example, two maximum passes give (145 + 145) * 20 = 5800 ms, so 5
        // stars.
        int realTime = ((roundScores.get(1)+roundScores.get(2))*slideTickInterval);
        int maxTotalTime = 20000;
        starCount = 1;

        if(realTime<0.3*maxTotalTime) {
            starCount = 5;
        } else if(realTime<0.4*maxTotalTime){
            starCount = 4;
        } else if(realTime<0.5*maxTotalTime){
            starCount = 3;
        } else if(realTime<0.7*maxTotalTime){
            starCount = 2;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(slideTimer!=null){
            slideTimer.cancel();
        }
    }

    @Override
    public void onHostAttached() {
        Bundle b = getArguments();
        try {
            // "counts" holds the player's answer and defaults to -1, which is handled as leaving
            // without answering. A correct answer stores "time" as the round score; round 2 ends
            // the level, and round 1 starts round 2.
            int clickedBoxes = b.getInt("counts", -1);
            if(clickedBoxes==correctCount){
                int timeUntilAnswer = b.getInt("time");
                roundScores.put(currentRound, timeUntilAnswer);
                if (currentRound == 2){
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    startRound();
                }
            }
            else if(clickedBoxes==-1){
                //Because of back button we didnt answer at all
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        String.format(getString(R.string.correct_answer_was), correctCount),
                        getRoundText());

            } else {
                // A wrong answer reports the correct and given counts together with the current
                // round number.
                callback.showFailedScreen(
                        getString(R.string.you_failed_upper),
                        String.format(getString(R.string.correct_answer_your_answer_format), correctCount, clickedBoxes),
                        "",
                        getRoundText() ,currentRound);
            }
        } catch (Throwable t){
            Logger.logException(t, "Exception in extraMethod in Level9Fragmet");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing fails this level at once, with the picture cleared first.
        if(pictureSwitcher!=null){
            pictureSwitcher.setImageDrawable(null);
        }

        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText());
    }

    @Override
    public String getExtraMessage() {
        // Five stars get memory praise alone, four get praise plus the be-faster message, and
        // fewer get only the be-faster message.
        if (starCount == 5) {
            return getString(R.string.you_have_a_great_memory);
        }else if (starCount == 4){
            return getString(R.string.you_have_a_good_memory) + ". " + getBeFasterMessage();
        }else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isStopped && progressBar!=null) {
            progressBar.setProgress(0);
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try{
            if(pictureSwitcher!=null){
                pictureSwitcher.setImageDrawable(null);
            }

            // prepareRound increments currentRound, so decrementing replays the same round with a
            // new sequence, while 0 restarts at round 1.
            if(tryAgain){
                currentRound--;
            } else {
                currentRound = 0;
            }

            roundEnded = false;
            startRound();

        } catch(Throwable t){
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // progressBar is assigned in initViews during onCreateView, which runs before this, so the
        // bar is reset every time the view is created.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

}
