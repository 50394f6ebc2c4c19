/*
 * Runs a four-round timed picture test in which each round shows five cards one at a time, each
 * card holding two images. The player taps the true view when both images are the same drawable
 * and the false view otherwise. prepareRound fills cardSets with five cards drawn from the
 * difficulty groups built in initViews, startRound hands the round's texts to the callback, and
 * nextRound starts the tick timer and shows the first card. onClick checks each answer: a correct
 * one slides to the next card or, after the fifth, stores the elapsed ticks as the round score,
 * while a wrong answer or a timeout from the timer thread plays the wrong animation and waits for
 * a tap before showing the failure screen. After the last round, calculateStars turns the summed
 * ticks into one to five stars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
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
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level102Fragment5 extends BaseLevelFragment implements View.OnClickListener {

    private View cardLayout;

    private ImageView firstImageView;
    private ImageView secondImageView;

    private TextView progressTextView;
    /**
     * Key in cardSets of the card on screen. It is 0 after prepareRound, and showNextCards raises
     * it before reading, so cards are numbered 1 to roundCount.
     */
    private int currentIndex;
    /**
     * Cards per round; prepareRound sets it to 5 every time, and a correct answer on that card
     * ends the round.
     */
    private int roundCount;
    /**
     * The round's cards keyed 1..roundCount, holding references to Card objects from the group
     * lists and refilled each round.
     */
    private SparseArray<Card> cardSets;

    /**
     * Every group built in initViews holds cards that share one matched value. Shuffling and then
     * taking the first card picks one of them at random, so the images vary but whether they match
     * is fixed by the group.
     */
    private class CardPair{
        private final List<Card> cards = new ArrayList<>();

        public void addCard(Card card){
            cards.add(card);
        }

        public Card getFirstCard(){
            return cards.get(0);
        }

        public void shuffleCards(){
            Collections.shuffle(cards);
        }
    }

    private class Card{
        private int firstImageRes;
        private int secondImageRes;
        private boolean matched;

        public Card(int firstImageRes, int secondImageRes) {
            this.firstImageRes = firstImageRes;
            this.secondImageRes = secondImageRes;
            // A card counts as a match exactly when both image resources are equal, and answers
            // are checked against this flag.
            this.matched = firstImageRes==secondImageRes;
        }
    }

    private TextView numberTitleView;

    /**
     * Becomes true only after the wrong animation has finished and the hint has dropped in;
     * onClick shows the failure screen only while it is true.
     */
    private boolean tapToContinueReady;

    /**
     * Set on each answer tap so that a second tap during the slide animation is ignored. It is
     * cleared when the next card's slide-in ends or when a new timer starts.
     */
    private boolean inputLocked;

    private final int stageOneTime;

    private final int stageTwoTime;

    private final int stageThreeTime;

    private final int stageFourTime;

    private List<CardPair> easyCardSets;

    private List<CardPair> mediumCardSets;

    private List<CardPair> hardCardSets;

    public Level102Fragment5() {
        // Round limits are counted in timer ticks: the millisecond budget divided by tickInterval,
        // which is the timer period. For example, with a 100 ms tick stageOneTime is 21000/100 =
        // 210.
        this.stageOneTime = 21000/tickInterval;
        this.stageTwoTime = 18000/tickInterval;
        this.stageThreeTime = 23000/tickInterval;
        this.stageFourTime = 25000/tickInterval;
    }

    /**
     * Shuffles the group at index in the already shuffled easy list and returns its first card.
     * The index must be below the list size, which is six for easy and medium and eight for hard.
     */
    private Card drawEasyCard(int index){

        CardPair cardPair = easyCardSets.get(index);
        cardPair.shuffleCards();
        return  cardPair.getFirstCard();

    }
    private Card drawMediumCard(int index){

        CardPair cardPair = mediumCardSets.get(index);
        cardPair.shuffleCards();
        return  cardPair.getFirstCard();

    }

    private Card drawHardCard(int index){

        CardPair cardPair = hardCardSets.get(index);
        cardPair.shuffleCards();
        return  cardPair.getFirstCard();

    }

    private TextView tapToContinueView;

    /**
     * Moves a view from one parent width to the right back to its place in 250 ms, slowing at the
     * end. fillAfter keeps the end position, replacing any offset left by a slide-out.
     */
    public Animation createSlideInAnimation(){
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Runs once from onCreateView while rootView is null: binds the views, routes the two answer
     * views to onClick and builds the easy, medium and hard group lists.
     */
    private void initViews(){

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        progressTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(progressTextView);
        cardLayout = rootView.findViewById(R.id.linearLayout1);
        cardSets = new SparseArray<>();

        random = new Random();

        progressBar = (ProgressBar)rootView.findViewById(R.id.timeProgressBar);

        numberTitleView = (TextView) rootView.findViewById(R.id.text_textView);
        if(numberTitleView!=null)
            numberTitleView.setTypeface(AppPreferences.font);

        firstImageView = (ImageView) rootView.findViewById(R.id.imageView1);
        secondImageView = (ImageView) rootView.findViewById(R.id.imageView2);

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if(tapToContinueView!=null)
            tapToContinueView.setTypeface(AppPreferences.font);

        rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
        rootView.findViewById(R.id.true_card_view).setOnClickListener(this);

        // In the easy list the first three groups hold only matching cards and the last three only
        // mismatched ones. Since a round uses five of the six groups, it has two or three matching
        // cards.
        easyCardSets = new ArrayList<>();

        CardPair cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card1, R.drawable.ic_level280_card1));
        cardPair.addCard(new Card(R.drawable.ic_level280_card2, R.drawable.ic_level280_card2));
        easyCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card3, R.drawable.ic_level280_card3));
        cardPair.addCard(new Card(R.drawable.ic_level280_card4, R.drawable.ic_level280_card4));
        easyCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card5, R.drawable.ic_level280_card5));
        cardPair.addCard(new Card(R.drawable.ic_level280_card6, R.drawable.ic_level280_card6));
        easyCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card7, R.drawable.ic_level280_card8));
        cardPair.addCard(new Card(R.drawable.ic_level280_card1, R.drawable.ic_level280_card2));
        easyCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card3, R.drawable.ic_level280_card2));
        cardPair.addCard(new Card(R.drawable.ic_level280_card4, R.drawable.ic_level280_card5));
        easyCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card1, R.drawable.ic_level280_card3));
        cardPair.addCard(new Card(R.drawable.ic_level280_card5, R.drawable.ic_level280_card6));
        easyCardSets.add(cardPair);


        // Medium groups use the same split: three groups of matching cards followed by three of
        // mismatched ones.
        mediumCardSets = new ArrayList<>();
        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card9, R.drawable.ic_level280_card9));
        cardPair.addCard(new Card(R.drawable.ic_level280_card12, R.drawable.ic_level280_card12));
        mediumCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card10, R.drawable.ic_level280_card10));
        cardPair.addCard(new Card(R.drawable.ic_level280_card8, R.drawable.ic_level280_card8));
        mediumCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card11, R.drawable.ic_level280_card11));
        cardPair.addCard(new Card(R.drawable.ic_level280_card13, R.drawable.ic_level280_card13));
        mediumCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card11, R.drawable.ic_level280_card12));
        cardPair.addCard(new Card(R.drawable.ic_level280_card10, R.drawable.ic_level280_card11));
        mediumCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card13, R.drawable.ic_level280_card12));
        cardPair.addCard(new Card(R.drawable.ic_level280_card13, R.drawable.ic_level280_card11));
        mediumCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card13, R.drawable.ic_level280_card10));
        cardPair.addCard(new Card(R.drawable.ic_level280_card19, R.drawable.ic_level280_card10));
        mediumCardSets.add(cardPair);

        // In the hard list the first four groups hold only matching cards (the fourth has two
        // cards) and the last four only mismatched ones. Using five of eight groups gives a round
        // one to four matches.
        hardCardSets = new ArrayList<>();
        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card14, R.drawable.ic_level280_card14));
        cardPair.addCard(new Card(R.drawable.ic_level280_card15, R.drawable.ic_level280_card15));
        cardPair.addCard(new Card(R.drawable.ic_level280_card16, R.drawable.ic_level280_card16));
        hardCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card17, R.drawable.ic_level280_card17));
        cardPair.addCard(new Card(R.drawable.ic_level280_card18, R.drawable.ic_level280_card18));
        cardPair.addCard(new Card(R.drawable.ic_level280_card19, R.drawable.ic_level280_card19));
        hardCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card20, R.drawable.ic_level280_card20));
        cardPair.addCard(new Card(R.drawable.ic_level280_card21, R.drawable.ic_level280_card21));
        cardPair.addCard(new Card(R.drawable.ic_level280_card22, R.drawable.ic_level280_card22));
        hardCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card23, R.drawable.ic_level280_card23));
        cardPair.addCard(new Card(R.drawable.ic_level280_card24, R.drawable.ic_level280_card24));
        hardCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card14, R.drawable.ic_level280_card15));
        cardPair.addCard(new Card(R.drawable.ic_level280_card16, R.drawable.ic_level280_card17));
        cardPair.addCard(new Card(R.drawable.ic_level280_card18, R.drawable.ic_level280_card19));
        hardCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card20, R.drawable.ic_level280_card21));
        cardPair.addCard(new Card(R.drawable.ic_level280_card22, R.drawable.ic_level280_card23));
        hardCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card24, R.drawable.ic_level280_card23));
        cardPair.addCard(new Card(R.drawable.ic_level280_card20, R.drawable.ic_level280_card19));
        hardCardSets.add(cardPair);

        cardPair = new CardPair();
        cardPair.addCard(new Card(R.drawable.ic_level280_card21, R.drawable.ic_level280_card24));
        cardPair.addCard(new Card(R.drawable.ic_level280_card22, R.drawable.ic_level280_card24));
        cardPair.addCard(new Card(R.drawable.ic_level280_card23, R.drawable.ic_level280_card20));
        hardCardSets.add(cardPair);

        finishSetup();

    }

    private void finishSetup(){

    }

    /**
     * Advances before reading, so the first call after prepareRound shows key 1. The label reads,
     * for example, 3 \ 5 for the third of five cards.
     */
    private void showNextCards(){
        ++currentIndex;
        Card card = cardSets.get(currentIndex);
        firstImageView.setImageResource(card.firstImageRes);
        secondImageView.setImageResource(card.secondImageRes);
        progressTextView.setText(currentIndex+" \\ "+roundCount);
    }

    @Override
    public void startRound(){

        // Builds the round's cards and texts before they are passed to the callback with delay;
        // the timer is not started here but in nextRound.
        prepareRound();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);

    }

    private void prepareRound(){

        // currentRound starts at 0, so the first call makes it 1; restartRound steps it back
        // before calling startRound.
        this.currentRound++;
        currentIndex = 0;
        cardSets.clear();
        tapToContinueView.setText("");

        // Every difficulty list has at least six groups, so indices 0..4 stay in range.
        roundCount = 5;

        if (currentRound == 1) {

            // Shuffling the group order first makes the five groups at indices 0..4 differ between
            // attempts.
            Collections.shuffle(easyCardSets);

            headerText = getLevelTitle();


            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = stageOneTime;

            // Keys run from 1 to roundCount to match the pre-increment in showNextCards.
            for(int i = 1; i < roundCount+1; ++i){
                cardSets.put(i, drawEasyCard(i-1));
            }

        }else if (currentRound == 2) {

            Collections.shuffle(mediumCardSets);

            headerText = getString(R.string.success_congrats);


            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = stageTwoTime;

            for(int i = 1; i < roundCount+1; ++i){
                cardSets.put(i, drawMediumCard(i-1));
            }

        }else if (currentRound == 3) {

            Collections.shuffle(hardCardSets);

            headerText = getString(R.string.success_congrats);


            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = stageThreeTime;

            for(int i = 1; i < roundCount+1; ++i){
                cardSets.put(i, drawHardCard(i-1));
            }


        } else {

            // join sets
            Collections.shuffle(easyCardSets);
            // Any round after the third mixes all three shuffled lists and uses stageFourTime as
            // the limit.
            Collections.shuffle(mediumCardSets);
            Collections.shuffle(hardCardSets);

            headerText = getString(R.string.success_congrats);


            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = stageFourTime;

            for(int i = 1; i < roundCount+1; ++i){

                // nextInt(3) yields 0, 1 or 2, choosing hard, easy or medium. Slot i still takes
                // group i-1 of whichever list is chosen.
                int set = random.nextInt(3);
                if(set == 0){
                    cardSets.put(i, drawHardCard(i-1));
                }else if(set == 1){
                    cardSets.put(i, drawEasyCard(i-1));
                }else if(set == 2){
                    cardSets.put(i, drawMediumCard(i-1));
                }else{
                    cardSets.put(i, drawHardCard(i-1));
                }

            }
        }

        ruleText = getString(R.string.level102_rule);
        roundText = getRoundText();
        // Re-enables input and hides the wrong marker left by any earlier failed attempt.
        inputLocked = false;
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueReady = false;

    }

    @Override
    public void nextRound(){

        try {
            // Starts the round's clock from zero and slides the first card in. inputLocked is
            // cleared directly because no slide-in listener is attached here.
            startTimer(0);

            showNextCards();

            tapToContinueReady = false;
            cardLayout.startAnimation(createSlideInAnimation());
            numberTitleView.startAnimation(createSlideInAnimation());
            firstImageView.startAnimation(createSlideInAnimation());
            secondImageView.startAnimation(createSlideInAnimation());
            inputLocked = false;
        }catch (Throwable t){
            Logger.reportException(t, "Exception in nextRound in Level40Fragment", true);
        }
    }

    @Override
    public String getExtraMessage() {
        // Only a five-star result leaves out the hint to be faster.
        return starCount < 5 ? getBeFasterMessage() : null;
    }

    /**
     * Moves a view one parent width to the left in 200 ms, speeding up. fillAfter keeps it
     * off-screen until the slide-in replaces it.
     */
    private Animation createSlideOutAnimation() {

        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());

        return animation;
    }

    /**
     * Set only on the timer path. It selects the time-is-up message in showFailedScreen, which
     * clears it again.
     */
    private boolean timedOut;

    private void showFailedScreen(){

        try {

            if(!isAdded())
                return;

            if(timedOut)
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            else callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            // Cleared so that a later failure from a wrong answer does not show the time-up text.
            timedOut = false;
        }catch (Throwable t){
            Logger.logException(t, "Level4Fragment setFailedScreen");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // Pausing ends the level as failed, with its own message.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());

    }

    /**
     * Slides the current card out, swaps in the next one and slides it back in. Only
     * numberTitleView's animations carry listeners; the other views run the same durations at the
     * same time, so one listener marks the end for all of them.
     */
    private void animateToNextCards(){


        cardLayout.startAnimation(createSlideOutAnimation());
        firstImageView.startAnimation(createSlideOutAnimation());
        secondImageView.startAnimation(createSlideOutAnimation());

        Animation slideOutAnim = createSlideOutAnimation();
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The images are swapped while the views are off-screen, so the change is not
                // seen.
                showNextCards();

                cardLayout.startAnimation(createSlideInAnimation());
                firstImageView.startAnimation(createSlideInAnimation());
                secondImageView.startAnimation(createSlideInAnimation());

                Animation slideInAnim = createSlideInAnimation();
                slideInAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Answers are accepted again only once the new card is fully in place.
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                numberTitleView.startAnimation(slideInAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        numberTitleView.startAnimation(slideOutAnim);
    }

    private Timer timer;

    /**
     * Counts ticks from the given value on a Timer thread every tickInterval ms up to maxTime,
     * updating progressBar. Any running timer is cancelled first, so only one task counts.
     */
    private void startTimer(final int from){

        inputLocked = false;

        roundEnded = false;
        elapsedTicks = from;
        progressBar.setMax(maxTime);
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                try {

                    // roundEnded is set by a final correct answer, by animateWrong or by
                    // onRelease, and the task stops itself on its next tick.
                    if(roundEnded || isStopped) {
                        this.cancel();
                        return;
                    }

                    ++elapsedTicks;
                    progressBar.setProgress(elapsedTicks);

                    // For example, with maxTime 210 the 210th tick ends the round as timed out.
                    if(elapsedTicks >= maxTime) {

                        this.cancel();

                        if(!roundEnded) {

                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);

                            Activity activity = getActivity();
                            if(activity==null){
                                this.cancel();
                            } else {
                                // The UI work is posted to the main thread. roundEnded is checked
                                // again there because a last correct tap may end the round after
                                // this tick posts the runnable.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!roundEnded) {
                                            animateWrong();
                                            // Set right after animateWrong, which only starts the
                                            // animation, so it is in place before the tap that
                                            // reads it becomes possible.
                                            timedOut = true;
                                        }
                                    }
                                });
                            }

                        }

                    }
                }catch (Throwable t){
                    Logger.logException(t,"Exception in startTimer");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round as lost. roundEnded stops the timer task and sends later taps down the
     * tap-to-continue path; when the bounce ends, the hint drops in and tapToContinueReady is set.
     */
    private void animateWrong(){

        try {

            if(!isAdded())
                return;

            roundEnded = true;

            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    try {

                        if(!isAdded())
                            return;

                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));

                        final AnimationHelper.AnimationBuilder tapToContinueViewBuilder = AnimationHelper.with(AnimationType.DropOut);
                        tapToContinueViewBuilder.duration(1500);
                        tapToContinueViewBuilder.playOn(tapToContinueView);

                        Activity activity = getActivity();
                        // Without an activity, taps stay disabled.
                        if(activity == null){
                            tapToContinueReady = false;
                            return;
                        }

                        tapToContinueReady = true;

                    }catch (Throwable t){
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }

                }
            });

        }catch (Throwable t){
            Logger.logException(t, "Exception in animatingWrong in Level4Fragment");
        }

    }

    @Override
    public void passRoundWithMaximum() {
        // Stores 65% of the current round's limit as its score; for example, a 210-tick limit
        // gives (int) 136.5 = 136. 0.65 is below the 0.70 five-star threshold in calculateStars,
        // and every round past the third writes key 4.
        try {

            if (roundScores != null) {
                if (currentRound == 1)
                    roundScores.put(1, (int) (stageOneTime * 0.65));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (stageTwoTime * 0.65));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (stageThreeTime * 0.65));
                else roundScores.put(4, (int) (stageFourTime * 0.65));
            }

        }catch (Throwable t){
            Logger.logException(t, "Exception in passRoundWithMaximum in Level4Fragment");
        }
    }

    @Override
    public void onClick(View v) {

        try {

            if(!isAdded())
                return;

            // After a loss, a tap anywhere continues to the failure screen only once the hint is
            // shown. After the final win tapToContinueReady is false, so taps do nothing.
            if (roundEnded) {
                if (tapToContinueReady) {
                    showFailedScreen();
                }
                return;
            }

            if(inputLocked){
                return;
            }

            inputLocked = true;

            boolean correctAnswer = false;

            if(v.getId() == R.id.true_card_view){
                if(cardSets.get(currentIndex).matched)
                    correctAnswer = true;
            }else{
                // rootView also sends its taps here. A tap outside both answer views is not an
                // answer, so the lock taken above is released.
                if(v.getId() != R.id.false_card_view){
                    inputLocked = false;
                    return;
                }
                if(!cardSets.get(currentIndex).matched)
                    correctAnswer = true;
            }

            if (correctAnswer) {

                // currentIndex equals roundCount on the fifth card, meaning the round is complete.
                if(currentIndex == roundCount){

                    roundEnded = true;
                    timer.cancel();

                    // The score is the number of ticks used, so lower is better in calculateStars.
                    roundScores.put(currentRound, elapsedTicks);
                    if(currentRound==totalRounds) {

                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);

                    }else{
                        // Goes straight to the next round's message; that round's timer starts in
                        // nextRound.
                        startRound();
                    }

                }else{
                    animateToNextCards();
                }

            } else {
                // Cancels the whole Timer, not only the task; startTimer creates a new one for the
                // next attempt.
                timer.cancel();

                animateWrong();
            }


        }catch (Throwable t){
            Logger.logException(t, "onClick Level4Fragment");
        }

    }

    @Override
    public void restartRound(boolean tryAgain) {

        try {

            // Try again replays the same round, because prepareRound increments it back; otherwise
            // play restarts from round 1.
            if(tryAgain)
                this.currentRound--;
            else this.currentRound = 0;

            roundEnded = false;
            startRound();
        }catch (Throwable t){
            Logger.logException(t, "Exception in initForTryAgain:");
        }

    }

    @Override
    public void calculateStars() {

        // Compares total ticks used with the sum of the four limits. For example, limits of
        // 210+180+230+250 = 870 ticks give 5 stars below 609, 4 below 652.5, 3 below 739.5, 2
        // below 826.5 and 1 otherwise.
        int maxPossibleTime = stageOneTime+stageTwoTime+stageThreeTime+stageFourTime;
        // Reads one score for each of keys 1 to 4, one per round.
        int totalScore = roundScores.get(1)+roundScores.get(2)+roundScores.get(3)+roundScores.get(4);

        starCount = 1;
        if(totalScore<0.70*maxPossibleTime){
            starCount = 5;
        }else if(totalScore<0.75*maxPossibleTime){
            starCount = 4;
        }else if(totalScore<0.85*maxPossibleTime){
            starCount = 3;
        }else if(totalScore<0.95*maxPossibleTime){
            starCount = 2;
        }

    }

    @Override
    public void onLevelStop(){
        super.onLevelStop();
    }

    @Override
    public void onRelease() {

        releaseViews();

        callback = null;

        // Makes any pending timer task stop itself; the Timer is then cancelled and dropped, and
        // any error from cancelling is ignored.
        roundEnded = true;

        try {

            if (timer != null)
                timer.cancel();
            timer = null;

        }catch (Throwable t){
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Assigned only when still unset, so the Context and Activity overloads do not overwrite
        // each other.
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view and card data are built once and kept across onCreateView calls; later calls
        // only reset the progress bar and reapply the arguments.
        if(rootView == null) {

            initScores();

            levelNumber = 288;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level102, container, false);
            // Makes a tap anywhere on the level reach onClick, which is how tap-to-continue works
            // after a loss.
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

        // Same assignment as in the Context overload.
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

}
