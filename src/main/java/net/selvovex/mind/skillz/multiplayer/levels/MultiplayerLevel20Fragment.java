/*
 * Runs a three-round multiplayer level on an 84-card grid of 12 rows by 7 columns, where the
 * player must tap every card showing the odd face before making a miss. startRound advances the
 * round counter, picks the rule texts and asks the callback for the intro screen. nextRound then
 * deals the faces, tags the odd cards "winner", queues them in pendingCards and zooms the grid in.
 * onClick removes each found card from that queue; an empty queue zooms the grid out and either
 * starts the next round or, after the last one, sends the elapsed ticks and shows the win waiting
 * screen. A wrong tap reports a failed round and reveals the cards left, and the following tap
 * zooms out and sends the failure.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.animation.ObjectAnimator;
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
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class MultiplayerLevel20Fragment extends MultiplayerLevelFragment implements View.OnClickListener {

    private TextView messageView;
    /**
     * Set only once the miss animation has played or its 900 ms timer has fired. While the level
     * is locked, a tap acts only when this is true, and it is cleared on use so the zoom-out
     * starts once.
     */
    private boolean tapReady = false;
    /**
     * True from advanceStage until the zoom-in listener ends, and again while the grid zooms out
     * after the last odd card is found; card taps are ignored while it is set.
     */
    private boolean busy = false;
    /**
     * Allows picks in the current round; set in advanceStage and cleared by a miss so no later tap
     * in that round is scored.
     */
    private boolean canPick;
    /**
     * Property rotators started for every card in round three; cancelRotations snaps each card
     * back to upright and empties this list.
     */
    private ArrayList<ObjectAnimator> spinAnimators;
    private ArrayList<ObjectAnimator> selectedAnimators;
    private ArrayList<ImageView> cardViews;
    /**
     * Grid indices already given the odd face this round; nextRound clears it, so pickUniqueIndex
     * never marks one card twice.
     */
    private ArrayList<Integer> usedPositions;
    private Animation.AnimationListener roundStartListener;
    private Animation.AnimationListener spinListener;
    private Animation.AnimationListener roundEndListener;
    /**
     * Odd cards still to be found this round. When it becomes empty the round ends, and on a miss
     * it is drained to reveal what was left.
     */
    private Queue<View> pendingCards;
    private CardAnimator cardGrid;
    /**
     * Face drawn over unfound odd cards on a miss; nextRound sets it to match the round's odd
     * face.
     */
    private int wrongFaceRes;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and grid are built only on the first call; later calls reuse rootView and
        // only reset the progress bar and reread the arguments.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level20, container, false);
            initScores();
            levelNumber = 20;
            totalRounds = 3;
            setupViews();
            // maxTime is counted in ticks: 120000 divided by the tick length, so for example an
            // interval of 100 gives 1200 ticks.
            maxTime = 120000 / tickInterval;
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void restartRound(boolean isTryAgain) {
        try {
            super.restartRound(isTryAgain);
            // startRound raises currentRound through advanceStage, so stepping back one here
            // replays the same round on a retry, while zero makes a fresh start begin at round 1.
            if (isTryAgain)
                currentRound--;
            else
                currentRound = 0;
            // Unlocks taps that a miss locked, so the replayed round is scored again.
            isLocked = false;

            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        super.startRound();
        // Resets rotation left from round three before the next stage begins, so cards are upright
        // when dealt again.
        cancelRotations();
        advanceStage();
        // The intro screen gets the texts advanceStage just chose and the delay set in setupViews.
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    private void showWrongFeedback() {
        try {
            if (!isAdded())
                return;

            // The result is now pending and picks stop before finishRound(false) reports the
            // failed round.
            waitingForResults = true;

            canPick = false;
            isLocked = true;
            finishRound(false);

            // After 900 ms a tap is accepted to move on, whether or not the message animation
            // below has finished, and busy is cleared.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tapReady = true;
                    busy = false;
                }
            }, 900);

            messageView.bringToFront();
            messageView.setText(getString(R.string.wrong_upper_two_exclam));

            // Reveal the cards that were still to be found
            int count = pendingCards.size();
            // The size is read once because poll shrinks the queue; each polled card gets the red
            // face, which leaves pendingCards empty.
            for (int i = 0; i < count; i++) {
                ImageView card = (ImageView) pendingCards.poll();
                card.setImageResource(wrongFaceRes);
            }

            Animation animation = BaseLevelFragment.createZoomInAnimation();

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // If the fragment lost its activity during the zoom-in, the chain stops here
                    // and tapping to continue stays disabled.
                    if (getActivity() == null) {
                        tapReady = false;
                        return;
                    }

                    Animation zoomOut = BaseLevelFragment.createZoomOutAnimation();
                    zoomOut.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                // With an activity the player can now tap to continue; without one
                                // the result is sent directly, since no tap can arrive.
                                if (getActivity() != null) {
                                    messageView.setText("");
                                    tapReady = true;
                                } else
                                    finishRoundAndSend();
                            } catch (Throwable e) {
                                Logger.logException(e, "Exception in Level20Fragment on viewTapToContinue.startAnimation");
                            }
                        }
                    });

                    messageView.startAnimation(zoomOut);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

            });

            messageView.startAnimation(animation);
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }

    }

    private void setupViews() {


        usedPositions = new ArrayList<>();
        selectedAnimators = new ArrayList<>();
        pendingCards = new ArrayDeque<>();
        spinAnimators = new ArrayList<>();


        createListeners();

        // Score storage sized for up to 5 entries.
        roundScores = new SparseArray<>(5);

        // Initialize header views
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        messageView = (TextView) rootView.findViewById(R.id.viewWrong);
        messageView.setTypeface(AppPreferences.font);

        // Delay handed to showErrorScreen with every round intro.
        delay = 10_000;

        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        container.setOrientation(LinearLayout.VERTICAL);

        // 84 cards in all; nextRound calls pickUniqueIndex with 0 and 83 to match this size, so
        // changing rows or columns needs those bounds changed as well.
        int rows = 12;
        int columns = 7;
        int totalCards = rows * columns;

        cardViews = new ArrayList<>(totalCards);
        int bgColor = getResources().getColor(R.color.level1_card_background);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity context = getActivity();

        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Rows and cards both use MATCH_PARENT with weight 1, so the container splits its
            // height equally among the 12 rows and each row splits its width among its 7 cards.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1.0f;
            row.setLayoutParams(rowParams);

            for (int c = 0; c < columns; c++) {
                ImageView card = new ImageView(context);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                cardParams.weight = 1;
                cardParams.setMargins(margin, margin, margin, margin);
                // Every card shares the card0 id. onClick uses the id only to tell cards from the
                // background, and tells odd cards apart through their tag.
                card.setId(R.id.card0);
                card.setLayoutParams(cardParams);
                card.setBackgroundColor(bgColor);
                card.setOnClickListener(this);

                cardViews.add(card);
                row.addView(card);
            }
            container.addView(row);
        }

        random = new Random();

        // cardViews is filled row by row, so index r * 7 + c is row r, column c; for example index
        // 10 is row 1, column 3.
        cardGrid = new CardAnimator(rows, columns, cardViews);
        cardGrid.setDuration(400);
        cardGrid.setDelay(400);


        // Initialize background views
        View bgView = rootView.findViewById(R.id.background_layout);
        // The background is clickable so a tap anywhere can continue after a miss; while unlocked,
        // onClick ignores it.
        bgView.setOnClickListener(this);
    }

    private void createListeners() {
        // Used for the zoom-out after a miss: when the grid finishes leaving, rotations are reset,
        // the failed round is sent and the failure waiting screen is shown.
        roundStartListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                waitingForResults = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() != null) {
                    cancelRotations();
                    finishFailedRound();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        spinListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The zoom-in has finished, so card taps are accepted from here on.
                busy = false;
                // In the third round a view rotation is added on top of the property rotation
                // started in nextRound.
                if (currentRound == 3) {
                    for (ImageView card : cardViews) {
                        Animation rotateAnim = new RotateAnimation(0, 360,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        rotateAnim.setInterpolator(new LinearInterpolator());
                        // Each card gets its own period of 4000 to 4999 ms, since nextInt(1000)
                        // yields 0 to 999, so the cards turn at differing speeds.
                        rotateAnim.setDuration(4000 + random.nextInt(1000));
                        rotateAnim.setRepeatCount(Animation.INFINITE);
                        rotateAnim.setRepeatMode(Animation.RESTART);
                        card.startAnimation(rotateAnim);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        roundEndListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Runs once all winners of a round are found. After the last round the time is sent
            // and the player waits for the others; otherwise the next round starts.
            @Override
            public void onAnimationEnd(Animation animation) {
                setCardsVisibility(View.INVISIBLE);
                if (currentRound == totalRounds) {
                    // saveMeCount holds the elapsed ticks that onClick recorded when the last odd
                    // card of the final round was found.
                    sendSaveMeCount();
                    showWaitingWon();
                } else {
                    // busy is cleared here, but advanceStage inside startRound sets it again at
                    // once, so taps stay blocked until the next zoom-in ends.
                    busy = false;
                    startRound();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    private void advanceStage() {
        // Only rounds 1 to 3 pick texts; a higher round keeps the texts of the previous one.
        currentRound++;
        busy = true;
        canPick = true;
        // Leftover odd cards are dropped so the new round counts only its own.
        pendingCards.clear();
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level20_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level20_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level20_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        }

        roundText = getRoundText();
        messageView.setText("");
    }

    private void cancelRotations() {
        try {
            if (spinAnimators != null && spinAnimators.size() > 0) {
                // Each spinner is stopped and its card snapped to 0 degrees by a zero-length
                // animator that is started and then cancelled.
                for (ObjectAnimator animator : spinAnimators) {
                    View card = (View) animator.getTarget();
                    animator.cancel();
                    ObjectAnimator resetAnim = ObjectAnimator.ofFloat(card, "rotation", 0);
                    resetAnim.setDuration(0);
                    resetAnim.start();
                    resetAnim.cancel();
                }
                spinAnimators.clear();
            }
            if (selectedAnimators != null && selectedAnimators.size() > 0) {
                for (ObjectAnimator animator : selectedAnimators) {
                    View card = (View) animator.getTarget();
                    animator.cancel();
                    ObjectAnimator resetAnim = ObjectAnimator.ofFloat(card, "rotation", 0);
                    resetAnim.setDuration(0);
                    resetAnim.start();
                    resetAnim.cancel();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation:");
        }
    }

    @Override
    public void nextRound() {
        isLocked = false;
        tapReady = false;

        setCardsVisibility(View.VISIBLE);
        // Frees all 84 indices for this round's picks.
        usedPositions.clear();

        // Round 1 shows 3 sad faces among 81 happy ones; rounds 2 and 3 show 5 happy faces among
        // 79 sad ones, and round 3 also spins every card.
        if (currentRound == 1) {
            for (ImageView card : cardViews) {
                card.setBackgroundColor(Color.TRANSPARENT);
                card.setImageResource(R.drawable.face_happy);
                // Clearing the previous round's tags matters because onClick treats any non-null
                // tag as an odd card.
                card.setTag(null);
            }


            int winnersCount = 3;

            for (int i = 0; i < winnersCount; i++) {
                int index = pickUniqueIndex(0, 83);
                ImageView c = cardViews.get(index);
                c.setImageResource(R.drawable.face_sad);
                c.setTag("winner");
                pendingCards.add(c);
            }

            wrongFaceRes = R.drawable.face_sad_red;
        } else if (currentRound == 2) {
            for (ImageView card : cardViews) {
                card.setBackgroundColor(Color.TRANSPARENT);
                card.setImageResource(R.drawable.face_sad);
                card.setTag(null);
            }

            int winnersCount = 5;

            for (int i = 0; i < winnersCount; i++) {
                int index = pickUniqueIndex(0, 83);
                ImageView c = cardViews.get(index);
                c.setImageResource(R.drawable.face_happy);
                c.setTag("winner");
                pendingCards.add(c);
            }

            wrongFaceRes = R.drawable.face_happy_red;
        } else if (currentRound == 3) {

            for (ImageView card : cardViews) {
                card.setBackgroundColor(Color.TRANSPARENT);
                card.setImageResource(R.drawable.face_sad);
                card.setTag(null);

                // Property rotation of the whole view; cancelRotations undoes it through the
                // entries in spinAnimators.
                ObjectAnimator rotate = ObjectAnimator.ofFloat(card, "rotation", 0, 360);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setDuration(4000 + random.nextInt(1000));
                rotate.setRepeatCount(ObjectAnimator.INFINITE);
                rotate.setRepeatMode(ObjectAnimator.RESTART);
                rotate.start();

                spinAnimators.add(rotate);
            }

            int winnersCount = 5;

            for (int i = 0; i < winnersCount; i++) {
                int index = pickUniqueIndex(0, 83);
                ImageView c = cardViews.get(index);
                c.setImageResource(R.drawable.face_happy);
                c.setTag("winner");
                pendingCards.add(c);
            }

            wrongFaceRes = R.drawable.face_happy_red;
        }

        // Zooms the dealt grid in; spinListener clears busy when it ends, which opens the cards to
        // taps.
        cardGrid.animate(spinListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    private void setCardsVisibility(int visibility) {
        for (ImageView card : cardViews) {
            card.setVisibility(visibility);
        }
    }

    /**
     * Reports the result first, then shows the screen that waits for the other players after a
     * failure.
     */
    private void finishFailedRound() {
        finishRoundAndSend();
        showWaitingFailed();
    }

    // Picks a random index in [from, to] that was not picked yet in this round
    public int pickUniqueIndex(int from, int to) {
        // nextInt(to - from + 1) + from covers both ends: for 0 and 83 it draws one of 84 values,
        // 0 through 83. A repeat recurses to draw again, which ends soon because nextRound takes
        // at most 5 of the 84 indices per round.
        int index = random.nextInt(to - from + 1) + from;

        if (usedPositions.contains(index))
            return pickUniqueIndex(from, to);

        usedPositions.add(index);
        return index;
    }

    @Override
    public void passRoundWithMaximum() {
    }

    @Override
    public void calculateStars() {
    }

    @Override
    public void onRelease() {
        // References are dropped so the views and animators are not held after release.
        // isLocked blocks any late clicks.
        releaseViews();
        callback = null;
        isLocked = true;
        messageView = null;
        cardGrid = null;

        roundStartListener = null;
        spinListener = null;
        roundEndListener = null;

        if (cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }

        // Each animator group is cancelled inside its own try, so an error in the first group does
        // not skip the second.
        try {
            if (spinAnimators != null) {
                for (ObjectAnimator animator : spinAnimators)
                    animator.cancel();

                spinAnimators.clear();
                spinAnimators = null;
            }
        } catch (Throwable ignored) {
        }

        try {
            if (selectedAnimators != null) {
                if (selectedAnimators.size() > 0) {
                    for (ObjectAnimator animator : selectedAnimators)
                        animator.cancel();

                    selectedAnimators.clear();
                }

                selectedAnimators = null;
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onClick(View view) {
        // While locked after a miss, any tap on a card or the background, once tapReady is set,
        // zooms the grid out to send the failure.
        if (isLocked) {
            if (tapReady) {
                tapReady = false;
                cardGrid.animate(roundStartListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
        } else {
            if (view.getId() != R.id.background_layout) {
                if (canPick && !busy) {
                    Object tag = view.getTag();
                    // A tagged card is an odd one; clearing its tag and image keeps it from
                    // counting twice.
                    if (tag != null) {
                        view.setTag(null);
                        ((ImageView) view).setImageResource(0);
                        pendingCards.remove(view);
                        // Finding the last odd card ends the round: busy blocks taps during the
                        // zoom-out, and in the final round the elapsed ticks are kept as the
                        // result.
                        if (pendingCards.size() == 0) {
                            busy = true;
                            if (currentRound == totalRounds)
                                saveMeCount = elapsedTicks;
                            cardGrid.animate(roundEndListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        }
                    } else {
                        // An untagged card is a miss; locking now sends the taps that follow to
                        // the continue branch above.
                        isLocked = true;
                        canPick = false;
                        showWrongFeedback();
                    }
                }
            }
        }
    }
}
