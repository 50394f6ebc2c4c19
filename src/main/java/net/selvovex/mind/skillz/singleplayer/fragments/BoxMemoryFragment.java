/*
 * Runs a five-round shell game on three box images. One box is picked at random and briefly shows
 * a donut image, then all three boxes move in repeated random translate animations, and the player
 * must tap the box that held the donut. startRound sets the round's text through advanceRules and
 * shows it via the callback. nextRound resets the images and starts a timed chain: startShuffle,
 * revealSelectedBox, hideSelectedBox, then animateBoxes, whose last leg triggers scheduleNextFlash
 * for another pass until shuffleLimit is exceeded. These delayed steps share the roundEnded,
 * isStopped, isShowingPattern and isAcceptingTaps flags, which decide whether a step still runs
 * and whether a tap counts.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

import java.util.Random;

public class BoxMemoryFragment extends BaseLevelFragment implements View.OnClickListener{

    /**
     * Supplies each pass's horizontal factors (left, top, bottom) and vertical scale, used as
     * fractions of each box's own size, and reports through getBoxId the id a tap is checked
     * against; resetPositions re-randomizes it.
     */
    private final BoxMotion motion = new BoxMotion();
    /**
     * Length in ms of each of the two legs of a pass; startShuffle always overwrites it before any
     * animation runs, so 500 is never used for motion.
     */
    private int animationDuration = 500;

    /**
     * Counts the chained passes since the reveal; it goes back to 0 when the shuffle ends or the
     * round is restarted.
     */
    int shuffleCount = 0;
    /**
     * Passes stop once shuffleCount exceeds this, so a round plays shuffleLimit + 2 passes: with
     * 11 in round 1 that is the first pass plus 12 chained ones, 13 in all.
     */
    private int shuffleLimit = 10;

    private ImageView firstBox = null;
    private ImageView secondBox = null;
    private ImageView thirdBox = null;
    private ImageView selectedBox = null;
    private Random random = null;
    private RelativeLayout backgroundLayout = null;

    private TextView roundTextView;
    private int tapCount;

    /**
     * True from the start of the shuffle until the last pass ends; onClick ignores taps while it
     * is set.
     */
    private boolean isShowingPattern = false;
    /**
     * Set true together with isShowingPattern, so it only matters once that flag clears; the first
     * counted tap clears it, allowing one tap per round.
     */
    private boolean isAcceptingTaps = false;

    /**
     * Looks up the views once per inflated root and registers this fragment as the click listener
     * of all three boxes. It also builds the listener that animateBoxes attaches to the third
     * box's second leg, so that box alone drives the chain of passes.
     */
    private void initViews(){

        roundTextView = (TextView) rootView.findViewById(R.id.text_view_round);
        roundTextView.setTypeface(AppPreferences.font);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.background_layout);
        firstBox = (ImageView) rootView.findViewById(R.id.box1);
        firstBox.setOnClickListener(this);
        secondBox = (ImageView) rootView.findViewById(R.id.box2);
        secondBox.setOnClickListener(this);
        thirdBox = (ImageView) rootView.findViewById(R.id.box3);
        thirdBox.setOnClickListener(this);
        random = new Random();

        animationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If the level was stopped while the pass ran, the chain ends here instead of
                // posting another flash.
                if(!isStopped) {
                    scheduleNextFlash();
                }
            }
        };
    }

    /**
     * Increments currentRound before choosing text, so callers leave currentRound one below the
     * round they want. Round 1 gets the intro rules, rounds 2 to 4 the "faster" text, and round 5
     * or above the "fastest" text.
     */
    private void advanceRules(){
        try{

            if(!isAdded()) return;

            currentRound++;
            if(currentRound == 1) {
                headerText = getLevelTitle();
                ruleText = getString(R.string.level12_rules);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
            }else if(currentRound == 2){
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level12_do_it_again_it_gets_faster);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
            }else if(currentRound == 3){
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level12_do_it_again_it_gets_faster);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
            }else if(currentRound == 4){
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level12_do_it_again_it_gets_faster);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
            }else{
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level12_you_are_good_this_is_fastest);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
            }
            // Computed after the increment, so the label shows the new round.
            roundText = getRoundText();
            roundTextView.setText(roundText);
        }catch (Throwable tr) {
            Logger.reportException(tr,"nextRules Level12Fragment", true);
        }
    }

    /**
     * Waits 2000 ms so the player can see the revealed correct box before the failure screen,
     * which receives the current round and its round-of text.
     */
    private void showFailure() {

        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level12_your_eyes_have_betrayed_you), getString(R.string.level12_pay_more_attention_try_again), String.format(getString(R.string.round_of_format), currentRound, totalRounds), currentRound);
            }
        }, 2000);
    }

    /**
     * After 2 s the round number advances inside startRound through advanceRules; tapCount is
     * reset first.
     */
    private void proceedToNextRound() {

        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tapCount = 0;
                startRound();
            }
        }, 2000);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing counts as a failure of the current round.
        callback.showFailedScreen(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), "", getRoundText(), currentRound);
    }

    /**
     * Only re-randomizes motion; the new offsets take effect when the next animateBoxes builds its
     * animations.
     */
    public void resetPositions(){
        motion.randomize();
    }

    /**
     * Guard for the delayed start in hideSelectedBox, which may fire after the round ended or the
     * level stopped.
     */
    private void animateBoxesIfActive(){
        if(!roundEnded && !isStopped){
            animateBoxes();
        }
    }

    /**
     * Shown 2 s after the final correct tap, with a fixed value of 5.
     */
    private void showLevelComplete() {

        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.showSuccessScreen(getExtraMessage(), 5);
                tapCount = 0;
            }
        }, 2000);
    }

    @Override
    public void calculateStars() {
        // Stars do not depend on performance; every completion scores 5.
        starCount = 5;
    }

    @Override
    public String getExtraMessage() {
        return getString(R.string.you_have_good_eye);
    }

    /**
     * Because advanceRules increments, a retry first decrements so the same round replays: failing
     * round 3 gives 3 → 2 → 3. Otherwise the round resets to 0, and startRound makes it 1.
     * Clearing roundEnded lets the guarded callbacks run again.
     */
    @Override
    public void restartRound(boolean tryAgain) {

        try {

            if(tryAgain){
                currentRound--;
            }else {
                currentRound = 0;
            }
            roundEnded = false;
            shuffleCount = 0;
            startRound();
        }catch (Throwable tr) {
            Logger.logException(tr, "Exception in button_retry_clicked");
        }

    }


    @Override
    public void startRound() {
        // advanceRules must run first so that headerText, ruleText and roundText hold the new
        // round's text before showMessage uses them.
        advanceRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Closes all boxes, replacing the donut or blank image left by the previous tap.
        firstBox.setImageResource(R.drawable.ic_level170_box);
        secondBox.setImageResource(R.drawable.ic_level170_box);
        thirdBox.setImageResource(R.drawable.ic_level170_box);
        // The shuffle is queued on the layout's message queue instead of running inline; the
        // roundEnded check drops it if the round ended in between.
        backgroundLayout.post(new Runnable() {
            @Override
            public void run() {
                if(roundEnded) return;
                startShuffle();
            }
        });
    }

    private void startShuffle() {
        // Taps stay blocked because onClick needs isShowingPattern false, which only
        // scheduleNextFlash sets.
        isShowingPattern = true;
        isAcceptingTaps = true;
        resetPositions();
        // Later rounds get shorter legs and generally more passes (11, 13, 22, 20, 23); round 5
        // and above share the last setting.
        if(currentRound == 1){
            animationDuration = 240;
            shuffleLimit = 11;
        }else if(currentRound == 2){
            animationDuration = 230;
            shuffleLimit = 13;
        }else if(currentRound == 3){
            animationDuration = 210;
            shuffleLimit = 22;
        }else if(currentRound == 4){
            animationDuration = 200;
            shuffleLimit = 20;
        }else {
            animationDuration = 190;
            shuffleLimit = 23;
        }

        if(roundEnded) return;
        // Values 0, 1 and 2 pick the first, second and third box.
        int next = random.nextInt(3);

        if (next == 0) {
            motion.moveToNextBox(firstBox.getId());
            selectedBox = firstBox;
        } else if (next == 1) {
            motion.moveToNextBox(secondBox.getId());
            selectedBox = secondBox;
        } else {
            motion.moveToNextBox(thirdBox.getId());
            selectedBox = thirdBox;
        }
        //first reveal box for a while
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                revealSelectedBox();
            }
        }, 600);
    }

    /**
     * Runs 50 ms after the third box's return leg ends. Each run either starts another pass with
     * fresh random offsets or ends the shuffle. With limit 11, runs 1 to 12 raise the count and
     * animate, and run 13 sees 12 > 11 and stops.
     */
    private void scheduleNextFlash(){
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(roundEnded || isStopped) return;

                // clearAnimation drops the fill-after offsets so the boxes are drawn at their
                // layout positions again, which is where a view animation leaves their touch
                // areas.
                if(shuffleCount > shuffleLimit) {
                    shuffleCount = 0;
                    isAcceptingTaps = true;
                    isShowingPattern = false;
                    firstBox.clearAnimation();
                    secondBox.clearAnimation();
                    thirdBox.clearAnimation();
                } else {
                    shuffleCount++;
                    resetPositions();
                    animateBoxes();
                }

            }
        }, 50);
    }


    /**
     * Closes the selected box, then starts the first pass 500 ms later. The full timeline is 600
     * ms wait, 700 ms donut, 500 ms closed, then motion.
     */
    private void hideSelectedBox(){

        if(roundEnded || isStopped) return;

        selectedBox.setImageResource(R.drawable.ic_level170_box);

        if(roundEnded || isStopped) return;

        selectedBox.setImageResource(R.drawable.ic_level170_box);
        //animate boxes after a while
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateBoxesIfActive();
            }
        }, 500);
    }

    /**
     * Shows the donut in the box picked by startShuffle and closes it 700 ms later through
     * hideSelectedBox; it does nothing once the round has ended or the level has stopped.
     */
    private void revealSelectedBox(){
        if(roundEnded || isStopped) return;

        selectedBox.setImageResource(R.drawable.ic_level170_donut);

        if(roundEnded || isStopped) return;

        selectedBox.setImageResource(R.drawable.ic_level170_donut);
        //hide after a while
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSelectedBox();
            }
        }, 700);
    }


    /**
     * Attached only to the third box's return leg, where its end callback continues the chain
     * through scheduleNextFlash.
     */
    private Animation.AnimationListener animationListener;
    /**
     * Each box makes one pass in two linear legs of animationDuration. The first leg goes from the
     * layout position to half its horizontal factor and to the vertical scale. The second
     * continues to the full factor while returning vertically to 0. Example: factor 1.0 and scale
     * 0.5 give 0→0.5 across and 0→0.5 down, then 0.5→1.0 across and 0.5→0 back.
     */
    private void animateBoxes() {

        if(roundEnded || isStopped) return;
        String axisValues = "x1: " + motion.getLeftFactor() + ", x2: " + motion.getTopFactor() + ", x3: " + motion.getBottomFactor() + ", y: " + motion.getScale();

        // Holds the three first legs so all boxes can start together once every leg is built.
        Animation[] animators = new Animation[3];

        try {
            Animation firstLeg = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    motion.getLeftFactor()/2.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, motion.getScale());
            firstLeg.setDuration(animationDuration);
            firstLeg.setFillEnabled(true);
            firstLeg.setInterpolator(new LinearInterpolator());
            firstLeg.setFillAfter(true);
            firstLeg.setFillBefore(true);
            firstLeg.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Created in the first leg's end callback, so it reads motion's factors at
                    // that moment and starts where the first leg stopped.
                    Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, motion.getLeftFactor()/2.0f, Animation.RELATIVE_TO_SELF,
                            motion.getLeftFactor(), Animation.RELATIVE_TO_SELF, motion.getScale(), Animation.RELATIVE_TO_SELF, 0f);

                    anim.setDuration(animationDuration);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setFillEnabled(true);
                    anim.setFillAfter(true);
                    anim.setFillBefore(true);
                    firstBox.startAnimation(anim);
                }
            });
            animators[0] = firstLeg;
        }catch (Throwable t){
            Logger.logException(t, "Exception starting animator1");
        }
        try {
            Animation firstLeg = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    motion.getTopFactor()/2.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, motion.getScale());
            firstLeg.setDuration(animationDuration);
            firstLeg.setInterpolator(new LinearInterpolator());
            firstLeg.setFillEnabled(true);
            firstLeg.setFillAfter(true);
            firstLeg.setFillBefore(true);
            firstLeg.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, motion.getTopFactor()/2.0f, Animation.RELATIVE_TO_SELF,
                            motion.getTopFactor(), Animation.RELATIVE_TO_SELF, motion.getScale(), Animation.RELATIVE_TO_SELF, 0f);

                    anim.setInterpolator(new LinearInterpolator());
                    anim.setDuration(animationDuration);
                    anim.setFillEnabled(true);
                    anim.setFillAfter(true);
                    anim.setFillBefore(true);
                    secondBox.startAnimation(anim);

                }
            });
            animators[1] = firstLeg;
        }catch (Throwable t){
            Logger.logException(t, "Exception starting animator1");
        }
        try {
            Animation firstLeg = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    motion.getBottomFactor() /2.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, motion.getScale());
            firstLeg.setDuration(animationDuration);
            firstLeg.setFillEnabled(true);
            firstLeg.setInterpolator(new LinearInterpolator());
            firstLeg.setFillAfter(true);
            firstLeg.setFillBefore(true);
            firstLeg.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, motion.getBottomFactor() /2.0f, Animation.RELATIVE_TO_SELF,
                            motion.getBottomFactor(), Animation.RELATIVE_TO_SELF, motion.getScale(), Animation.RELATIVE_TO_SELF, 0f);

                    anim.setInterpolator(new LinearInterpolator());
                    anim.setDuration(animationDuration);
                    anim.setFillEnabled(true);
                    anim.setFillAfter(true);
                    anim.setFillBefore(true);
                    // Only this leg carries the chain listener; since all legs share one duration,
                    // its end stands for the end of the pass for all boxes.
                    anim.setAnimationListener(animationListener);
                    thirdBox.startAnimation(anim);
                }
            });
            animators[2] = firstLeg;
        }catch (Throwable t){
            Logger.logException(t, "Exception starting animator1");
        }
        try {
            // Starting the boxes one after another in a single block keeps the three passes in
            // step.
            firstBox.startAnimation(animators[0]);
            secondBox.startAnimation(animators[1]);
            thirdBox.startAnimation(animators[2]);
        }catch (Throwable t){
            Logger.logException(t, "Exception starting animator1");
        }


    }

    @Override
    public void onRelease() {
        // Setting roundEnded makes pending guarded callbacks return early once the views are
        // dropped.
        releaseViews();
        callback = null;
        roundEnded = true;
        firstBox = null;
        secondBox = null;
        thirdBox = null;
        selectedBox = null;
        backgroundLayout = null;
        animationListener = null;
        roundTextView = null;
    }

    @Override
    public void passRoundWithMaximum() {

    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        try {
            // Cancels every pending UiHandler post, so queued reveals, flashes and result screens
            // do not run after the stop; any exception is ignored.
            UiHandler.cancelAll();
        }catch (Throwable ignored) {
            //nothing to do
        }
    }

    @Override
    public void onClick(View v) {

        // After a wrong tap, roundEnded blocks further taps until a restart.
        if(roundEnded) return;

        if(isAcceptingTaps && !isShowingPattern){
            isAcceptingTaps = false;
            if (v.getId() == R.id.box1) {
                Logger.logTrace("Box1 clicked");
            }else if(v.getId() == R.id.box2){
                Logger.logTrace("Box2 clicked");
            }
            else if(v.getId() == R.id.box3){
                Logger.logTrace("Box3 clicked");
            }
            // A tap is correct only when its view id equals the id motion reports.
            if (v.getId() == motion.getBoxId()) {
                ((ImageView) v).setImageResource(R.drawable.ic_level170_donut);

                // Round 5 of 5 ends the level; earlier rounds continue after 2 s.
                if(currentRound == totalRounds){
                    showLevelComplete();
                }else {
                    proceedToNextRound();
                }
            } else {
                // A wrong tap ends the round: the tapped box's image is cleared (resource 0) and
                // the donut appears on the box matching motion's id.
                roundEnded = true;
                isAcceptingTaps = false;
                ((ImageView) v).setImageResource(0);
                if (motion.getBoxId() == firstBox.getId()) {
                    firstBox.setImageResource(R.drawable.ic_level170_donut);
                } else if (motion.getBoxId() == secondBox.getId()) {
                    secondBox.setImageResource(R.drawable.ic_level170_donut);
                } else {
                    thirdBox.setImageResource(R.drawable.ic_level170_donut);
                }
                showFailure();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is kept between calls, so scores, the level number, the round count and
        // the views are set up only on first creation; the progress bar and arguments are handled
        // every time.
        if (rootView == null) {

            initScores();
            levelNumber = 170;
            totalRounds = 5;

            rootView = inflater.inflate(
                    R.layout.fragment_level170, container, false);
            initViews();

        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }
}
