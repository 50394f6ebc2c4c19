/*
 * Runs a timed three-round level in which each round shows three items, each as four image cards,
 * and the player must tap the card holding the item's answer image. nextRules sets the round's
 * item count and tick limit, startRound hands the rule text to the callback, and nextRound starts
 * the countdown and loads the first item. A correct tap on an earlier item slides the cards out
 * and back in with the next item. A correct tap on the last item stores the elapsed ticks as the
 * round score, then starts the next round or scores stars. A wrong tap or a timeout marks the
 * correct card and shows the wrong view, and after a short delay a tap opens the failed screen.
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
import net.selvovex.mind.skillz.utils.UiHandler;

/**
 * Registered as the click listener on the root view and on each card, so one onClick handles both
 * answers and tap-to-continue.
 */
public class Level160Fragment extends BaseLevelFragment implements View.OnClickListener {
    private TextView currentItemView;
    private TextView messageTextView;
    private View linearLayout;

    /**
     * The four answer cards in layout order; loadNextItem fills index i from the i-th shuffled
     * image, so this list must hold four entries to match the four images per item.
     */
    private List<Level43SymbolItem> cards;

    /**
     * Drawable id of the answer for the item on screen; cards are compared against it by their
     * background image id.
     */
    private int correctImageRes;
    private int totalItems;
    /**
     * 1-based index of the item on screen; nextRules resets it to 0 and loadNextItem increments it
     * before choosing images.
     */
    private int currentItem;

    private Timer countdownTimer;
    /**
     * Becomes true one second after a wrong answer; until then, taps after a failure are ignored.
     */
    private boolean canTapContinue;
    private TextView tapToContinueView;
    /**
     * Set when the countdown, not a wrong tap, ended the round; it selects the failure message and
     * is cleared once that message is shown.
     */
    private boolean timedOut;
    /**
     * Set by a card tap and cleared once the next item has slid in, so a second tap during the
     * animation cannot answer an item twice.
     */
    private boolean inputLocked;

    /**
     * Per-round limits in timer ticks, so they scale with tickInterval; e.g. with a 100 ms
     * interval the first round allows 29000 / 100 = 290 ticks, and later rounds get more.
     */
    private final int timeLimitFirst = 29000 / tickInterval;
    private final int timeLimitSecond = 35000 / tickInterval;
    private final int timeLimitThird = 40000 / tickInterval;

    private void showFailedScreen(){
        try{
            if(!isAdded()){ return; }
            if(timedOut){
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());
            }
            // Reset so that a later failure caused by a wrong tap is not reported as a timeout.
            timedOut = false;
        } catch (Throwable t){
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Swaps to the next item mid-animation: the cards slide left out of view, the next item is
     * loaded while hidden, then they slide in from the right, and input is unlocked only when that
     * slide-in finishes.
     */
    private void shakeLayout(){
        linearLayout.startAnimation(createSlideOutAnimation());

        Animation slideOutAnim = createSlideOutAnimation();
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Loaded only after the slide-out ends, so the new images are never seen moving
                // out.
                loadNextItem();

                linearLayout.startAnimation(createSlideInAnimation());
                Animation slideInAnim = createSlideInAnimation();
                slideInAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Releases the lock taken in onClick, letting the new item be answered.
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                linearLayout.startAnimation(slideInAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        linearLayout.startAnimation(slideOutAnim);
    }

    private void startCountdown(int startTick){
        // Resets round state; startTick lets the count resume from a value other than zero, and
        // nextRound passes 0.
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = startTick;
        progressBar.setMax(maxTime);
        // Cancels any earlier timer so only one countdown advances elapsedTicks.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ending the round or pausing stops this task on its next tick rather than at
                // once.
                if (roundEnded || isPaused) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // With maxTime 290, the 290th tick ends the round as a timeout.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Leaves the bar empty after the timeout.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            // The failure UI is driven on the main thread; roundEnded is checked
                            // again there because a correct last tap may end the round between the
                            // two checks.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!roundEnded){
                                        onWrongAnswer();

                                        // The flag is read only when a later tap calls
                                        // showFailedScreen, so setting it after onWrongAnswer
                                        // still selects the timeout message.
                                        timedOut = true;
                                    }
                                }
                            });
                        }
                    }

                }
            }
        }, 0, tickInterval);

    }

    private void onWrongAnswer() {
        try {
            if ((!isAdded())) {
                return;
            }

            // Animates the card holding the answer so the player sees what was right; the match
            // uses the background id set in loadNextItem.
            for(Level43SymbolItem card:cards){
                if(card.getBackgroundImageRes() == correctImageRes){
                    card.startAnimation(BaseLevelFragment.createRotateAnimation());
                }
            }

            // From here on, onClick treats taps as tap-to-continue instead of answers.
            roundEnded = true;

            // Taps within the first 1000 ms after failing are ignored.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canTapContinue = true;
                }
            }, 1000);

            // Raised above the cards so the wrong marker is drawn on top of them.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if ((!isAdded())) {
                            return;
                        }

                        // Tap-to-continue is posted only after the bounce ends and only if the
                        // fragment is still attached.
                        postTapToContinue(0);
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
     * Slides from one parent width to the right into place over 250 ms, slowing at the end;
     * fill-after keeps the cards in place once it finishes.
     */
    public Animation createSlideInAnimation() {
        Animation inAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inAnimation.setDuration(250);
        inAnimation.setInterpolator(new DecelerateInterpolator());
        inAnimation.setFillAfter(true);
        return inAnimation;

    }

    private void bindViews(){
        currentItemView = rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemView);
        linearLayout = rootView.findViewById(R.id.linearLayout);
        wrongView = rootView.findViewById(R.id.viewWrong);
        // The order card1 to card4 fixes which card receives each shuffled image.
        cards = new ArrayList<>();
        cards.add(((Level43SymbolItem) rootView.findViewById(R.id.card1)));
        cards.add(((Level43SymbolItem) rootView.findViewById(R.id.card2)));
        cards.add(((Level43SymbolItem) rootView.findViewById(R.id.card3)));
        cards.add(((Level43SymbolItem) rootView.findViewById(R.id.card4)));

        for(Level43SymbolItem card:cards){
            card.setOnClickListener(this);
        }
        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        messageTextView = rootView.findViewById(R.id.text_textView);
        if(messageTextView != null) {
            messageTextView.setTypeface(AppPreferences.font);
        }

        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if(tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Advances currentItem and shows its four images shuffled over the cards. The image set
     * depends on currentRound and currentItem: any item past 2 takes the third set, and any round
     * other than 1 or 2 takes the last group. Images are copied into an array so the answer can be
     * recorded at index 3 before the list is shuffled and copied back.
     */
    private void loadNextItem(){
        try {
            if (!isAdded()) {
                return;
            }
            currentItem++;
            int[] imageArray = null;
            List<Integer> imageList = new ArrayList<>();
            if(currentRound == 1){
                if(currentItem == 1){
                    imageList.add(R.drawable.ic_level160_r1_i1_1);
                    imageList.add(R.drawable.ic_level160_r1_i1_2);
                    imageList.add(R.drawable.ic_level160_r1_i1_3);
                    imageList.add(R.drawable.ic_level160_r1_i1_4);
                } else if(currentItem == 2){
                    imageList.add(R.drawable.ic_level160_r1_i2_1);
                    imageList.add(R.drawable.ic_level160_r1_i2_2);
                    imageList.add(R.drawable.ic_level160_r1_i2_3);
                    imageList.add(R.drawable.ic_level160_r1_i2_4);
                } else {
                    imageList.add(R.drawable.ic_level160_r1_i3_1);
                    imageList.add(R.drawable.ic_level160_r1_i3_2);
                    imageList.add(R.drawable.ic_level160_r1_i3_3);
                    imageList.add(R.drawable.ic_level160_r1_i3_4);
                }
            } else if(currentRound == 2){
                if(currentItem == 1) {
                    imageList.add(R.drawable.ic_level160_r3_i3_1);
                    imageList.add(R.drawable.ic_level160_r3_i3_2);
                    imageList.add(R.drawable.ic_level160_r3_i3_3);
                    imageList.add(R.drawable.ic_level160_r3_i3_4);
                } else if(currentItem == 2){
                    imageList.add(R.drawable.ic_level160_r3_i2_1);
                    imageList.add(R.drawable.ic_level160_r3_i2_2);
                    imageList.add(R.drawable.ic_level160_r3_i2_3);
                    imageList.add(R.drawable.ic_level160_r3_i2_4);
                } else {
                    imageList.add(R.drawable.ic_level160_r3_i1_1);
                    imageList.add(R.drawable.ic_level160_r3_i1_2);
                    imageList.add(R.drawable.ic_level160_r3_i1_3);
                    imageList.add(R.drawable.ic_level160_r3_i1_4);
                }
            } else {
                if(currentItem == 1){
                    imageList.add(R.drawable.ic_level160_r2_i1_1);
                    imageList.add(R.drawable.ic_level160_r2_i1_2);
                    imageList.add(R.drawable.ic_level160_r2_i1_3);
                    imageList.add(R.drawable.ic_level160_r2_i1_4);
                } else if(currentItem == 2){
                    imageList.add(R.drawable.ic_level160_r2_i3_1);
                    imageList.add(R.drawable.ic_level160_r2_i3_2);
                    imageList.add(R.drawable.ic_level160_r2_i3_3);
                    imageList.add(R.drawable.ic_level160_r2_i3_4);
                } else {
                    imageList.add(R.drawable.ic_level160_r2_i2_1);
                    imageList.add(R.drawable.ic_level160_r2_i2_1);
                    imageList.add(R.drawable.ic_level160_r2_i2_2);
                    imageList.add(R.drawable.ic_level160_r2_i2_4);
                }
            }

            imageArray = new int[imageList.size()];
            for(int i=0;i<imageArray.length;i++){
                imageArray[i] = imageList.get(i);
            }
            // the last image listed is the correct answer, picked before shuffling
            correctImageRes = imageArray[3];

            // Shuffles only the list; correctImageRes already holds the answer id, so the answer's
            // position on screen is random while its identity stays fixed.
            Collections.shuffle(imageList);
            for(int i=0;i<imageList.size();i++){
                imageArray[i] = imageList.get(i);
            }

            // Leaves the cards unchanged if the fragment lost its activity during loading.
            if(getActivity() == null){   return; }

            for(int i=0;i<imageArray.length;i++){
                Level43SymbolItem cardView = cards.get(i);
                // Clears the rotation left from a previous failure so the card is drawn still.
                cardView.clearAnimation();
                cardView.setImageResource(imageArray[i]);
                // Answers are compared by the background id, so it must match the image set on the
                // line above.
                cardView.setBackgroundImage(imageArray[i]);
            }

            // Shows e.g. "2 \ 3" for the second of three items.
            currentItemView.setText(currentItem+" \\ "+totalItems);
        } catch (Throwable t){
            Logger.logException(t, "Level44Fragment nextItem");
        }
    }

    /**
     * Prepares the next round's texts and limits without starting it. currentRound is incremented
     * here, so restartRound decrements it first to repeat the same round. Round 1 uses the level
     * title as header and later rounds a congratulation; each round has three items.
     */
    private void nextRules() {
        try {
            currentRound++;
            currentItem = 0;

            tapToContinueView.setVisibility(View.INVISIBLE);

            ruleText = getString(R.string.level55_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            if(currentRound == 1) {
                totalItems = 3;
                headerText = getLevelTitle();
                maxTime = timeLimitFirst;
            } else if(currentRound == 2) {
                totalItems = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitSecond;
            } else if(currentRound == 3) {
                totalItems = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitThird;
            }
            roundText = getRoundText();

            // Hides the failure marker and clears both flags so the new round accepts answers.
            wrongView.setVisibility(View.INVISIBLE);
            inputLocked = false;
            canTapContinue = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level55Framgent nextRules()");
        }
    }

    /**
     * Slides the cards one parent width to the left over 200 ms, speeding up; fill-after keeps
     * them off screen until the slide-in replaces the animation.
     */
    private Animation createSlideOutAnimation() {
        Animation outAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );

        outAnimation.setRepeatCount(0);
        outAnimation.setDuration(200);
        outAnimation.setFillAfter(true);
        outAnimation.setInterpolator(new AccelerateInterpolator());
        return outAnimation;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A pause during this level counts as a failure, with its own message.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars(){
        // Scores the whole level by total ticks used against the total allowed. With limits
        // summing to 1040 ticks (100 ms ticks), a total under 624 gives five stars, under 780
        // four, under 884 three, under 936 two, and otherwise one.
        int maxTime = timeLimitFirst + timeLimitSecond + timeLimitThird;
        // Reads the scores for rounds 1 to 3, so all three must be stored before this runs;
        // onClick stores each one on the round's last correct tap.
        int currentTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if(currentTime < maxTime * 0.6){
            starCount = 5;
        } else if(currentTime < maxTime * 0.75){
            starCount = 4;
        } else if(currentTime < maxTime * 0.85){
            starCount = 3;
        } else if(currentTime < maxTime * 0.9){
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // nextRules increments currentRound, so one step back replays the same round, while
            // zero restarts from round 1.
            if(tryAgain) {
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
        nextRules();
        // Only shows the rules; the countdown starts in nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            canTapContinue = false;
            // Starts timing from tick 0 before the first item is shown.
            startCountdown(0);
            loadNextItem();

            linearLayout.startAnimation(createSlideInAnimation());
            inputLocked = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try{
            if(roundScores != null) {
                if (currentRound == 1) {
                    // Stores 59% of the limit, below the 60% five-star mark; e.g. 290 ticks
                    // becomes (int) 171.1 = 171. Each value is floored, so the total stays under
                    // 60% of the summed limits.
                    roundScores.put(1, (int) (timeLimitFirst * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitSecond * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitThird * 0.59));
                }
            }
        } catch (Throwable t){
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t2){
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Makes any timer task that is still scheduled stop on its next tick, and the timer itself
        // is then cancelled.
        roundEnded = true;
        try{
            if(countdownTimer != null){
                countdownTimer.cancel();
            }
            countdownTimer = null;
        } catch (Throwable s){
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps a callback that is already set; otherwise it is set only when the host implements
        // GameCallback.
        if(callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public void onClick(View view) {
        try{
            if (!isAdded()) {
                return;
            }
            // After the round ends, taps count only as tap-to-continue, and only once
            // canTapContinue is set; a successful round end also sets roundEnded but never
            // canTapContinue, so those taps are ignored.
            if(roundEnded){
                if(canTapContinue){
                    showFailedScreen();
                }
                return;
            }
            // Taps on the root view reach this point too and are ignored while the round runs.
            if(!(view instanceof Level43SymbolItem)){   return; }

            if(inputLocked){    return; }
            inputLocked = true;

            boolean correct = ((Level43SymbolItem) view).getBackgroundImageRes() == correctImageRes;
            if(correct){
                // Only the last item of the round ends it; earlier items slide to the next one,
                // and inputLocked stays set until the slide-in ends.
                if(this.currentItem == totalItems){
                    roundEnded = true;
                    countdownTimer.cancel();

                    // The round's score is the number of ticks used so far; fewer ticks give more
                    // stars.
                    roundScores.put(currentRound, elapsedTicks);

                    if(currentRound == totalRounds){
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    shakeLayout();
                }
            } else {
                // Stops the clock so the timeout cannot fire on top of a wrong answer.
                countdownTimer.cancel();
                onWrongAnswer();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "Level5Fragment onClick", true);
            // Any error while handling a tap is shown to the player as a failure.
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view and its state are built once and reused if the view is created again; the
        // progress bar is still reset each time.
        if (rootView == null) {
            initScores();
            levelNumber = 160;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level160, container, false);

            rootView.setOnClickListener(this);
            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // Older overload doing the same setup; whichever overload runs first sets the callback.
        super.onAttach(activity);
        if(callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }


}
