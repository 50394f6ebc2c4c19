/*
 * Runs multiplayer level 28 as a two-round sliding-tile puzzle on a 3×3 grid, where value 9 stands
 * for the empty cell. Each round, startRound advances the round counter and shows the round's
 * intro screen. nextRound shuffles the board by random legal moves of the blank and styles the
 * tiles. Taps and touches go to onClick, which animates a tile next to the blank into it, swaps
 * the cell contents and calls checkBoard. Each cell's text holds the current board state and its
 * tag holds the value that belongs there, so a solved board is one where every text matches its
 * tag.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Level28Fragment extends MultiplayerLevelFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Background colour for numbered tiles in every round except the last; the last round shows
     * picture pieces instead.
     */
    private static final int highlightColor = AppUtils.ColorUtils.greyDark;

    /**
     * Shows a thumbnail of the target picture, switched per round in nextRound.
     */
    private ImageView hintImageView;

    /**
     * Grid cells keyed 0–8, filled from the shuffled grid in row-major order; only these nine keys
     * are read by the board logic, although key 9 is also stored.
     */
    private SparseArray<TextView> cardViews;
    /**
     * Maps tile number minus one to its picture piece, so tile 1 uses key 0 and tile 8 uses key 7.
     */
    private SparseArray<Integer> cardImages;

    /**
     * Set while a slide animation runs so further taps are ignored until onAnimationEnd clears it.
     */
    private boolean animating = false;

    /**
     * Advances currentRound before choosing texts, so callers must not increment it themselves;
     * round 1 gets the level title and first rule, later rounds get the congratulation header and
     * second rule.
     */
    private void updateRoundTexts() {
        currentRound++;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level28_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level28_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        }

        // Built after the increment so it reflects the round about to be played.
        roundText = getRoundText();
    }

    @Override
    public void calculateStars() {
    }

    @Override
    public void passRoundWithMaximum() {
    }

    /**
     * Builds a solved grid and scrambles it only by sliding the blank, so the result can always be
     * slid back to the solved order.
     */
    private void shuffleBoard() {
        List<Integer> pool = new ArrayList<>();
        // The grid starts solved, 1 to 9 by rows, with 9 in the bottom-right corner as the blank.
        int[][] puzzle = new int[3][3];
        puzzle[0][0] = 1;
        puzzle[0][1] = 2;
        puzzle[0][2] = 3;
        puzzle[1][0] = 4;
        puzzle[1][1] = 5;
        puzzle[1][2] = 6;
        puzzle[2][0] = 7;
        puzzle[2][1] = 8;
        puzzle[2][2] = 9;

        // Shuffle by sliding the blank tile (9) to random neighbouring cells
        for (int i = 0; i < 1000; i++) {
            // These are aliases of the puzzle rows, not copies, so each swap below changes puzzle
            // directly.
            int[] row1 = puzzle[0];
            int[] row2 = puzzle[1];
            int[] row3 = puzzle[2];

            // The scan keeps going after a move, so a blank pushed right to n + 1 is found again
            // and may move once more, and a blank moved down is seen again by the next row's loop;
            // one outer pass can make several moves.
            for (int n = 0; n < 3; n++) {
                if (row1[n] == 9) {
                    // A true result slides the blank sideways within the row; a false result swaps
                    // it with the cell below, since row one has no row above.
                    if (random.nextBoolean()) {
                        if (n == 0) {
                            row1[n] = row1[n + 1];
                            row1[n + 1] = 9;
                        } else if (n == 1) {
                            if (random.nextBoolean()) {
                                row1[n] = row1[n + 1];
                                row1[n + 1] = 9;
                            } else {
                                row1[n] = row1[n - 1];
                                row1[n - 1] = 9;
                            }
                        } else {
                            row1[n] = row1[n - 1];
                            row1[n - 1] = 9;
                        }
                    } else {
                        // Moving the blank down: the tile below rises into row one and row two's
                        // cell becomes the blank.
                        row1[n] = row2[n];
                        row2[n] = 9;
                    }
                }
            }

            // The middle row can move the blank sideways, up or down, so a false first choice
            // flips a second coin between up and down.
            for (int n = 0; n < 3; n++) {
                if (row2[n] == 9) {
                    if (random.nextBoolean()) {
                        if (n == 0) {
                            row2[n] = row2[n + 1];
                            row2[n + 1] = 9;
                        } else if (n == 1) {
                            if (random.nextBoolean()) {
                                row2[n] = row2[n + 1];
                                row2[n + 1] = 9;
                            } else {
                                row2[n] = row2[n - 1];
                                row2[n - 1] = 9;
                            }
                        } else {
                            row2[n] = row2[n - 1];
                            row2[n - 1] = 9;
                        }
                    } else {
                        if (random.nextBoolean()) {
                            row2[n] = row1[n];
                            row1[n] = 9;
                        } else {
                            row2[n] = row3[n];
                            row3[n] = 9;
                        }
                    }
                }
            }

            // The bottom row mirrors the top: sideways, or up, since there is no row below.
            for (int n = 0; n < 3; n++) {
                if (row3[n] == 9) {
                    if (random.nextBoolean()) {
                        if (n == 0) {
                            row3[n] = row3[n + 1];
                            row3[n + 1] = 9;
                        } else if (n == 1) {
                            if (random.nextBoolean()) {
                                row3[n] = row3[n + 1];
                                row3[n + 1] = 9;
                            } else {
                                row3[n] = row3[n - 1];
                                row3[n - 1] = 9;
                            }
                        } else {
                            row3[n] = row3[n - 1];
                            row3[n - 1] = 9;
                        }
                    } else {
                        // Moving the blank up swaps it with the cell in the middle row.
                        row3[n] = row2[n];
                        row2[n] = 9;
                    }
                }
            }
        }

        // Flattens the grid row by row so pool index i lines up with cardViews key i.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                pool.add(puzzle[i][j]);
            }
        }

        // The cell holding 9 is cleared to become the empty cell; every other cell shows its
        // number and, in the last round, its picture piece.
        for (int i = 0; i < 9; i++) {
            int num = pool.get(i);
            if (num == 9) {
                clearCard(cardViews.get(i));
            } else {
                revealCard(cardViews.get(i), num);
            }
        }
    }

    /**
     * The board is solved when each non-blank cell's text equals its tag and the blank cell is the
     * one tagged "9"; the loop stops at the first mismatch.
     */
    private void checkBoard() {
        boolean match = true;

        for (int i = 0; i < 9 && match; i++) {
            TextView textView = cardViews.get(i);
            String tag = textView.getTag().toString();
            String value = textView.getText().toString();
            // An empty text marks the blank cell, which only counts as correct in the position
            // whose tag is "9".
            if (AppUtils.StringUtils.isBlank(value)) {
                if (!"9".equals(tag)) {
                    match = false;
                }
            } else {
                if (!value.equals(tag)) {
                    match = false;
                }
            }
        }

        // The round's score is the elapsed tick count at the moment the board is solved.
        if (match) {
            roundScores.put(currentRound, elapsedTicks);

            // After the last round the tick count is sent as the save-me count and the waiting-won
            // screen is shown; otherwise startRound advances to the next round's intro.
            if (currentRound == totalRounds) {
                saveMeCount = elapsedTicks;
                sendSaveMeCount();
                showWaitingWon();
            } else {
                startRound();
            }
        }
    }

    /**
     * Looks up all views once per inflated layout and registers click and touch handling on the
     * nine grid cells only.
     */
    private void initViews() {
        random = new Random();

        hintImageView = (ImageView) rootView.findViewById(R.id.hint_ImageView);

        cardImages = new SparseArray<>();
        cardImages.put(0, R.drawable.level28_pic_1);
        cardImages.put(1, R.drawable.level28_pic_2);
        cardImages.put(2, R.drawable.level28_pic_3);
        cardImages.put(3, R.drawable.level28_pic_4);
        cardImages.put(4, R.drawable.level28_pic_5);
        cardImages.put(5, R.drawable.level28_pic_6);
        cardImages.put(6, R.drawable.level28_pic_7);
        cardImages.put(7, R.drawable.level28_pic_8);
        cardImages.put(8, R.drawable.level28_pic_9);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // Keys 0–8 follow card1 to card9, matching the row-major order used by shuffleBoard and
        // the cell indices used in onClick.
        cardViews = new SparseArray<>();
        cardViews.put(0, (TextView) rootView.findViewById(R.id.card1));
        cardViews.put(1, (TextView) rootView.findViewById(R.id.card2));
        cardViews.put(2, (TextView) rootView.findViewById(R.id.card3));
        cardViews.put(3, (TextView) rootView.findViewById(R.id.card4));
        cardViews.put(4, (TextView) rootView.findViewById(R.id.card5));
        cardViews.put(5, (TextView) rootView.findViewById(R.id.card6));
        cardViews.put(6, (TextView) rootView.findViewById(R.id.card7));
        cardViews.put(7, (TextView) rootView.findViewById(R.id.card8));
        cardViews.put(8, (TextView) rootView.findViewById(R.id.card9));
        cardViews.put(9, (TextView) rootView.findViewById(R.id.card10));

        for (int i = 0; i < 9; i++) {
            cardViews.get(i).setOnClickListener(this);
            cardViews.get(i).setOnTouchListener(this);
        }
    }

    /**
     * Emptying the text is what marks a cell as blank for onClick and checkBoard.
     */
    private void clearCard(TextView view) {
        view.setText("");
        view.setBackgroundColor(Color.TRANSPARENT);
        view.postInvalidate();
    }

    /**
     * Setting the text is what moves a tile's value; the background only changes its look.
     */
    private void revealCard(TextView view, int number) {
        // The last round draws the matching picture piece, replacing the transparent colour set
        // just before; earlier rounds use the flat highlight colour.
        if (currentRound == totalRounds) {
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setBackgroundResource(cardImages.get(number - 1));
        } else {
            view.setBackgroundColor(highlightColor);
        }
        view.setText(String.valueOf(number));
    }

    /**
     * Keeps the first callback found, so whichever attach overload runs first supplies it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    /**
     * Android calls this Activity overload on older platform versions, so the same lookup is
     * repeated here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    /**
     * Marking the round ended after dropping the callback and views stops the level from acting as
     * an active round.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
    }

    /**
     * Sets the counter one below the wanted round because startRound increments it: keepRounds on
     * round 2 goes to 1 and replays round 2, while a full restart goes to 0 and begins round 1.
     */
    @Override
    public void restartRound(boolean keepRounds) {
        try {
            super.restartRound(keepRounds);

            if (keepRounds) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Shows the intro screen for the new round through the callback, so a callback must be
     * attached before this runs.
     */
    @Override
    public void startRound() {
        super.startRound();
        updateRoundTexts();
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    /**
     * Lays out a fresh shuffled board and then styles it for the current round.
     */
    @Override
    public void nextRound() {
        roundEnded = false;

        shuffleBoard();

        // In the last round the numbers are made transparent, so the player solves by the picture
        // while the hidden text still carries the board state.
        if (currentRound == totalRounds) {
            for (int i = 0; i < 9; i++) {
                cardViews.get(i).setTextColor(Color.TRANSPARENT);
            }
            hintImageView.setImageResource(R.drawable.level28_round2_thumb);
        } else {
            for (int i = 0; i < 9; i++) {
                cardViews.get(i).setTextColor(Color.WHITE);
            }
            hintImageView.setImageResource(R.drawable.level28_round1_thumb);
        }
    }

    /**
     * Slides the tapped tile into the blank only when the tile is an orthogonal neighbour of the
     * blank; other taps do nothing.
     */
    @Override
    public void onClick(final View view) {
        if (animating) {
            return;
        }
        animating = true;
        // Find the blank cell
        int i = 0;
        // Finds the blank cell's index; if no cell is blank, index 0 is used.
        while (i < 9) {
            if (AppUtils.StringUtils.isBlank(cardViews.get(i).getText().toString())) {
                break;
            }
            i++;
        }
        if (i >= 9) {
            i = 0;
        }

        // Tags hold the 1-based home value, so tag "6" gives cell index 5.
        int target = Integer.parseInt(view.getTag().toString()) - 1;

        boolean canMove = true;

        float x = 0;
        float y = 0;

        // For each blank position the allowed targets are its left, right, upper and lower
        // neighbours, and x and y give the tile's move in its own widths and heights toward the
        // blank. For example, with the blank at 4 and target 5, x is -1, so the tile slides one
        // width left into the centre.
        switch (i) {
            case 0:
                if (target == 1) {
                    canMove = true;
                    x = -1;
                    y = 0f;
                } else if (target == 3) {
                    canMove = true;
                    x = 0f;
                    y = -1;
                } else {
                    canMove = false;
                }
                break;
            case 1:
                if (target == 0) {
                    canMove = true;
                    x = 1;
                    y = 0f;
                } else if (target == 2) {
                    canMove = true;
                    x = -1;
                    y = 0f;
                } else if (target == 4) {
                    canMove = true;
                    x = 0f;
                    y = -1;
                } else {
                    canMove = false;
                }
                break;
            case 2:
                if (target == 1) {
                    canMove = true;
                    x = 1;
                    y = 0f;
                } else if (target == 5) {
                    canMove = true;
                    x = 0f;
                    y = -1;
                } else {
                    canMove = false;
                }
                break;
            case 3:
                if (target == 0) {
                    canMove = true;
                    x = 0f;
                    y = 1;
                } else if (target == 4) {
                    canMove = true;
                    x = -1;
                    y = 0f;
                } else if (target == 6) {
                    canMove = true;
                    x = 0f;
                    y = -1;
                } else {
                    canMove = false;
                }
                break;
            case 4:
                if (target == 1) {
                    canMove = true;
                    x = 0f;
                    y = 1;
                } else if (target == 3) {
                    canMove = true;
                    x = 1;
                    y = 0f;
                } else if (target == 5) {
                    canMove = true;
                    x = -1;
                    y = 0f;
                } else if (target == 7) {
                    canMove = true;
                    x = 0f;
                    y = -1;
                } else {
                    canMove = false;
                }
                break;
            case 5:
                if (target == 2) {
                    canMove = true;
                    x = 0f;
                    y = 1;
                } else if (target == 4) {
                    canMove = true;
                    x = 1;
                    y = 0f;
                } else if (target == 8) {
                    canMove = true;
                    x = 0f;
                    y = -1;
                } else {
                    canMove = false;
                }
                break;
            case 6:
                if (target == 3) {
                    canMove = true;
                    x = 0f;
                    y = 1;
                } else if (target == 7) {
                    canMove = true;
                    x = -1;
                    y = 0f;
                } else {
                    canMove = false;
                }
                break;
            case 7:
                if (target == 4) {
                    canMove = true;
                    x = 0f;
                    y = 1;
                } else if (target == 6) {
                    canMove = true;
                    x = 1;
                    y = 0f;
                } else if (target == 8) {
                    canMove = true;
                    x = -1;
                    y = 0f;
                } else {
                    canMove = false;
                }
                break;
            case 8:
                if (target == 5) {
                    canMove = true;
                    x = 0f;
                    y = 1;
                } else if (target == 7) {
                    canMove = true;
                    x = 1;
                    y = 0f;
                } else {
                    canMove = false;
                }
                break;
            default:
                break;
        }

        // A non-neighbour tap releases the animating flag at once so the next tap is accepted.
        if (canMove) {
            // Offsets are fractions of the tapped view's own size, so -1 moves it exactly one cell
            // width or height.
            Animation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, x,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, y);

            // Captured as final so the listener can write into the blank cell once the slide ends.
            final int finalI = i;
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }
                // The slide is visual only; the view returns to its place afterwards, so the
                // contents are swapped here: the blank cell takes the tile's number, the tapped
                // cell is cleared, and then the board is checked.
                @Override public void onAnimationEnd(Animation animation) {
                    revealCard(cardViews.get(finalI), Integer.parseInt(((TextView) view).getText().toString()));
                    clearCard((TextView) view);
                    checkBoard();
                    animating = false;
                }
            });
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(230);
            view.startAnimation(animation);
        } else {
            animating = false;
        }
    }

    /**
     * Inflation and setup happen only while rootView is null, so a reused fragment keeps its views
     * and scores, while the progress bar and arguments are reset on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level28, container, false);

            initScores();

            // totalRounds must be set before any tile is revealed, because revealCard and
            // nextRound compare currentRound with it to choose the last-round look.
            levelNumber = 28;
            totalRounds = 2;

            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Each touch event is handled as a tap, and any call that arrives during a running slide
     * returns at once because of the animating flag.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        onClick(view);
        // Returning false leaves the event unconsumed so the view's own touch handling still runs.
        return false;
    }
}
