/*
 * Runs a four-round true/false card game in which each card shows a statement and an image, and
 * the player taps the true or false view to judge the statement against the image before a
 * per-round tick timer runs out. initViews builds four card pools once, setupRound copies a
 * round's cards into the 1-based cards map, startRound shows the round message, and nextRound
 * starts the timer and reveals the first card. onClick checks each answer against the card's
 * isCorrect flag. A right answer slides to the next card, or ends the round, or after the last
 * round ends the level with a star rating; a wrong answer runs the wrong-answer animation, after
 * which a tap opens the failed screen. The timer ticks on a background Timer thread and shares
 * roundEnded, elapsedTicks and maxTime with the UI-thread handlers; setting roundEnded stops the
 * ticking and sends later taps to the failure path.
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

/**
 * Listens for taps on the root view and on the true and false card views; only the two card views
 * count as answers.
 */
public class Level4Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits are in timer ticks, not milliseconds: the millisecond budget is divided by the
     * base class tick interval with integer truncation, so with a 100 ms tick round 1 allows 330
     * ticks. These are instance field initializers, so tickInterval must already hold its value
     * when this object is constructed.
     */
    private final int round1Time = 33000 / tickInterval;
    private final int round2Time = 35000 / tickInterval;
    private final int round3Time = 45000 / tickInterval;
    private final int round4Time = 50000 / tickInterval;

    /**
     * Set by onClick as soon as an answer is taken and cleared only once the next card is fully on
     * screen, so a second tap during the slide animation is ignored.
     */
    private boolean inputLocked;
    /**
     * Cards of the current round keyed 1..cardCount; key 0 is never filled, which matches
     * cardIndex starting at 0 before the first card is shown.
     */
    private SparseArray<CardItem> cards;
    private TextView tapToContinueTextView;
    /**
     * Becomes true only after the wrong-answer bounce has finished; until then taps on an ended
     * round do nothing.
     */
    private boolean tapToContinueReady;
    /**
     * Set by the timer when time runs out so showFailedScreen can pick the time-up message instead
     * of the wrong-answer message; reset after use.
     */
    private boolean timedOut;
    private ImageView imageView;
    private List<CardItem> roundOneCards;
    private List<CardItem> roundTwoCards;
    private List<CardItem> roundThreeTrueCards;
    private List<CardItem> roundThreeFalseCards;
    /**
     * 1-based position of the card on screen; showNextCard pre-increments it, so it is 1 while the
     * first card is shown and equals cardCount on the last.
     */
    private int cardIndex;
    /**
     * Recreated by each startTimer call after cancelling the previous one, so at most one Timer
     * instance is held in this field at a time.
     */
    private Timer timer;
    /**
     * Number of cards in the current round: 6 in round 1 and 7 in rounds 2 to 4.
     */
    private int cardCount;

    private TextView questionText;
    private TextView currentItemText;
    private View cardLayout;

    /**
     * One card: the statement shown in questionText, the drawable shown in imageView, and whether
     * the statement holds for that image. onClick judges the answer from isCorrect alone, whatever
     * pool the card came from.
     */
    private class CardItem {

        private String text;
        private int imageRes;
        private boolean isCorrect;

        public CardItem(String text, int imageRes, boolean isCorrect) {
            this.text = text;
            this.imageRes = imageRes;
            this.isCorrect = isCorrect;
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and the card pools are built only on the first call; later calls reuse the same
        // rootView and the state it carries.
        if(rootView == null){
            initScores();
            levelNumber = 4;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level4, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }
        // Each call, including reuse of an existing view, empties the time bar and makes it
        // visible before the arguments are handled.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);


        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing is not allowed on this level, so a blocked pause ends the attempt with the
        // failed screen for the current round.
        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText(), currentRound);
    }

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks, so a lower total means a faster player and more stars. With a
        // 100 ms tick the limits sum to 330+350+450+500 = 1630; a total of 900 is under 60% (978)
        // and earns 5 stars, 1300 is under 85% (1385.5) but not under 75% (1222.5) and earns 3,
        // and anything from 95% (1548.5) upward keeps the default of 1.
        int totalTimes = round1Time + round2Time + round3Time + round4Time;
        // Reads the score of every round 1..4, so all four rounds must have been stored in
        // roundScores before this runs.
        int totalScores = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) ;
        starCount = 1;
        if(totalScores < totalTimes * 0.60){
            starCount = 5;
        }else if(totalScores < totalTimes * 0.75){
            starCount = 4;
        }else if(totalScores < totalTimes * 0.85){
            starCount = 3;
        }else if(totalScores < totalTimes * 0.95){
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // Five stars get praise alone, four get praise plus the hurry-up hint, and three or fewer
        // get only the hurry-up hint.
        String message = "";
        if(starCount == 5){
            message = getString(R.string.you_have_a_great_logic);
        }else if(starCount == 4){
            message = getString(R.string.you_have_a_good_logic) + "\n" + getBeFasterMessage();
        }else{
            message = getBeFasterMessage();
        }
        return message;
    }

    /**
     * Writes every card of all four pools to the trace log as JSON-like text: one array per pool,
     * entries separated by commas, each closed with "]," except the last pool whose bracket comes
     * with the final closing brace.
     */
    private void dumpCardsJson(){
        Logger.logTrace("{");
        Logger.logTrace("\"1\" : [");
        int number = 0;
        // The separator or closing bracket is written only after an entry, so a pool with no cards
        // produces an opening key with no closing bracket.
        for(int i = 0; i < roundOneCards.size(); i++){
            CardItem card = roundOneCards.get(i);
            logCard(card, ++number);
            if(i != roundOneCards.size() - 1){
                Logger.logTrace(",\n");
            }else{
                Logger.logTrace("],");
            }
        }
        Logger.logTrace("\"2\" : [");
        for(int i = 0; i < roundTwoCards.size(); i++){
            CardItem card = roundTwoCards.get(i);
            logCard(card, ++number);
            if(i != roundTwoCards.size() - 1){
                Logger.logTrace(",\n");
            }else{
                Logger.logTrace("],");
            }
        }
        Logger.logTrace("\"round3True\" : [");
        for(int i = 0; i < roundThreeTrueCards.size(); i++){
            CardItem card = roundThreeTrueCards.get(i);
            logCard(card, ++number);
            if(i != roundThreeTrueCards.size() - 1){
                Logger.logTrace(",\n");
            }else{
                Logger.logTrace("],");
            }
        }
        Logger.logTrace("\"round3False\" : [");
        for(int i = 0; i < roundThreeFalseCards.size(); i++){
            CardItem card = roundThreeFalseCards.get(i);
            logCard(card, ++number);
            if(i != roundThreeFalseCards.size() - 1){
                Logger.logTrace(",\n");
            }
        }
        Logger.logTrace("]\n}");
    }

    /**
     * Takes a list position directly; setupRound passes keys 1..cardCount, so position 0 of the
     * shuffled list is not drawn for that round.
     */
    private CardItem getRoundOneCard(int number){
        return roundOneCards.get(number);
    }

    private CardItem getRoundTwoCard(int number){
        return roundTwoCards.get(number);
    }

    private CardItem getRoundThreeFalseCard(int number){
        return roundThreeFalseCards.get(number);
    }

    private CardItem getRoundThreeTrueCard(int number){
        return roundThreeTrueCards.get(number);
    }

    /**
     * Logs one card as text, image resource entry name and correctness flag; getResourceEntryName
     * needs imageRes to be a valid resource id.
     */
    private void logCard(CardItem card, int number){
        Logger.logTrace("{");
        Logger.logTrace("\"question\": \"" + card.text + "\",\n" + "\"image\": \"" + getResources().getResourceEntryName(card.imageRes) + "\",\n" + "\"corAnswer\": \"" + card.isCorrect +"\"");
        Logger.logTrace("}");
    }

    private int randomInt(int min, int max){
        // Inclusive on both ends: randomInt(1, 7) calls nextInt(7), which gives 0..6, and adding 1
        // yields 1..7.
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Draws again by recursion until the value matches none of the excludes, so at least one value
     * in min..max must be left open or the recursion never returns. For 1..7 excluding 4 the loop
     * retries with chance 1/7 per draw.
     */
    private int randomIntExcluding(int min, int max, int ... excludes){
        int r = randomInt(min, max);
        for (int exclude : excludes) {
            if (r == exclude) {
                return randomIntExcluding(min, max, excludes);
            }
        }
        return r;
    }

    private void showFailedScreen(){
        try {
            // The failed screen needs string resources and a host, so nothing is shown once the
            // fragment is detached.
            if(!isAdded())return;
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            }
            // Cleared so the next failure in a later attempt falls back to the wrong-answer
            // message unless the timer sets it again.
            timedOut = false;
        }catch (Throwable t){
            Logger.logException(t, "Level4Fragment setFailedScreen");
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // Stores 65% of the round's tick limit as its score, truncated: with a 100 ms tick
            // round 1 gets (int)(330 * 0.65) = 214. Since 0.65 lies between the 0.60 and 0.75
            // thresholds in calculateStars, rounds passed this way count toward about a four-star
            // rating.
            if(roundScores == null)return;
            if (currentRound == 1) {
                roundScores.put(1, (int) (round1Time * 0.65));
            } else if (currentRound == 2) {
                roundScores.put(2, (int) (round2Time * 0.65));
            } else if (currentRound == 3) {
                roundScores.put(3, (int) (round3Time * 0.65));
            } else {
                roundScores.put(4, (int) (round4Time * 0.65));
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level4Fragment");
        }
    }

    @Override
    public void nextRound() {
        try {
            // The timer starts from zero ticks and also clears roundEnded and inputLocked, so this
            // must run after setupRound has set maxTime for the round.
            startTimer(0);
            // Moves cardIndex from 0 to 1 and shows the first card of the round.
            showNextCard();
            // Cleared so taps on the new round are read as answers, not as a request for the
            // failed screen.
            tapToContinueReady = false;
            cardLayout.startAnimation(createEnterAnimation());
            questionText.startAnimation(createEnterAnimation());
            imageView.startAnimation(createEnterAnimation());
            inputLocked = false;
        }catch (Throwable t){
            Logger.reportException(t, "Exception in nextRound in Level40Fragment", true);
        }

    }

    private void showNextCard() {
        // Pre-increment: cardIndex must be below cardCount here, otherwise the map returns no card
        // for the key.
        CardItem card = cards.get(++cardIndex);
        questionText.setText(card.text);
        imageView.setImageResource(card.imageRes);
        // The Java literal holds a single backslash, so the counter reads like "3 \ 7" on the
        // third of seven cards.
        currentItemText.setText(cardIndex + " \\ " + cardCount);

    }

    /**
     * Slides the card layout, image and question text out to the left; the card content is swapped
     * only when the question text's exit ends, so the old card is never seen updating mid-slide.
     */
    private void animateToNextCard() {
        cardLayout.startAnimation(createExitAnimation());
        imageView.startAnimation(createExitAnimation());
        // Only the question text's exit animation carries the listener; all three exits share the
        // same 200 ms duration, so the other two views are already off screen when it fires.
        Animation animation = createExitAnimation();

        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            // Swaps in the next card and slides the three views back in from the right.
            public void onAnimationEnd(Animation animation) {
                showNextCard();
                cardLayout.startAnimation(createEnterAnimation());
                imageView.startAnimation(createEnterAnimation());
                Animation enterAnimation = createEnterAnimation();
                enterAnimation.setAnimationListener(new Animation.AnimationListener(){
                    public void onAnimationStart(Animation animation) {}

                    public void onAnimationRepeat(Animation animation) {}

                    // Input reopens only after the 250 ms enter slide, so inputLocked stays true
                    // for about 450 ms after a right answer.
                    public void onAnimationEnd(Animation animation) {
                        inputLocked = false;
                    }
                });
                questionText.startAnimation(enterAnimation);
            }
        });

        questionText.startAnimation(animation);
    }

    /**
     * Prepares the next round's cards, texts and time limit but starts nothing; startRound shows
     * the message and nextRound starts the timer.
     */
    private void setupRound() {
        // restartRound lowers currentRound beforehand, so this increment lands on the round to
        // play.
        currentRound = currentRound + 1;
        cardIndex = 0;
        // Clearing before filling means keys from a longer earlier round never survive into a
        // shorter one.
        cards.clear();
        // Removes the "tap to continue" text left by a previous wrong answer.
        tapToContinueTextView.setText("");


        if(currentRound == 1){
            // Round 1 shows six shuffled cards from the 16-card first pool at list positions 1..6.
            Collections.shuffle(roundOneCards);
            cardCount = 6;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level4_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Time;

            for(int i = 1; i <= cardCount; i++){
                CardItem card = getRoundOneCard(i);
                cards.put(i, card);
            }


        }else if(currentRound == 2){
            // Round 2 draws seven shuffled cards from the second pool the same way.
            Collections.shuffle(roundTwoCards);
            cardCount = 7;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level4_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Time;

            for(int i = 1; i <= cardCount; i++){
                CardItem card = getRoundTwoCard(i);
                cards.put(i, card);
            }

        }else if(currentRound == 3){
            // Round 3 only reshuffles the true pool; the false pool keeps whatever order it had,
            // its construction order unless a round 4 has run before.
            Collections.shuffle(roundThreeTrueCards);
            cardCount = 7;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level4_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Time;

            for(int i = 1; i <= cardCount; i++){
                // Each slot takes the card at the same position from the true or the false pool on
                // a coin flip.
                if(random.nextBoolean()){
                    cards.put(i, getRoundThreeTrueCard(i));
                }else{
                    cards.put(i, getRoundThreeFalseCard(i));
                }
            }

            // Two distinct keys in 1..cardCount are overwritten, one with a card from the true pool
            // and one with a card from the false pool. The round shows keys 1..cardCount.
            int rightCardNumber = randomInt(1, cardCount);
            int wrongCardNumber = randomIntExcluding(1, cardCount, rightCardNumber);

            cards.put(rightCardNumber, getRoundThreeTrueCard(rightCardNumber));
            cards.put(wrongCardNumber, getRoundThreeFalseCard(wrongCardNumber));


        }else{

            // Round 4 shuffles all four pools and picks one at random for each of slots 1..6; slot
            // 7 is filled separately below.
            Collections.shuffle(roundOneCards);
            Collections.shuffle(roundTwoCards);
            Collections.shuffle(roundThreeTrueCards);
            Collections.shuffle(roundThreeFalseCards);

            cardCount = 7;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level4_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round4Time;

            // The loop stops before cardCount, leaving key 7 for the fixed final card.
            for(int i = 1; i < cardCount ; i++){
                // 0 and 1 pick the round-3 true and false pools, 2 the first pool and 3 the
                // second, each with chance 1/4.
                int base = random.nextInt(4);
                if(base == 0){
                    cards.put(i, getRoundThreeTrueCard(i));
                }else if(base == 1){
                    cards.put(i, getRoundThreeFalseCard(i));
                }else if(base == 2){
                    cards.put(i, getRoundOneCard(i));
                }else{
                    cards.put(i, getRoundTwoCard(i));
                }
            }

            // The last card of round 4 is always this statement with the brain image, judged true.
            cards.put(7, new CardItem(getString(R.string.level4_you_love_skillz), R.drawable.brain, true));
        }

        // Computed after currentRound was incremented, so the text matches the round about to be
        // played.
        roundText = getRoundText();
        // The wrong-answer marker from a failed attempt is hidden and tap routing is reset so the
        // round starts in answer mode.
        inputLocked = false;

        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueReady = false;


    }



        /**
         * Binds the views, creates the cards map and the Random used by setupRound, wires both
         * answer views to onClick and builds the four card pools; onCreateView calls it only when
         * rootView is first inflated.
         */
        private void initViews(){
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        currentItemText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemText);
        cardLayout = rootView.findViewById(R.id.linearLayout1);
        cards = new SparseArray<>();
        random = new Random();
        progressBar = (ProgressBar)rootView.findViewById(R.id.timeProgressBar);

        questionText = (TextView)rootView.findViewById(R.id.text_textView);
        // The font is applied only when the view exists in the layout.
        if(questionText != null) {
            questionText.setTypeface(AppPreferences.font);
        }
        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if(tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }

        // Both answer views route to onClick, which tells them apart by view id.
        rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
        rootView.findViewById(R.id.true_card_view).setOnClickListener(this);

        // Localized colour and shape names that fill the format placeholders of the card
        // statements below.
        String level4_red_square = getString(R.string.level4_red_square);
        String level4_black_square = getString(R.string.level4_black_square);
        String level4_blue_square = getString(R.string.level4_blue_square);
        String level4_brown_square = getString(R.string.level4_brown_square);
        String level4_green_square = getString(R.string.level4_green_square);
        String level4_orange_square = getString(R.string.level4_orange_square);
        String level4_purple_square = getString(R.string.level4_purple_square);

        String level4_red_circle = getString(R.string.level4_red_circle);
        String level4_black_circle = getString(R.string.level4_black_circle);
        String level4_blue_circle = getString(R.string.level4_blue_circle);
        String level4_brown_circle = getString(R.string.level4_brown_circle);
        String level4_green_circle = getString(R.string.level4_green_circle);
        String level4_orange_circle = getString(R.string.level4_orange_circle);
        String level4_purple_circle = getString(R.string.level4_purple_circle);

        String level4_circle = getString(R.string.level4_circle);
        String level4_square = getString(R.string.level4_square);

        // Pool for rounds 1 and 4: single statements in the positive and negative template, 16
        // cards, each paired with an image and the flag onClick checks.
        roundOneCards = new ArrayList<>();
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_red_circle, level4_circle), R.drawable.level40_circle_red, false));
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_red_square, level4_square), R.drawable.level40_circle_red, false));
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_blue_circle, level4_circle), R.drawable.level40_circle_blue, false));
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_blue_circle, level4_circle), R.drawable.level40_circle_black, false));
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_green_square, level4_square), R.drawable.level40_circle_green, true));
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_green_circle, level4_circle), R.drawable.level40_circle_green, true));
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_purple_circle, level4_circle), R.drawable.level40_circle_purple, false));
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_purple_square, level4_square), R.drawable.level40_square_purple, true));
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_orange_circle, level4_circle), R.drawable.level40_circle_orange, false));
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_orange_circle, level4_circle), R.drawable.level40_circle_orange, true));
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_brown_circle, level4_circle), R.drawable.level40_circle_brown, false));
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_brown_square, level4_square), R.drawable.level40_circle_brown, false));
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_black_circle, level4_circle), R.drawable.level40_circle_black, false));
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_black_square, level4_square), R.drawable.level40_square_black, true));
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_red_circle, level4_circle), R.drawable.level40_circle_purple, true));
        roundOneCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_blue_square, level4_square), R.drawable.level40_circle_orange, false));

        // Pool for rounds 2 and 4, built from the same statements as the first pool with different
        // images and flags, 16 cards.
        roundTwoCards = new ArrayList<>();
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_red_circle, level4_circle), R.drawable.level40_square_red, true));
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_red_square, level4_square), R.drawable.level40_circle_red, false));
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_blue_circle, level4_circle), R.drawable.level40_square_blue, true));
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_blue_circle, level4_circle), R.drawable.level40_square_blue, false));
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_green_square, level4_square), R.drawable.level40_square_green, false));
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_green_circle, level4_circle), R.drawable.level40_circle_green, true));
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_purple_circle, level4_circle), R.drawable.level40_square_purple, true));
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_purple_square, level4_square), R.drawable.level40_square_purple, true));
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_orange_circle, level4_circle), R.drawable.level40_square_orange, true));
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_orange_circle, level4_circle), R.drawable.level40_circle_orange, true));
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_brown_circle, level4_circle), R.drawable.level40_square_brown, true));
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_brown_square, level4_square), R.drawable.level40_square_brown, true));
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_black_circle, level4_circle), R.drawable.level40_square_black, true));
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_black_square, level4_square), R.drawable.level40_square_black, true));
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape), level4_red_circle, level4_circle), R.drawable.level40_square_purple, true));
        roundTwoCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape), level4_blue_square, level4_square), R.drawable.level40_square_orange, false));

        // Two-option statements for rounds 3 and 4, 21 cards; the flag on each card, not the pool
        // name, decides the right answer, and one card here is flagged false.
        roundThreeTrueCards = new ArrayList<>();
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), level4_black_circle, level4_circle, level4_red_circle, level4_circle), R.drawable.level40_circle_red, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), level4_red_circle, level4_circle, level4_purple_circle, level4_circle), R.drawable.level40_circle_purple, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), level4_green_circle, level4_circle, level4_orange_circle, level4_circle), R.drawable.level40_circle_green, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), level4_blue_circle, level4_circle, level4_brown_circle, level4_circle), R.drawable.level40_circle_blue, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), level4_orange_circle, level4_circle, level4_red_circle, level4_circle), R.drawable.level40_circle_red, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_black_circle, level4_circle, level4_red_circle, level4_circle), R.drawable.level40_circle_blue, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_blue_circle, level4_circle, level4_orange_circle, level4_circle), R.drawable.level40_square_blue, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_green_circle, level4_circle, level4_black_circle, level4_circle), R.drawable.level40_square_green, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_brown_square, level4_square, level4_blue_square, level4_square), R.drawable.level40_circle_blue, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_purple_square, level4_square, level4_orange_square, level4_square), R.drawable.level40_circle_orange, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_orange_square, level4_square, level4_orange_square, level4_square), R.drawable.level40_circle_orange, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_purple_square, level4_square, level4_green_square, level4_square), R.drawable.level40_circle_black, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_brown_square, level4_square, level4_black_square, level4_square), R.drawable.level40_circle_green, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_black_square, level4_square, level4_red_circle, level4_circle), R.drawable.level40_circle_blue, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_blue_circle, level4_circle, level4_orange_square, level4_square), R.drawable.level40_square_blue, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_green_circle, level4_circle, level4_black_square, level4_square), R.drawable.level40_square_green, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_brown_circle, level4_circle, level4_blue_square, level4_square), R.drawable.level40_circle_blue, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_purple_circle, level4_circle, level4_orange_square, level4_square), R.drawable.level40_circle_orange, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_orange_square, level4_square, level4_orange_square, level4_square), R.drawable.level40_square_orange, false));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_purple_circle, level4_circle, level4_green_square, level4_square), R.drawable.level40_circle_black, true));
        roundThreeTrueCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_brown_circle, level4_circle, level4_black_square, level4_square), R.drawable.level40_circle_green, true));

        // Companion pool of 21 two-option statements whose flags are all false; round 3 uses the
        // same position in this pool as the alternative to the true pool.
        roundThreeFalseCards = new ArrayList<>();
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), level4_blue_circle, level4_circle, level4_red_circle, level4_circle), R.drawable.level40_circle_black, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), level4_red_circle, level4_circle, level4_purple_circle, level4_circle), R.drawable.level40_circle_orange, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), level4_green_circle, level4_circle, level4_orange_circle, level4_circle), R.drawable.level40_circle_black, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), level4_blue_circle, level4_circle, level4_brown_circle, level4_circle), R.drawable.level40_circle_green, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), level4_orange_circle, level4_circle, level4_red_circle, level4_circle), R.drawable.level40_square_red, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_black_circle, level4_circle, level4_red_circle, level4_circle), R.drawable.level40_circle_black, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_blue_circle, level4_circle, level4_orange_circle, level4_circle), R.drawable.level40_circle_orange, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_green_circle, level4_circle, level4_black_circle, level4_circle), R.drawable.level40_circle_green, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_brown_square, level4_square, level4_blue_square, level4_square), R.drawable.level40_square_brown, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_purple_square, level4_square, level4_orange_square, level4_square), R.drawable.level40_square_purple, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_orange_square, level4_square, level4_green_square, level4_square), R.drawable.level40_square_green, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_purple_square, level4_square, level4_green_square, level4_square), R.drawable.level40_square_green, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_brown_square, level4_square, level4_black_square, level4_square), R.drawable.level40_square_black, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_black_circle, level4_circle, level4_red_square, level4_square), R.drawable.level40_circle_black, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_blue_square, level4_square, level4_orange_circle, level4_circle), R.drawable.level40_circle_orange, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_green_circle, level4_circle, level4_black_square, level4_square), R.drawable.level40_circle_green, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_brown_square, level4_square, level4_blue_circle, level4_circle), R.drawable.level40_square_brown, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_purple_square, level4_square, level4_orange_circle, level4_circle), R.drawable.level40_square_purple, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_orange_circle, level4_circle, level4_green_square, level4_square), R.drawable.level40_square_green, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_purple_circle, level4_circle, level4_green_square, level4_square), R.drawable.level40_square_green, false));
        roundThreeFalseCards.add(new CardItem(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), level4_brown_circle, level4_circle, level4_black_square, level4_square), R.drawable.level40_square_black, false));

        // Writes all built pools to the trace log once, right after construction.
        dumpCardsJson();


    }



    @Override
    public void onClick(View view) {
        try {
            // Taps after the fragment has been detached are dropped because the handlers below
            // need resources and the callback.
            if(!isAdded())return;

            // Once a round has ended, taps never answer; a tap opens the failed screen only after
            // the wrong-answer animation has set tapToContinueReady.
            if(roundEnded) {
                if (tapToContinueReady) {
                    showFailedScreen();
                }
                return;
            }

            if(inputLocked){
                return;
            }
            // Locks before judging so taps that arrive while the next card is sliding in are
            // ignored.
            inputLocked = true;



            boolean user_wrong = false;

            if(view.getId() == R.id.true_card_view){
                // Tapping the true view is wrong when the statement does not hold, and tapping the
                // false view is wrong when it does.
                if(!cards.get(cardIndex).isCorrect){
                    user_wrong = true;
                }
            }else if(view.getId() == R.id.false_card_view){
                if(cards.get(cardIndex).isCorrect){
                    user_wrong = true;
                }
            }else{
                // A tap elsewhere on the root view is not an answer, so the lock is released
                // again.
                inputLocked = false;
                return;
            }



            if(user_wrong){
                // Stops the tick counting before the wrong-answer animation so the timer cannot
                // also fire its time-up path.
                timer.cancel();
                animateWrongAnswer();
            }else{


                if(cardIndex == cardCount){
                    //this is the last card and the user is still right.  So no new animation.  Simply forward to next round.
                    roundEnded = true;
                    timer.cancel();
                    // The score for the round is the number of ticks used up to the last right
                    // answer.
                    roundScores.put(currentRound, elapsedTicks);
                    if(currentRound == totalRounds){
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    }else {
                        // Sets up the next round and shows its message; the timer stays stopped
                        // until nextRound runs.
                        startRound();
                    }
                }else {
                    // inputLocked stays true here; the enter animation at the end of the slide
                    // releases it.
                    animateToNextCard();
                }
            }


        }catch (Throwable e){
            Logger.logException(e, "onClick Level4Fragment");
        }

    }

    @Override
    public void startRound() {
        // Only prepares the round and shows its message with the header, rule and tap texts, so
        // the timer is not running while the message is on screen.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /*
     * Counts the round's ticks on the progress bar; when the time is up the answer counts as wrong.
     */
    private void startTimer(final int startTime){

        // Clearing roundEnded reopens the answer path in onClick and lets the new timer task keep
        // running.
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = startTime;
        // The bar's range equals the tick limit, so each tick moves it by one step.
        progressBar.setMax(maxTime);
        // Cancels any earlier timer so two tasks never advance elapsedTicks together.
        if(timer != null) timer.cancel();
        timer = new Timer();
        // Runs on the Timer's own thread, first at once and then every tickInterval ms, so
        // elapsedTicks is already 1 right after the start.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                try{
                    // Ending the round or stopping the level stops further ticks from inside the
                    // task itself.
                    if (roundEnded || isStopped ){
                        cancel();
                        return;
                    }

                    elapsedTicks ++;

                    progressBar.setProgress(elapsedTicks);
                    // With a 330-tick limit and a 100 ms tick this is reached about 33 seconds
                    // after the start.
                    if(elapsedTicks >= maxTime){
                        cancel();
                        if(!roundEnded){

                            // Resets the bar to a range of one and then to zero, leaving it empty
                            // when time runs out.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            Activity act = getActivity();
                            if(act == null){
                                cancel();
                                return;
                            }

                            // The wrong-answer animation touches views, so it is posted to the UI
                            // thread; the check runs again there because a last right answer may
                            // have ended the round in the meantime.
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!roundEnded){
                                        animateWrongAnswer();
                                        // Set after the animation starts so the later tap on the
                                        // failed path shows the time-up message.
                                        timedOut = true;
                                    }
                                }
                            });
                        }
                    }
                }catch (Throwable e){
                    Logger.logException(e, "Exception in startTimer");
                }

            }
        }, 0, tickInterval);

    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupRound adds one to currentRound, so try-again steps back first: failing in round
            // 3 gives 3 - 1 = 2, and setupRound brings it back to 3. Without try-again it restarts
            // from round 1.
            if (tryAgain) {
                currentRound = currentRound - 1;
            } else {
                currentRound = 0;
            }
            // Cleared so taps reach the answer path again once the new round begins.
            roundEnded = false;
            startRound();
        }catch (Throwable e){
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    private void animateWrongAnswer(){
        try {
            if(!isAdded())return;
            // Marking the round ended stops the timer task on its next tick and sends later taps
            // to the failed-screen path.
            roundEnded = true;
            wrongView.bringToFront();
            // The bounce and its end listener come from the base class; the tap text and tap
            // readiness are set only when the bounce finishes.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if(!isAdded())return;
                        tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        // The tap text drops in over 1500 ms, but tapToContinueReady is set at
                        // once below, so a tap already works during that drop.
                        builder.duration(1500);
                        builder.playOn(tapToContinueTextView);
                        // Without an activity there is no screen to show, so taps stay ignored.
                        if (getActivity() == null) {
                            tapToContinueReady = false;
                            return;
                        }
                        tapToContinueReady = true;
                    }catch (Throwable t){
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        }catch (Throwable e){
            Logger.logException(e, "Exception in animatingWrong in Level4Fragment");
        }
    }

    /**
     * Slides a view in from one parent width to the right to its place over 250 ms, slowing down
     * at the end; fillAfter keeps it at the final position.
     */
    private Animation createEnterAnimation(){
        Animation animation;
        animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Slides a view one parent width to the left over 200 ms, speeding up; fillAfter keeps it off
     * screen until the enter animation replaces it.
     */
    private Animation createExitAnimation(){
        Animation animation;
        animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }


    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onRelease() {
        // After the views are released the callback is dropped, and roundEnded makes any queued
        // tick cancel itself.
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            // Cancelling the timer stops further ticks; any failure during cancellation is
            // ignored.
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable t) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The callback is taken from the host only if it implements GameCallback and none is set
        // yet, so whichever of the two attach overloads runs first keeps the value.
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same rule for the Context overload: an existing callback is not replaced, and a host
        // that is not a GameCallback leaves it unchanged.
        if(callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }


}
