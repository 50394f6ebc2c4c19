/*
 * Runs a three-round timed level: a row of two or three colored top cards is shown, and the player
 * must tap the one of four answer cards that holds the set's card1Color. startRound sets up the
 * round's rules and hands the texts to the callback. nextRound fills and shuffles the round's
 * color sets, starts the tick timer and shows the first set. onClick checks each tap against
 * correctCardId and moves through the sets with animations until cardIndex reaches cardsPerRound.
 * A wrong tap or a timeout plays the failure animation, after which the next tap opens the failure
 * screen, and per-round elapsed ticks become stars after round three.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.SquareCardView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Timer fields, progress bar, round state and callback are not declared here and come from
 * BaseLevelFragment; this fragment listens for clicks on the four answer cards and on the root
 * view.
 */
public class Level63Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits are counted in timer ticks, not milliseconds, so they compare directly with
     * elapsedTicks and maxTime; integer division truncates, e.g. a 300 ms tick would give 66 ticks
     * for 20000 ms.
     */
    private final int round1Duration = 20000 / tickInterval;
    private final int round2Duration = 26000 / tickInterval;
    private final int round3Duration = 30000 / tickInterval;

    /**
     * Colors used by the color sets that nextRound builds.
     */
    private final int orangeColor = Color.parseColor("#FF9900");
    private final int yellowColor = Color.parseColor("#FFCB01");//yellow
    private final int darkOrangeColor = Color.parseColor("#FF6501");
    private final int tealColor = Color.parseColor("#32CACB");
    private final int purpleColor = Color.parseColor("#6600CD");
    private final int limeColor = Color.parseColor("#98FD00");
    private final int navyColor = Color.parseColor("#0A1763");

    private final int mintColor = Color.parseColor("#A0E6A1");
    private final int maroonColor = Color.parseColor("#730303");

    private final int mauveColor = Color.parseColor("#AA6D8E");
    private final int plumColor = Color.parseColor("#551839");
    private final int peachColor = Color.parseColor("#FFA455");
    private final int brownOrangeColor = Color.parseColor("#AA4F00");
    private final int sageColor = Color.parseColor("#AABB8E");
    private final int oliveColor = Color.parseColor("#556739");

    /**
     * Recreated by each startTimer call; cancelled on the final correct tap, on a wrong tap and in
     * onRelease.
     */
    private Timer timer;

    /**
     * Filled and shuffled per round by nextRound and read in order through cardIndex, so a round
     * needs at least cardsPerRound + 1 entries.
     */
    private List<CardColorSet> colorSets;

    /**
     * Slid out and back in between sets while the top cards are recolored.
     */
    private View topLayout;

    private SquareCardView leftCard;
    private SquareCardView centerCard;
    private SquareCardView rightCard;

    /**
     * Shown or hidden together with rightCard, depending on whether the set has a rightColor.
     */
    private TextView secondPlusText;

    /**
     * The four answer cards, shuffled in place before each set, so list positions change and the
     * correct card is tracked by view id instead.
     */
    private List<CardView> cardViews;


    /**
     * Id of the card at list position 0 after the shuffle, which is the card that receives
     * card1Color.
     */
    private int correctCardId;
    /**
     * Index into colorSets of the set on screen; prepareNextRules sets it to -1 so that the first
     * showNextCardSet call lands on 0.
     */
    private int cardIndex;
    /**
     * Last cardIndex of the round: a correct tap while cardIndex equals it ends the round, so a
     * value of 5 means six sets are answered (indices 0 to 5).
     */
    private int cardsPerRound;

    private TextView tapToContinueTextView;

    /**
     * Set on each accepted tap, so further taps are ignored until the enter animation ends or a
     * new round resets it.
     */
    private boolean inputLocked;
    /**
     * Becomes true once the failure bounce has finished; until then, taps after the round ends do
     * nothing.
     */
    private boolean wrongAnimationDone;
    /**
     * Set when the timer runs out so that showFailureDialog picks the time-is-up message; cleared
     * there after use.
     */
    private boolean timedOut;

    /**
     * Reports failure to the callback along with the round text; only the second message differs
     * between a timeout and a wrong tap. Does nothing once the fragment is no longer added.
     */
    private void showFailureDialog() {
        try {
            if(!isAdded()) {
                return;
            }
            if(timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_try_again), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level63Fragment setFailedScreen");
        }
    }

    /**
     * Advances cardIndex, reshuffles the answer cards and fixes the new correct card before
     * anything is drawn. With animate, the top row slides out, is recolored when it is off screen
     * and slides back, while each answer card shrinks to nothing, is recolored and grows back.
     * Without animate, everything is colored at once. The caller must make sure that cardIndex + 1
     * is a valid index into colorSets.
     */
    private void showNextCardSet(boolean animate) {
        cardIndex++;

        final CardColorSet set = colorSets.get(cardIndex);
        Collections.shuffle(cardViews);
        // The shuffle puts a random card at position 0, so the correct answer moves between sets.
        correctCardId = cardViews.get(0).getId();

        if(animate) {
            Animation slideOutAnimation = createSlideOutAnimation();
            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // Top cards are recolored only while hidden, after the slide-out has finished.
                    updateCardColors();

                    topLayout.startAnimation(createEnterAnimation());

                    Animation enterAnimation = createEnterAnimation();

                    enterAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            inputLocked = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // The listener on this animation is what sets inputLocked back to false.
                    topLayout.startAnimation(enterAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            topLayout.startAnimation(slideOutAnimation);

            // Each answer card gets its own scale-out animation; position is captured per card for
            // the recolor that runs at its end.
            for(int i=0;i<cardViews.size();i++) {
                final CardView card = cardViews.get(i);
                Animation out = new ScaleAnimation(1,0,1,0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                out.setFillBefore(true);
                out.setFillAfter(true);
                out.setFillEnabled(true);
                out.setDuration(120);
                out.setInterpolator(new DecelerateInterpolator());

                final int position = i;

                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            // Position 0 is the correct card and gets card1Color; position 1 falls
                            // through to card4Color, position 2 gets card2Color and position 3
                            // gets card3Color.
                            if(position == 0) {
                                card.setCardBackgroundColor(set.card1Color);
                            } else if(position == 2) {
                                card.setCardBackgroundColor(set.card2Color);
                            } else  if(position == 3) {
                                card.setCardBackgroundColor(set.card3Color);
                            } else {
                                card.setCardBackgroundColor(set.card4Color);
                            }

                            // Grows the recolored card back from its center over the same 120 ms.
                            Animation  scaleIn= new ScaleAnimation(0,1,0,1,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                            scaleIn.setFillBefore(true);
                            scaleIn.setFillAfter(true);
                            scaleIn.setFillEnabled(true);
                            scaleIn.setDuration(120);
                            scaleIn.setInterpolator(new AccelerateInterpolator());
                            card.startAnimation(scaleIn);
                        } catch (Throwable t) {
                            Logger.logException(t, "Exception in animationEnd1 in Level57Fragment");
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                card.startAnimation(out);
            }
        } else {

            // The path without animation, used for a round's first set, colors the top cards and
            // then the answer cards in list order, so position 0 again gets card1Color.
            updateCardColors();

            cardViews.get(0).setCardBackgroundColor(set.card1Color);
            cardViews.get(1).setCardBackgroundColor(set.card2Color);
            cardViews.get(2).setCardBackgroundColor(set.card3Color);
            cardViews.get(3).setCardBackgroundColor(set.card4Color);

            if(set.rightColor == 0) {
                hideBonusViews();
            } else {
                showBonusViews();
            }
        }
    }



    /**
     * Resets round state and schedules a task every tickInterval ms on the Timer's own thread,
     * first run immediately; ticks is the starting count, which is 0 from nextRound. Any earlier
     * timer is cancelled first so two never count at once.
     */
    private void startTimer(int ticks) {
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = ticks;
        progressBar.setMax(maxTime);

        if(timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // The task stops itself once the round is over or the level is stopped, so round
                // ends and onRelease need not wait for the timer.
                if(roundEnded || isStopped) {
                    cancel();
                    return;
                }


                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Reaching maxTime ends the round by time; e.g. with maxTime 200, the 200th
                // increment triggers it.
                if (elapsedTicks >= maxTime) {
                    cancel();

                    if (!roundEnded) {
                        // Setting max 1, then progress 1 and then 0, leaves the bar empty.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        if(activity == null) {
                            cancel();
                            return;
                        }

                        // The failure animation touches views, so it is posted to the UI thread;
                        // roundEnded is checked again there because a final correct tap may have
                        // ended the round in between.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!roundEnded) {
                                    animateWrongAnswer();
                                    // Set after animateWrongAnswer so that the later tap's
                                    // showFailureDialog picks the time-is-up text.
                                    timedOut = true;
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Stops any top-row slide, starts createRotateAnimation on the correct card, marks the round
     * ended and bounces wrongView in. When the bounce ends, wrongAnimationDone lets the next tap
     * open the failure screen.
     */
    private void animateWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }

            topLayout.clearAnimation();

            for (CardView view : cardViews) {
                if(view.getId() == correctCardId) {
                    view.startAnimation(createRotateAnimation());
                }
            }

            // Once this is set, onClick and the timer task treat every later event as coming after
            // the round.
            roundEnded = true;

            // Raised above the cards so the failure image is not drawn beneath them.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded()) return;

                        postTapToContinue(0);

                        Activity activity = getActivity();
                        if(activity == null) {
                            wrongAnimationDone = false;
                            return;
                        }

                        wrongAnimationDone = true;

                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level63Fragment");
        }
    }

    /**
     * Slides a view in from one parent width to the right back to its place over 250 ms, slowing
     * at the end; fillAfter keeps the end state.
     */
    private Animation createEnterAnimation() {

        Animation slideIn= new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0
        );
        slideIn.setDuration(250);
        slideIn.setInterpolator(new DecelerateInterpolator());
        slideIn.setFillAfter(true);

        return slideIn;
    }

    /**
     * Looks views up once per inflated layout and registers this fragment as click listener on the
     * four answer cards; cardViews starts in card1 to card4 order.
     */
    private void initViews() {

        colorSets = new ArrayList<>();
        secondPlusText = (TextView)rootView.findViewById(R.id.second_plus_textView);

        leftCard = (SquareCardView)rootView.findViewById(R.id.left_imageView);
        centerCard = (SquareCardView)rootView.findViewById(R.id.center_imageView);
        rightCard = (SquareCardView)rootView.findViewById(R.id.right_imageView);
        topLayout = rootView.findViewById(R.id.top_layout);
        wrongView = (ImageView)rootView.findViewById(R.id.viewWrong);

        cardViews = new ArrayList<>();
        cardViews.add((CardView)rootView.findViewById(R.id.card1));
        cardViews.add((CardView)rootView.findViewById(R.id.card2));
        cardViews.add((CardView)rootView.findViewById(R.id.card3));
        cardViews.add((CardView)rootView.findViewById(R.id.card4));

        for(CardView cardView : cardViews) {
            cardView.setOnClickListener(this);
        }

        random = new Random();

        progressBar = (android.widget.ProgressBar)rootView.findViewById(R.id.timeProgressBar);

        tapToContinueTextView = (TextView)rootView.findViewById(R.id.tap_to_continue_text_view);

        // The tap-to-continue label is styled only when the layout contains it.
        if(tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Colors the top cards from the set at cardIndex and shows the third card and the second plus
     * sign only when the set has one. Returns early once the fragment is detached, as an animation
     * can end after the fragment has left.
     */
    private void updateCardColors() {
        try {
            if (!isAdded()) return;
            Activity activity = getActivity();
            if(activity == null) {
                return;
            }

            CardColorSet set = colorSets.get(cardIndex);

            leftCard.setCardBackgroundColor(set.leftColor);
            centerCard.setCardBackgroundColor(set.centerColor);
            rightCard.setCardBackgroundColor(set.rightColor);

            // A rightColor of 0 marks a set with only left and center cards.
            if (set.rightColor == 0) {
                hideBonusViews();
            } else {
                showBonusViews();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Level63Fragment nextItem");
        }
    }

    /**
     * Advances currentRound and sets that round's time limit, card count and texts; round 3 reuses
     * the first rule text but has more cards. It resets cardIndex to -1, so it must run before
     * nextRound shows the first set. restartRound lowers currentRound first so that this lands on
     * the intended round.
     */
    private void prepareNextRules() {
        try {
            cardIndex = -1;

            currentRound++;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // Round 1 uses the level title as its header; later rounds use the congratulation
            // text.
            if (currentRound == 1) {
                headerText = getLevelTitle();
                maxTime = round1Duration;
                cardsPerRound = 5;
                ruleText = getString(R.string.level63_rule_1);
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = round2Duration;
                cardsPerRound = 5;
                ruleText = getString(R.string.level63_rule_2);
            } else {
                headerText = getString(R.string.success_congrats);
                maxTime = round3Duration;
                cardsPerRound = 7;
                ruleText = getString(R.string.level63_rule_1);
            }
            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            inputLocked = false;
            wrongAnimationDone = false;
        } catch(Throwable t) {
            Logger.logException(t, "Level63Framgent nextRules()");
        }
    }

    /**
     * Moves a view left by one parent width over 200 ms while speeding up; fillAfter keeps it off
     * screen until the enter animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        Animation slideOut = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, -1,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0
        );
        slideOut.setRepeatCount(0);
        slideOut.setDuration(200);
        slideOut.setFillAfter(true);
        slideOut.setInterpolator(new AccelerateInterpolator());

        return slideOut;
    }

    /**
     * Pausing counts as failing, so the failure screen is shown with the cannot-be-paused message.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Handles taps on the answer cards and on the root view. After the round ends, a tap opens the
     * failure screen once the bounce is over. Otherwise a card tap locks input and is checked by
     * view id against correctCardId. A correct tap either shows the next set or, when cardIndex
     * equals cardsPerRound, stores elapsedTicks as the round score and moves on. A wrong tap stops
     * the timer and plays the failure animation.
     */
    @Override
    public void onClick(View v) {
        try {
            if(!isAdded()) {
                return;
            }

            if(roundEnded) {
                if(wrongAnimationDone) {
                    showFailureDialog();
                }
                return;
            }
            // Taps on the root view also reach this point, but they only matter after a round has
            // ended.
            if(!(v instanceof CardView)) {
                return;
            }

            if(inputLocked) {
                return;
            }

            inputLocked = true;

            boolean correct = v.getId() == correctCardId;

            if(correct) {
                // For example, in round 3 with cardsPerRound 7, the correct tap on the eighth set
                // (cardIndex 7) ends the round.
                if(cardIndex == cardsPerRound) {
                    roundEnded = true;
                    timer.cancel();

                    // Fewer ticks means a faster round and a better result in calculateStars.
                    roundScores.put(currentRound, elapsedTicks);

                    // After the last round, stars come from all stored scores; otherwise
                    // startRound shows the next round's rules.
                    if(currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    showNextCardSet(true);
                }
            } else {
                timer.cancel();
                animateWrongAnswer();
            }
        } catch (Throwable t) {
            // Any failure while handling a tap is reported and treated as a lost round.
            Logger.reportException(t, "Level63Fragment onClick", true);
            showFailureDialog();
        }
    }

    /**
     * Inflates and initializes only on the first call, so a returning fragment keeps its views and
     * scores; the progress bar is reset and the arguments are handled on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {

            initScores();

            levelNumber = 63;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level63, container, false);//use the custom layout

            rootView.setOnClickListener(this);


            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Used for sets whose rightColor is not 0.
     */
    public void showBonusViews() {
        secondPlusText.setVisibility(View.VISIBLE);
        rightCard.setVisibility(View.VISIBLE);
    }

    public void hideBonusViews() {
        secondPlusText.setVisibility(View.GONE);
        rightCard.setVisibility(View.GONE);
    }

    @Override
    public void calculateStars() {
        // The thresholds are fractions of all three rounds' ticks. In milliseconds the total is
        // roughly 76 000. Up to about 30 400 ms gives 5 stars, under 41 800 ms gives 4, under 53
        // 200 ms gives 3, under 60 800 ms gives 2, and anything else gives 1. Scores for rounds 1
        // to 3 must all be stored before this runs.
        int totalDuration = round1Duration + round2Duration + round3Duration;
        int totalElapsed = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        // For example, with tick limits of 200, 260 and 300 the total is 760: 304 ticks or fewer
        // gives 5 stars, and 600 gives 2 because it is under 608 but not under 532.
        if(totalElapsed <= 0.4 * totalDuration) {
            starCount = 5;
        } else if(totalElapsed < 0.55 * totalDuration) {
            starCount = 4;
        } else if(totalElapsed < 0.7 * totalDuration) {
            starCount = 3;
        } else if(totalElapsed < 0.8 * totalDuration) {
            starCount = 2;
        }
    }

    /**
     * With tryAgain, currentRound is lowered so that prepareNextRules brings it back to the same
     * round; otherwise it is set to 0 and the level begins again at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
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

    /**
     * Only prepares the round's settings and asks the callback to show the rules screen; it
     * neither starts the timer nor colors the cards, which nextRound does.
     */
    @Override
    public void startRound() {

        prepareNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Rebuilds the color set list for currentRound and shuffles it so the order differs on each
     * attempt, then starts the timer from zero and shows the first set without animation. Round 2
     * has exactly six sets, each with a rightColor, which matches its cardsPerRound of 5. Rounds 1
     * and 3 use the same ten sets, all with rightColor 0.
     */
    @Override
    public void nextRound() {

        try {
            colorSets.clear();

            if (currentRound == 1) {
                colorSets.add(new CardColorSet(Color.RED, Color.BLUE, 0, purpleColor, Color.CYAN, Color.YELLOW, Color.GREEN));
                colorSets.add(new CardColorSet(Color.RED, Color.YELLOW, 0, orangeColor, Color.CYAN, limeColor, Color.GREEN));
                colorSets.add(new CardColorSet(Color.YELLOW, Color.BLUE, 0, Color.GREEN, Color.CYAN, orangeColor, Color.RED));
                colorSets.add(new CardColorSet(Color.YELLOW, orangeColor, 0, yellowColor, Color.WHITE, Color.CYAN, Color.RED));
                colorSets.add(new CardColorSet(Color.RED, orangeColor, 0, darkOrangeColor, Color.YELLOW, limeColor, Color.RED));
                colorSets.add(new CardColorSet(Color.BLUE, Color.GREEN, 0, tealColor, Color.GRAY, yellowColor, AppUtils.ColorUtils.deepPurpleDark));
                colorSets.add(new CardColorSet(Color.GREEN, Color.YELLOW, 0, limeColor, Color.GRAY, orangeColor, Color.RED));
                colorSets.add(new CardColorSet(Color.BLUE, Color.BLACK, 0, navyColor, AppUtils.ColorUtils.greyDark, purpleColor, AppUtils.ColorUtils.greenBg));

                colorSets.add(new CardColorSet(Color.BLACK, Color.RED, 0, maroonColor, navyColor, orangeColor, Color.RED));
                colorSets.add(new CardColorSet(Color.WHITE, Color.GREEN, 0, mintColor, navyColor, Color.parseColor("#757575"), Color.WHITE));
            } else if(currentRound == 2) {
                colorSets.add(new CardColorSet(Color.BLUE, Color.RED, Color.WHITE, mauveColor, Color.CYAN, purpleColor, navyColor));
                colorSets.add(new CardColorSet(Color.RED, Color.BLUE, AppUtils.ColorUtils.greyDark, plumColor, Color.parseColor("#B71C1C"), AppUtils.ColorUtils.deepOrangeBg, navyColor));
                colorSets.add(new CardColorSet(Color.YELLOW, Color.RED, Color.WHITE, peachColor, AppUtils.ColorUtils.redBg, purpleColor, Color.parseColor("#B71C1C")));
                colorSets.add(new CardColorSet(Color.RED, Color.YELLOW, AppUtils.ColorUtils.greyDark, brownOrangeColor, Color.CYAN, purpleColor, navyColor));
                colorSets.add(new CardColorSet(Color.BLUE, Color.YELLOW, Color.WHITE, sageColor, Color.parseColor("#4CAF50"), Color.parseColor("#29B6F6"), navyColor));
                colorSets.add(new CardColorSet(Color.YELLOW, Color.BLUE, AppUtils.ColorUtils.greyDark, oliveColor, Color.parseColor("#00796B"), purpleColor, navyColor));

            } else {
                colorSets.add(new CardColorSet(Color.RED, Color.BLUE, 0, purpleColor, Color.CYAN, Color.YELLOW, Color.GREEN));
                colorSets.add(new CardColorSet(Color.RED, Color.YELLOW, 0, orangeColor, Color.CYAN, limeColor, Color.GREEN));
                colorSets.add(new CardColorSet(Color.YELLOW, Color.BLUE, 0, Color.GREEN, Color.CYAN, orangeColor, Color.RED));
                colorSets.add(new CardColorSet(Color.YELLOW, orangeColor, 0, yellowColor, Color.WHITE, Color.CYAN, Color.RED));
                colorSets.add(new CardColorSet(Color.RED, orangeColor, 0, darkOrangeColor, Color.YELLOW, limeColor, Color.RED));
                colorSets.add(new CardColorSet(Color.BLUE, Color.GREEN, 0, tealColor, Color.GRAY, yellowColor, AppUtils.ColorUtils.deepPurpleDark));
                colorSets.add(new CardColorSet(Color.GREEN, Color.YELLOW, 0, limeColor, Color.GRAY, orangeColor, Color.RED));
                colorSets.add(new CardColorSet(Color.BLUE, Color.BLACK, 0, navyColor, AppUtils.ColorUtils.greyDark, purpleColor, AppUtils.ColorUtils.greenBg));

                colorSets.add(new CardColorSet(Color.BLACK, Color.RED, 0, maroonColor, navyColor, orangeColor, Color.RED));
                colorSets.add(new CardColorSet(Color.WHITE, Color.GREEN, 0, mintColor, navyColor, Color.parseColor("#757575"), Color.WHITE));
            }
            Collections.shuffle(colorSets);

            wrongAnimationDone = false;

            // The timer starts before the first set is shown; showNextCardSet then moves cardIndex
            // from -1 to 0.
            startTimer(0);
            showNextCardSet(false);

            inputLocked = false;

        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level63Fragment", true);
        }
    }

    /**
     * Stores 40% of the current round's limit as its score, so rounds passed this way sum to no
     * more than the 5-star threshold. With limits of 200, 260 and 300 ticks, it stores 80, 104 and
     * 120, totalling 304, which is exactly 0.4 of 760.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (0.4 * round1Duration));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (0.4 * round2Duration));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (0.4 * round3Duration));
                }
            }
        }catch(Throwable throwable) {
            try {
                Logger.logException(throwable, "Exception in passRoundWithMaximum in Level63Fragment");
            } catch(Throwable t) {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level63Fragment");
            }
        }
    }

    /**
     * Drops the views and the callback, and sets roundEnded so that a pending timer task cancels
     * itself; the timer is then cancelled and dropped as well.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if(timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable t) {
            // Do nothing
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Takes the host as GameCallback only if no callback is set yet and the host implements the
     * interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (callback == null && context instanceof GameCallback)
            callback = (GameCallback) context;
    }

    /**
     * Applies the same rule as the Context overload, so a callback that is already set is kept.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback)
            callback = (GameCallback) activity;

    }

    /**
     * One puzzle: left, center and optional right top colors, plus the colors for the four answer
     * cards, of which card1Color goes on the correct card. A rightColor of 0 hides the third top
     * card and the second plus sign.
     */
    class CardColorSet {

        public int leftColor;
        public int centerColor;
        public int rightColor;
        public int card1Color;
        public int card2Color;
        public int card3Color;
        public int card4Color;

        public CardColorSet(int leftColor, int centerColor, int rightColor, int card1Color, int card2Color, int card3Color, int card4Color) {
            this.leftColor = leftColor;
            this.centerColor = centerColor;
            this.rightColor = rightColor;
            this.card1Color = card1Color;
            this.card2Color = card2Color;
            this.card3Color = card3Color;
            this.card4Color = card4Color;
        }
    }
}
