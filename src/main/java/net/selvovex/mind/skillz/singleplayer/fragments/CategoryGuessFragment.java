/*
 * Runs a timed three-round sorting game: a picture appears in the middle, and the player taps one
 * of four category cards to say which category it belongs to. nextRules sets the round's limits
 * and texts, and startRound shows them through the callback. nextRound then deals shuffled
 * category labels to the cards, builds and shuffles the picture list, starts the tick timer and
 * shows the first picture. Each correct tap slides the picture toward its card and then calls
 * nextItem, or userSucceed after the last picture; a wrong tap or the timer running out ends the
 * round through animateWrongChoice. Round state lives in shared fields such as currentRound,
 * roundEnded, inputLocked and the timer, which the background timer thread and the UI thread both
 * read.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

/**
 * Serves as the click listener for the root view and for all four category cards, so one onClick
 * handles both answers and the tap that dismisses a failed round.
 */
public class CategoryGuessFragment extends BaseLevelFragment implements View.OnClickListener {

    private ImageView itemImage;
    /**
     * Maps each card's layout id to the label inside it. The layout ids also serve as answer
     * values: a tapped card's id is compared with the id stored for the picture.
     */
    private HashMap<Integer, TextView> categoryTextViews;

    private TextView tapToContinueTextView;

    /**
     * Each pair holds a picture's drawable id and the layout id of the card that is the right
     * answer for it; nextRound rebuilds and shuffles the list for every round.
     */
    private List<Pair<Integer, Integer>> items;
    /**
     * Number of pictures shown per round. nextRules sets 10 for every round, which is fewer than
     * each list holds, so a round shows only part of its list.
     */
    private int totalItemCount;
    /**
     * Index into items of the picture on screen. nextRules sets it to 0 and nextItem increments
     * before reading, so the first picture shown is items.get(1) and the last is
     * items.get(totalItemCount); the list needs at least totalItemCount + 1 entries.
     */
    private int currentItemPosition;
    /**
     * Set by the first nextItem; onClick ignores card taps until then.
     */
    private boolean roundStarted;
    /**
     * Layout id of the card that matches the current picture, copied from items in nextItem.
     */
    private int winningDirection;
    private TextView itemCounterText;
    /**
     * Set by onClick on the first card tap and cleared when nextItem shows the next picture or a
     * timer starts, so each picture takes one answer.
     */
    private boolean inputLocked;
    /**
     * Marks that the round failed by running out of time, so showFailedScreen picks the time-up
     * message; it is cleared once that screen is requested.
     */
    private boolean timedOut;

    private Timer timer;

    /**
     * Becomes true once the failure bounce has finished; until then, taps on a failed round are
     * ignored instead of opening the failed screen.
     */
    private boolean wrongAnimationDone = false;

    /**
     * Round limits in timer ticks, integer-divided by the base class tick length. With a 100 ms
     * tick, for example, the three rounds get 255, 270 and 290 ticks.
     */
    private final int timeLimitRound1 = 25_500 / tickInterval;
    private final int timeLimitRound2 = 27_000 / tickInterval;
    private final int timeLimitRound3 = 29_000 / tickInterval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        // The view is inflated and wired only the first time; later calls reuse rootView with its
        // listeners and round state.
        if (rootView == null) {
            initScores();
            // userSucceed compares currentRound with totalRounds to detect the last round.
            levelNumber = 296;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level58, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }
        // Runs on every call, so the time bar starts empty and visible before the arguments are
        // handled; on the first pass initViews has just assigned progressBar.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void initViews() {
        categoryTextViews = new HashMap<>();
        // Keys are the clickable card layouts and values are the text views inside them, so later
        // code can go from a tapped card straight to its label.
        categoryTextViews.put(R.id.categoryTop_layout, ((TextView) rootView.findViewById(R.id.categoryTop_textView)));
        categoryTextViews.put(R.id.categoryRight_layout, (TextView) rootView.findViewById(R.id.categoryRight_textView));
        categoryTextViews.put(R.id.categoryBottom_layout, (TextView) rootView.findViewById(R.id.categoryBottom_textView));
        categoryTextViews.put(R.id.categoryLeft_layout, (TextView) rootView.findViewById(R.id.categoryLeft_textView));

        TextViewUtils.applyAppTypeface(categoryTextViews.get(R.id.categoryTop_layout));
        TextViewUtils.applyAppTypeface(categoryTextViews.get(R.id.categoryRight_layout));
        TextViewUtils.applyAppTypeface(categoryTextViews.get(R.id.categoryBottom_layout));
        TextViewUtils.applyAppTypeface(categoryTextViews.get(R.id.categoryLeft_layout));

        // The cards get this fragment as their listener; their ids are what onClick compares with
        // winningDirection.
        rootView.findViewById(R.id.categoryBottom_layout).setOnClickListener(this);
        rootView.findViewById(R.id.categoryTop_layout).setOnClickListener(this);
        rootView.findViewById(R.id.categoryLeft_layout).setOnClickListener(this);
        rootView.findViewById(R.id.categoryRight_layout).setOnClickListener(this);

        itemImage = (ImageView) rootView.findViewById(R.id.imageView);
        itemCounterText = (TextView) rootView.findViewById(R.id.currentItem_textView);

        TextViewUtils.applyAppTypeface(itemCounterText);

        wrongView = rootView.findViewById(R.id.viewWrong);
        // The failure icon is loaded once here; animateWrongChoice only brings it to the front and
        // bounces it in.
        Picasso.with(getActivity()).load(R.drawable.ic_wrong).into(wrongView);
        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        // The tap-to-continue label may be absent from the layout, so its font is applied only
        // when the view is found.
        if(tapToContinueTextView!=null){
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }

    }


    /**
     * Starts a fresh tick timer for the current round, counting from startFrom. Each tick adds one
     * to elapsedTicks and moves the progress bar; reaching maxTime fails the round as a time-up.
     */
    private void startTimer(int startFrom) {
        // Clearing roundEnded here lets the ticking task run; the task stops itself as soon as
        // roundEnded or isStopped turns true.
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = startFrom;
        progressBar.setMax(maxTime);

        // Cancelling the old timer first keeps a single task counting elapsedTicks; two tasks
        // would double the count and halve the time limit.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first run has no delay, so elapsedTicks reaches startFrom + 1 at once and then grows
        // by one every tickInterval milliseconds. Example: with maxTime 255, the time-up branch
        // fires on the tick that brings elapsedTicks to 255.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // This body runs on the timer thread. Stopping here is how roundEnded or isStopped
                // ends the timer without a cancel call from outside.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;

                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    // A correct last answer may have ended the round between the check at the top
                    // and this point; in that case no failure is shown.
                    if (roundEnded) return;

                    // Setting max to 1, then progress to 1 and then 0, leaves the bar empty once
                    // time is up.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);


                    Activity activity = getActivity();
                    if (activity != null) {
                        // The failure animation touches views, so it is posted to the UI thread.
                        // roundEnded is checked again there because a tap may have ended the round
                        // while the post waited.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) {
                                    // -1 means no card was tapped, so only the right card is
                                    // marked green. animateWrongChoice only starts the bounce, so
                                    // timedOut is set before the tap that reads it can reach
                                    // showFailedScreen.
                                    animateWrongChoice(-1);
                                    timedOut = true;
                                }
                            }
                        });
                    } else {
                        cancel();
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Shows the next picture of the round. It advances currentItemPosition, applies the round 2 or
     * round 3 label effects for that position, reads the right answer, fades and slides the
     * picture into place, and updates the counter. nextRound calls it for the first picture and
     * the correct-answer animation calls it for each one after.
     */
    private void nextItem() {
        try {
            if(!isAdded()) return;

            Logger.logTrace("nextItem()");
            // Incremented before indexing, so position 1 is the first picture shown.
            currentItemPosition++;

            // Round 2 makes the category labels blink, round 3 hides them one by one
            if (currentRound == 2) {
                // Different alpha ranges and durations (2000 to 3000 ms) keep the four labels
                // blinking out of step. The blinks repeat until nextRound clears them.
                if (currentItemPosition == 3) {

                    // The list fixes which label gets which blink settings below; each of the four
                    // labels gets one of the four animations.
                    List<Integer> list = new ArrayList<>();
                    list.add(R.id.categoryTop_layout);
                    list.add(R.id.categoryLeft_layout);
                    list.add(R.id.categoryBottom_layout);
                    list.add(R.id.categoryRight_layout);

                    categoryTextViews.get(list.get(0)).startAnimation(createBlinkAnimation(0.5f, -5f, 2000));
                    categoryTextViews.get(list.get(1)).startAnimation(createBlinkAnimation(0.3f, 0, 2500));
                    categoryTextViews.get(list.get(2)).startAnimation(createBlinkAnimation(0.1f, 0, 3000));
                    categoryTextViews.get(list.get(3)).startAnimation(createBlinkAnimation(0.7f, 0, 2700));
                }
            } else if (currentRound == 3) {
                // Hiding works by making the text transparent: top from item 2, right and bottom
                // from item 3, left from item 4. From then on the player must remember where each
                // category sits. nextRound restores the colors.
                if(currentItemPosition == 2){
                    categoryTextViews.get(R.id.categoryTop_layout).setTextColor(ColorUtils.transparent);
                } else if ( currentItemPosition == 3){
                    categoryTextViews.get(R.id.categoryRight_layout).setTextColor(ColorUtils.transparent);
                    categoryTextViews.get(R.id.categoryBottom_layout).setTextColor(ColorUtils.transparent);
                } else if (currentItemPosition == 4){
                    categoryTextViews.get(R.id.categoryLeft_layout).setTextColor(ColorUtils.transparent);
                }
            }

            // Removes the previous slide-out from the picture before the entrance starts.
            itemImage.clearAnimation();

            // onClick compares each tapped card id with this value.
            winningDirection = items.get(currentItemPosition).second;
            if (getActivity() == null) return;

            AnimationSet animationSet = new AnimationSet(true);
            Animation slide = null;

            // Entrance: the picture fades in while sliding up into its final spot from one of its
            // own heights below, over 600 ms.
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(600);
            animationSet.addAnimation(animation);

            slide = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            slide.setRepeatCount(0);
            slide.setDuration(600);
            slide.setFillAfter(false);

            slide.setInterpolator(new AccelerateInterpolator());

            animationSet.addAnimation(slide);
            animationSet.setDuration(600);

            // The image comes from the same pair as winningDirection, so the picture shown and the
            // answer expected always match.
            itemImage.setImageResource(items.get(currentItemPosition).first);
            itemImage.startAnimation(animationSet);


            // Shows, for example, "1 \ 10" for the first picture; the Java literal holds a single
            // backslash.
            itemCounterText.setText(currentItemPosition + " \\ " + totalItemCount);
            roundStarted = true;
            // Taps reopen only now, once the new picture and its answer are in place.
            inputLocked = false;
        } catch (Throwable e) {
            // Any failure is logged and swallowed, leaving the round to end by the timer.
            Logger.logException(e, "Level44Fragment nextItem");
        }
    }

    /**
     * Sets up and starts play for the current round. It places the four category names on shuffled
     * cards, builds the round's picture list and resets label colors and effects left from the
     * round before, then starts the timer and shows the first picture.
     */
    @Override
    public void nextRound() {
        try {
            // Shuffling the four card ids lets each category land on any card; the names top,
            // right, bottom and left are only slots, not screen positions. Example: if the shuffle
            // puts the bottom card's id first, the round 1 cat label goes to the bottom card and
            // every cat picture expects that card.
            List<Integer> list = new ArrayList<>();
            list.add(R.id.categoryTop_layout);
            list.add(R.id.categoryRight_layout);
            list.add(R.id.categoryBottom_layout);
            list.add(R.id.categoryLeft_layout);
            Collections.shuffle(list);

            int top = 0;
            int right = 0;
            int bottom = 0;
            int left = 0;

            if (currentRound == 1) {

                top = list.get(0);
                right = list.get(1);
                bottom = list.get(2);
                left = list.get(3);

                // Each label and the pictures of its category use the same variable, which keeps
                // every picture pointing at the card that shows its category name.
                categoryTextViews.get(right).setText(getString(R.string.dog));
                categoryTextViews.get(top).setText(getString(R.string.cat));
                categoryTextViews.get(bottom).setText(getString(R.string.insect));
                categoryTextViews.get(left).setText(getString(R.string.flower));

                // Round 1 holds 20 pictures (5 dog, 4 cat, 5 insect, 6 flower); after shuffling,
                // only positions 1 to 10 are shown, so the mix differs on each play.
                items = new ArrayList<>();
                items.add(new Pair<>(R.drawable.ic_dog, right));
                items.add(new Pair<>(R.drawable.ic_bulldog, right));
                items.add(new Pair<>(R.drawable.ic_dog, right));
                items.add(new Pair<>(R.drawable.ic_dog_2, right));
                items.add(new Pair<>(R.drawable.ic_bulldog, right));

                items.add(new Pair<>(R.drawable.ic_cat, top));
                items.add(new Pair<>(R.drawable.ic_cat_1, top));
                items.add(new Pair<>(R.drawable.ic_cat_3, top));
                items.add(new Pair<>(R.drawable.ic_cat_3, top));

                items.add(new Pair<>(R.drawable.ic_insect, bottom));
                items.add(new Pair<>(R.drawable.ic_insect_2, bottom));
                items.add(new Pair<>(R.drawable.ic_bug, bottom));
                items.add(new Pair<>(R.drawable.ic_insect, bottom));
                items.add(new Pair<>(R.drawable.ic_insect_2, bottom));

                items.add(new Pair<>(R.drawable.ic_flower, left));
                items.add(new Pair<>(R.drawable.ic_flower_2, left));
                items.add(new Pair<>(R.drawable.ic_flower_3, left));
                items.add(new Pair<>(R.drawable.ic_flower_4, left));
                items.add(new Pair<>(R.drawable.ic_flower_2, left));
                items.add(new Pair<>(R.drawable.ic_flower_3, left));
            } else if (currentRound == 2) {

                top = list.get(0);
                right = list.get(1);
                bottom = list.get(2);
                left = list.get(3);

                // Round 2 puts cats, dogs and a tiger under one animal card and holds 18 pictures
                // in total: 6 animals and 4 each of smartphone, TV and insect.
                categoryTextViews.get(top).setText(getString(R.string.tv));
                categoryTextViews.get(right).setText(getString(R.string.smartphone));
                categoryTextViews.get(bottom).setText(getString(R.string.insect));
                categoryTextViews.get(left).setText(getString(R.string.animal));

                items = new ArrayList<>();
                items.add(new Pair<>(R.drawable.ic_cat, left));
                items.add(new Pair<>(R.drawable.ic_cat_2, left));
                items.add(new Pair<>(R.drawable.ic_dog, left));
                items.add(new Pair<>(R.drawable.ic_cat_3, left));
                items.add(new Pair<>(R.drawable.ic_bulldog, left));
                items.add(new Pair<>(R.drawable.ic_tiger, left));

                items.add(new Pair<>(R.drawable.ic_smartphone, right));
                items.add(new Pair<>(R.drawable.ic_smartphone_2, right));
                items.add(new Pair<>(R.drawable.ic_smartphone_3, right));
                items.add(new Pair<>(R.drawable.ic_smartphone_4, right));

                items.add(new Pair<>(R.drawable.ic_tv, top));
                items.add(new Pair<>(R.drawable.ic_tv_2, top));
                items.add(new Pair<>(R.drawable.ic_tv_3, top));
                items.add(new Pair<>(R.drawable.ic_tv_4, top));

                items.add(new Pair<>(R.drawable.ic_bug, bottom));
                items.add(new Pair<>(R.drawable.ic_insect_2, bottom));
                items.add(new Pair<>(R.drawable.ic_insect, bottom));
                items.add(new Pair<>(R.drawable.ic_bug_4, bottom));
            } else {

                // Any round other than 1 or 2 lands here. Round 3 holds 20 pictures, and dog and
                // cat return as separate cards, so the same drawables now answer to different
                // cards than in round 2.
                top = list.get(0);
                right = list.get(1);
                bottom = list.get(2);
                left = list.get(3);

                categoryTextViews.get(top).setText(getString(R.string.vegetable));
                categoryTextViews.get(right).setText(getString(R.string.fruit));
                categoryTextViews.get(bottom).setText(getString(R.string.dog));
                categoryTextViews.get(left).setText(getString(R.string.cat));

                items = new ArrayList<>();
                items.add(new Pair<>(R.drawable.ic_apple, right));
                items.add(new Pair<>(R.drawable.ic_apple_2, right));
                items.add(new Pair<>(R.drawable.ic_orange, right));
                items.add(new Pair<>(R.drawable.ic_lemon, right));
                items.add(new Pair<>(R.drawable.ic_pear, right));
                items.add(new Pair<>(R.drawable.ic_strawberry, right));

                items.add(new Pair<>(R.drawable.ic_beans, top));
                items.add(new Pair<>(R.drawable.ic_cucumber, top));
                items.add(new Pair<>(R.drawable.ic_carrot, top));
                items.add(new Pair<>(R.drawable.ic_carrot_2, top));
                items.add(new Pair<>(R.drawable.ic_eggplant, top));

                items.add(new Pair<>(R.drawable.ic_dog, bottom));
                items.add(new Pair<>(R.drawable.ic_bulldog, bottom));
                items.add(new Pair<>(R.drawable.ic_dog_2, bottom));
                items.add(new Pair<>(R.drawable.ic_dog_2, bottom));
                items.add(new Pair<>(R.drawable.ic_bulldog, bottom));

                items.add(new Pair<>(R.drawable.ic_cat, left));
                items.add(new Pair<>(R.drawable.ic_cat_2, left));
                items.add(new Pair<>(R.drawable.ic_cat_3, left));
                items.add(new Pair<>(R.drawable.ic_cat_1, left));
            }

            // Restoring text colors and clearing animations undoes the round 3 hiding, the round 2
            // blinking and the red and green marks of a failed try.
            wrongAnimationDone = false;
            categoryTextViews.get(R.id.categoryTop_layout).setTextColor(ColorUtils.textColorPrimary);
            categoryTextViews.get(R.id.categoryLeft_layout).setTextColor(ColorUtils.textColorPrimary);
            categoryTextViews.get(R.id.categoryRight_layout).setTextColor(ColorUtils.textColorPrimary);
            categoryTextViews.get(R.id.categoryBottom_layout).setTextColor(ColorUtils.textColorPrimary);

            categoryTextViews.get(R.id.categoryTop_layout).clearAnimation();
            categoryTextViews.get(R.id.categoryLeft_layout).clearAnimation();
            categoryTextViews.get(R.id.categoryRight_layout).clearAnimation();
            categoryTextViews.get(R.id.categoryBottom_layout).clearAnimation();

            // The list is shuffled once it is complete, so which 10 pictures appear, and in what
            // order, changes each round.
            Collections.shuffle(items);
            // The timer starts before the first picture, so the count covers the whole round;
            // startTimer also clears roundEnded.
            startTimer(0);
            nextItem();
            inputLocked = false;
            // Hides the failure icon in case this round follows a failed try.
            wrongView.setVisibility(View.INVISIBLE);
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level58Fragment", true);
        }
    }

    /**
     * Turns the total ticks used over all three rounds into 1 to 5 stars by comparing that total
     * with the sum of the three round limits.
     */
    @Override
    public void calculateStars() {
        // Example with a 100 ms tick: 255 + 270 + 290 = 815 ticks allowed, and 60% of that is 489.
        // So 480 used ticks give 5 stars, while 740 (above 90%, which is 733.5) keep the default
        // of 1.
        int predefinedTime = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        // Each round's score is the elapsedTicks stored by userSucceed or the value stored by
        // passRoundWithMaximum; all three rounds need a stored score before this runs.
        int usedTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        // Default when used time reaches 90% or more of the allowed total.
        starCount = 1;
        // Difference between 0-60%      60% = 5 stars
        if (usedTime < 0.6 * predefinedTime) {
            starCount = 5;
        }
        // Difference between 60-75%     75% = 4 stars
        else if (usedTime < 0.75 * predefinedTime) {
            starCount = 4;
        }
        // Difference between 75-85%     85% = 3 stars
        else if (usedTime < 0.85 * predefinedTime) {
            starCount = 3;
        }
        // Difference between 85-90%     90% = 2 stars
        else if (usedTime < 0.90 * predefinedTime) {
            starCount = 2;
        }
    }

    /**
     * Sets currentRound so that startRound either replays the failed round or, when tryAgain is
     * false, begins again at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // startRound goes through nextRules, which increments currentRound first.
                // Stepping back one replays the same round, while 0 restarts from round 1.
                currentRound = currentRound - 1;
            } else {
                currentRound = 0;
            }
            // Cleared so that the timer task and onClick treat the replay as a live round.
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Prepares the next round's rules and asks the host to show them; the timer and the first
     * picture come from nextRound.
     */
    @Override
    public void startRound() {
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Advances currentRound and sets that round's item count and time limit, along with the
     * header, rule, tap and round texts that startRound passes to the callback.
     */
    private void nextRules() {
        try {
            // Incremented first, so currentRound 0 becomes round 1; restartRound relies on this.
            currentRound++;
            // Reset so that the next nextItem starts at position 1.
            currentItemPosition = 0;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level58_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            if (currentRound == 1) {
                totalItemCount = 10;
                // startTimer reads maxTime, so it must be set here before nextRound starts the
                // timer.
                maxTime = timeLimitRound1;
                // Round 1 shows the level title; later rounds congratulate the player on the round
                // just passed.
                headerText = getLevelTitle();
            } else if (currentRound == 2) {
                totalItemCount = 10;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound2;
            } else if (currentRound == 3) {
                totalItemCount = 10;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound3;
            }
            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            inputLocked = false;
            wrongAnimationDone = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level58Framgent nextRules()");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing this level is not allowed, so a blocked pause is reported as a failed round with
        // its own message.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Records a score for the current round without playing it: 59% of the round limit, just under
     * the 60% bound in calculateStars. Example: with a 255-tick limit, (int)(255 * 0.59) = 150.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            // With no score map, nothing is stored; the if-chain below is the body of this check.
            if (roundScores != null)
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimitRound1 * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitRound2 * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitRound3 * 0.59));
                }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");

            }
        }
    }

    /**
     * Handles every tap on the root view and on the cards. After a failure it waits for the bounce
     * to end and then opens the failed screen; during play it takes one card tap per picture and
     * starts the correct or wrong animation.
     */
    @Override
    public void onClick(View v) {

        try {
            if(!isAdded()) return;

            // After the round has ended, any tap anywhere acts as tap-to-continue, but only once
            // the failure bounce is done.
            if (roundEnded) {
                if(wrongAnimationDone)
                showFailedScreen();
                return;
            }

            if(!roundStarted) return;

            Logger.logTrace("onClick");
            // Only the category cards count as answers; taps on the root view stop here.
            if (!(v instanceof CardView)) return;

            Logger.logTrace("onClick2");
            int direction = v.getId();
            // Input stays locked until nextItem shows the next image, so repeated taps during the
            // slide-out can't count twice.
            if (inputLocked) return;
            inputLocked = true;
            Logger.logTrace("direction: " + direction + " winningDirection: " + winningDirection);
            // The tapped card's layout id is the answer; it must equal the id paired with the
            // picture in items.
            if (winningDirection == direction) {
                animateCorrectChoice(v.getId());
            } else {
                // A wrong answer stops the clock at once; animateWrongChoice then marks the round
                // ended.
                timer.cancel();
                animateWrongChoice(direction);
            }
        } catch (Throwable e) {
            Logger.reportException(e, "Level5Fragment onClick", true);
            // An exception during a tap fails the round instead of leaving it waiting.
            showFailedScreen();
        }

    }

    @Override
    public void onRelease() {
        // Drops the views and the callback and marks the round ended, which also makes a running
        // timer task stop on its next tick; the timer is cancelled directly as well.
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null)
                timer.cancel();
            timer = null;
        } catch (Throwable e) {

        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Takes the host as GameCallback if none is set yet; a host that does not implement it
        // leaves callback null.
        if (callback == null)
            try {
                callback = (GameCallback) context;
            } catch (ClassCastException ex) {
                // The hosting activity does not implement the interface.
            }
    }

    /**
     * Asks the host for the failed screen, with the time-up message after a timeout and the
     * wrong-answer message otherwise, then clears timedOut so a later failure does not reuse it.
     */
    private void showFailedScreen() {
        try {
            if (!this.isAdded()) {
                return;
            }

            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Ends the round as a failure. It paints the tapped card red (unless direction is -1 for a
     * timeout) and the right card green, sets roundEnded and bounces in the failure icon. When the
     * bounce ends, it posts the tap-to-continue prompt and sets wrongAnimationDone, which lets the
     * next tap open the failed screen.
     */
    private void animateWrongChoice(int direction) {
        try {
            if(!isAdded()) return;

            if(direction!=-1){
                categoryTextViews.get(direction).setTextColor(ColorUtils.redBg);
            }
            categoryTextViews.get(winningDirection).setTextColor(ColorUtils.greenBg);
            // Setting roundEnded stops the timer task and sends later taps to the failed-screen
            // path in onClick.
            roundEnded = true;

            // Brought to the front so the icon draws over the picture and the cards.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded()) return;

                        postTapToContinue(0);

                        // If the activity is gone, the flag stays false and taps will not open the
                        // failed screen.
                        if (getActivity() == null) {
                            wrongAnimationDone = false;
                            return;
                        }

                        wrongAnimationDone = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level58Fragment");
        }
    }


    /**
     * Closes a round finished in time. It stops the clock and stores elapsedTicks as the round's
     * score, then either rates the level and shows success after the last round or moves on to the
     * next round's rules.
     */
    private void userSucceed() {
        try {
            // roundEnded is set before cancel so that a timer tick running at the same moment
            // stops without failing the round.
            roundEnded = true;
            timer.cancel();
            roundScores.put(currentRound, elapsedTicks);

            if (currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                startRound();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "userSucceed Level58Fragment", true);
        }
    }

    /**
     * Plays the slide-out toward the tapped card; when it ends, the next picture is shown or,
     * after the last one, the round succeeds.
     */
    private void animateCorrectChoice(int direction) {
        Logger.logTrace("startAnimation()");
        Animation anim = null;
        anim = getDirectionAnimation(direction);

        anim.setDuration(400);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animation.setAnimationListener(null);
                // A time-up during the slide has already failed the round.
                if (!isAdded() || roundEnded) return;

                // currentItemPosition equals totalItemCount once the last picture has been
                // answered. Example with 10: answering picture 10 calls userSucceed, and any
                // earlier one calls nextItem.
                if (currentItemPosition == totalItemCount)
                    userSucceed();
                else
                    nextItem();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        itemImage.startAnimation(anim);
    }

    /**
     * Picks the slide that matches the tapped card; an unknown id falls back to the left slide.
     */
    private Animation getDirectionAnimation(int direction) {
        switch (direction) {
            case R.id.categoryBottom_layout:
                return createSlideDownAnimation();
            case R.id.categoryLeft_layout:
                return createSlideLeftAnimation();
            case R.id.categoryTop_layout:
                return createSlideUpAnimation();
            case R.id.categoryRight_layout:
                return createSlideRightAnimation();
        }
        return createSlideLeftAnimation();
    }

    /**
     * Moves the picture left by half the parent's width while it fades out over 500 ms.
     */
    private Animation createSlideLeftAnimation() {
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -0.5f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        slide.setRepeatCount(0);
        slide.setDuration(500);
        slide.setFillAfter(false);
        slide.setInterpolator(new AccelerateInterpolator());

        AnimationSet as = new AnimationSet(true);
        as.addAnimation(slide);
        as.addAnimation(createFadeOutAnimation());
        return as;
    }

    /**
     * Same as the left slide, but to the right by half the parent's width.
     */
    private Animation createSlideRightAnimation() {
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.5f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slide.setRepeatCount(0);
        slide.setDuration(500);
        slide.setFillAfter(false);
        slide.setInterpolator(new AccelerateInterpolator());
        AnimationSet as = new AnimationSet(true);
        as.addAnimation(slide);
        as.addAnimation(createFadeOutAnimation());
        return as;
    }

    /**
     * Moves the picture up by half the parent's height while it fades out.
     */
    private Animation createSlideUpAnimation() {
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -0.5f);

        slide.setRepeatCount(0);
        slide.setDuration(500);
        slide.setFillAfter(false);
        slide.setInterpolator(new AccelerateInterpolator());
        AnimationSet as = new AnimationSet(true);
        as.addAnimation(slide);
        as.addAnimation(createFadeOutAnimation());
        return as;
    }

    /**
     * Moves the picture down by half the parent's height while it fades out.
     */
    private Animation createSlideDownAnimation() {
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.5f);

        slide.setRepeatCount(0);
        slide.setDuration(500);
        // Only the downward slide keeps its end state. nextItem clears the image animation before
        // starting the next one.
        slide.setFillAfter(true);
        slide.setInterpolator(new AccelerateInterpolator());

        AnimationSet as = new AnimationSet(true);
        as.addAnimation(slide);
        as.addAnimation(createFadeOutAnimation());


        return as;
    }

    /**
     * A 500 ms fade from fully shown to invisible, added to each slide-out so the picture
     * disappears as it moves.
     */
    private Animation createFadeOutAnimation() {
        Animation slide = new AlphaAnimation(1.0f, 0.0f);
        slide.setInterpolator(new AccelerateInterpolator());
        slide.setRepeatCount(0);
        slide.setDuration(500);
        slide.setFillAfter(false);
        return slide;

    }

    /**
     * Builds an alpha animation that runs from the first value to the second and back again,
     * without end, taking the given duration each way.
     */
    private Animation createBlinkAnimation(float from, float to, long duration) {
        Animation blink = new AlphaAnimation(from, to);
        blink.setDuration(duration);
        blink.setInterpolator(new DecelerateInterpolator(0.7f));
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        return blink;
    }

    @Override
    public void onAttach(Activity activity) {
        // Same host lookup as the Context overload, for the older Activity callback; whichever
        // runs first sets callback.
        super.onAttach(activity);
        if (callback == null)
            try {
                callback = (GameCallback) activity;
            } catch (ClassCastException ex) {
                // The hosting activity does not implement the interface.
            }
    }
}
