/*
 * Runs a two-round 3x3 sliding-tile puzzle whose numbers are hidden, so tiles are told apart by
 * fill color alone. onCreateView builds the grid once; startRound sets the round's texts and time
 * limit and asks the callback to show them; nextRound shuffles the tiles and starts a
 * java.util.Timer that counts ticks toward maxTime. Each tap slides a tile next to the blank cell
 * with a short animation, then checkSolved compares every cell's text with its tag. A solved grid
 * records the tick count as the round score and either starts the next round or rates both rounds
 * in stars, while running out of ticks reports failure instead.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class SlidingNumberFragment extends BaseLevelFragment implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Round limits are in ticks rather than milliseconds: 80 s divided by the inherited tick
	 * interval, so a 100 ms tick gives 800 ticks here and 850 for the second round's 85 s.
	 */
	private final int firstRoundTime = 80_000 / tickInterval;
	private final int secondRoundTime = 85_000 / tickInterval;

	/**
	 * Grid cells by position, row-major 0 to 8; each cell's tag is its 1-based position and its
	 * text is the number currently on it, blank for the empty cell.
	 */
	private SparseArray<TextView> cardViews;
	private ImageView hintImage;
	/**
	 * Set while a tile slides or after a solve; onClick ignores taps while it is true.
	 */
	private boolean inputLocked = false;
	/**
	 * Keyed by tile number, light to dark; reverseColors holds the same shades in the opposite
	 * order for the last round.
	 */
	private SparseArray<Integer> forwardColors;
	private SparseArray<Integer> reverseColors;
	private Timer timer;
	/**
	 * True from startTimer until a solve or the next round is prepared; onLevelStop leaves it set
	 * so onPauseBlocked can resume the count.
	 */
	private boolean timerRunning;

	/**
	 * Counts from startTicks, which is 0 for a new round and the saved count when resuming; any
	 * previous Timer is cancelled first so only one task advances elapsedTicks.
	 */
	private void startTimer(final int startTicks) {
		inputLocked = false;
		timerRunning = true;
		this.elapsedTicks = startTicks;
		progressBar.setMax(maxTime);
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// roundEnded is set by a solve or by onRelease, so the task stops itself without
				// touching the views.
				if (roundEnded || isStopped) {
					this.cancel();
					return;
				}
				elapsedTicks++;
				progressBar.setProgress(elapsedTicks);
				// At the limit the task cancels itself and, if no solve came in, empties the bar
				// and hands the failure to the UI thread, where roundEnded is checked again
				// because a solve can land between the two checks.
				if (elapsedTicks >= maxTime) {
					this.cancel();
					if (!roundEnded) {
						progressBar.setMax(1);
						progressBar.setProgress(1);
						progressBar.setProgress(0);

						Activity activity = getActivity();
						// Without an attached activity no failure screen can be shown, so the
						// count just stops.
						if (activity == null) {
							cancel();
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!roundEnded) {
										showFailed();
									}
								}
							});
						}
					}
				}
			}
		}, 0, tickInterval);
	}

	/**
	 * Solved means each of the nine cells shows its own tag, with the blank cell sitting at tag 9;
	 * the first mismatch ends the scan.
	 */
	private void checkSolved() {
		boolean isSolved = true;
		for (int i = 0; i < 9; i++) {
			final TextView textView = cardViews.get(i);
			final String text = textView.getText().toString();
			if (AppUtils.StringUtils.isBlank(text)) {
				if (!"9".equals(textView.getTag().toString())) {
					isSolved = false;
					break;
				}
			} else {
				if (!text.equals(textView.getTag().toString())) {
					isSolved = false;
					break;
				}
			}
		}
		if (isSolved) {
			inputLocked = true;
			roundEnded = true;
			timerRunning = false;
			// The score is the number of ticks taken, so lower is better; calculateStars reads
			// rounds 1 and 2 from roundScores.
			roundScores.put(currentRound, elapsedTicks);
			timer.cancel();
			progressBar.setProgress(0);
			// After a one-second pause the final round leads to the success screen and an earlier
			// one to startRound; once released the callback is null and nothing happens.
			UiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (callback == null) {
						return;
					}
					if (currentRound == totalRounds) {
						calculateStars();
						callback.showSuccessScreen(getBeFasterMessage(), starCount);
					} else {
						startRound();
					}
				}
			}, 1000);
		}
	}

	private void initViews() {
		hintImage = (ImageView) rootView.findViewById(R.id.hint_ImageView);
		random = new Random();
		forwardColors = new SparseArray<>(9);
		forwardColors.put(0, Color.parseColor("#FBE9E7"));
		forwardColors.put(1, Color.parseColor("#FFCCBC"));
		forwardColors.put(2, Color.parseColor("#FFAB91"));
		forwardColors.put(3, Color.parseColor("#FF7043"));
		forwardColors.put(4, Color.parseColor("#FF5722"));
		forwardColors.put(5, Color.parseColor("#BF360C"));
		forwardColors.put(6, Color.parseColor("#942503"));
		forwardColors.put(7, Color.parseColor("#631700"));
		forwardColors.put(8, Color.parseColor("#210800"));

		reverseColors = new SparseArray<>(9);
		reverseColors.put(8, Color.parseColor("#FBE9E7"));
		reverseColors.put(7, Color.parseColor("#FFCCBC"));
		reverseColors.put(6, Color.parseColor("#FFAB91"));
		reverseColors.put(5, Color.parseColor("#FF7043"));
		reverseColors.put(4, Color.parseColor("#FF5722"));
		reverseColors.put(3, Color.parseColor("#BF360C"));
		reverseColors.put(2, Color.parseColor("#942503"));
		reverseColors.put(1, Color.parseColor("#631700"));
		reverseColors.put(0, Color.parseColor("#210800"));
		progressBar = ((ProgressBar) rootView.findViewById(R.id.timeProgressBar));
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
		// Only the nine grid cells get listeners; text is transparent and one unit tall so the
		// numbers stay hidden while still holding the state that onClick and checkSolved read.
		for (int i = 0; i < 9; i++) {
			cardViews.get(i).setOnClickListener(this);
			cardViews.get(i).setOnTouchListener(this);
			cardViews.get(i).setTextColor(Color.TRANSPARENT);
			cardViews.get(i).setTextSize(1);
		}
	}

	/**
	 * Blank text is what marks the empty cell for onClick and checkSolved, so clearing the text
	 * matters as much as removing the background.
	 */
	private void clearCard(TextView textView) {
		textView.setText("");
		textView.setBackground(null);
		textView.postInvalidate();
	}

	/**
	 * The last round draws from reverseColors, so tile 1 is dark there and light in round one;
	 * number must be a key of the color maps (0 to 8), or unboxing the missing color fails.
	 */
	private void showCard(TextView textView, int number) {
		SparseArray<Integer> colors;
		if (currentRound == totalRounds) {
			colors = reverseColors;
		} else {
			colors = forwardColors;
		}
		int color = colors.get(number);
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{color, color});
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setCornerRadius(0f);
		gradientDrawable.setStroke(3, Color.BLACK);
		textView.setBackground(gradientDrawable);
		textView.setText(String.valueOf(number));
	}

	/**
	 * Advances currentRound and fills the texts and time limit that startRound shows; round 1 uses
	 * the level title and the 80 s limit, any later round a congratulation header and the 85 s
	 * limit.
	 */
	private void prepareNextRound() {
		try {
			inputLocked = false;
			timerRunning = false;
			currentRound++;

			if (currentRound == 1) {
				headerText = getLevelTitle();
				ruleText = getString(R.string.level52_rule_1);
				tapToContinueText = getString(R.string.level33_tap_to_continue);
				maxTime = firstRoundTime;
			} else {
				headerText = getString(R.string.success_congrats);
				maxTime = secondRoundTime;
				ruleText = getString(R.string.level52_rule_2);
				tapToContinueText = getString(R.string.level33_tap_to_continue);
			}

			roundText = getRoundText();
		} catch (Throwable t) {
			Logger.reportException(t, "Level28Fragment nextRules()", true);
		}
	}

	private void showFailed() {
		try {
			if (!isAdded()) {
				return;
			}
			timer.cancel();
			headerText = getString(R.string.you_failed_upper);
			String bodyText = getString(R.string.time_is_up);
			ruleText = bodyText;
			tapToContinueText = "";
			callback.showFailed(headerText, bodyText, tapToContinueText, getRoundText());
		} catch (Throwable t) {
			Logger.logException(t, "setFailed Level52Fragment");
		}
	}

	/**
	 * Starts from the solved grid, applies 1000 steps of random blank moves, then writes the
	 * result row-major onto the cells.
	 */
	private void shuffleCards() {
		List<Integer> cardNumbers = new ArrayList<>();
		// 9 marks the empty cell; random moves of it keep the puzzle solvable
		int[][] grid = new int[3][3];
		grid[0][0] = 1;
		grid[0][1] = 2;
		grid[0][2] = 3;
		grid[1][0] = 4;
		grid[1][1] = 5;
		grid[1][2] = 6;
		grid[2][0] = 7;
		grid[2][1] = 8;
		grid[2][2] = 9;
		// In one step the blank can move more than once: after a swap to the right the same row
		// scan meets it again, and a move down from row 1 is met again by the row 2 scan.
		for (int step = 0; step < 1000; step++) {
			int[] row1 = grid[0];
			int[] row2 = grid[1];
			int[] row3 = grid[2];
			for (int i = 0; i < row1.length; i++) {
				if (row1[i] == 9) {
					if (random.nextBoolean()) {
						if (i == 0) {
							row1[i] = row1[i + 1];
							row1[i + 1] = 9;
						} else if (i == 1) {
							if (random.nextBoolean()) {
								row1[i] = row1[i + 1];
								row1[i + 1] = 9;
							} else {
								row1[i] = row1[i - 1];
								row1[i - 1] = 9;
							}
						} else {
							row1[i] = row1[i - 1];
							row1[i - 1] = 9;
						}
					} else {
						row1[i] = row2[i];
						row2[i] = 9;
					}
				}
			}

			for (int i = 0; i < row2.length; i++) {
				if (row2[i] == 9) {
					if (random.nextBoolean()) {
						if (i == 0) {
							row2[i] = row2[i + 1];
							row2[i + 1] = 9;
						} else if (i == 1) {
							if (random.nextBoolean()) {
								row2[i] = row2[i + 1];
								row2[i + 1] = 9;
							} else {
								row2[i] = row2[i - 1];
								row2[i - 1] = 9;
							}
						} else {
							row2[i] = row2[i - 1];
							row2[i - 1] = 9;
						}
					} else {
						// A middle-row blank moves up or down with equal chance.
						if (random.nextBoolean()) {
							row2[i] = row1[i];
							row1[i] = 9;
						} else {
							row2[i] = row3[i];
							row3[i] = 9;
						}
					}
				}
			}

			for (int i = 0; i < row3.length; i++) {
				if (row3[i] == 9) {
					if (random.nextBoolean()) {
						if (i == 0) {
							row3[i] = row3[i + 1];
							row3[i + 1] = 9;
						} else if (i == 1) {
							if (random.nextBoolean()) {
								row3[i] = row3[i + 1];
								row3[i + 1] = 9;
							} else {
								row3[i] = row3[i - 1];
								row3[i - 1] = 9;
							}
						} else {
							row3[i] = row3[i - 1];
							row3[i - 1] = 9;
						}
					} else {
						// A bottom-row blank can only move up.
						row3[i] = row2[i];
						row2[i] = 9;
					}
				}
			}
		}

		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid[i].length; j++) {
				cardNumbers.add(grid[i][j]);
			}
		}
		// Number 9 is drawn as the empty cell, every other number as a colored tile.
		for (int count = 0; count < 9; count++) {
			int number = cardNumbers.get(count);
			if (number == 9) {
				clearCard(cardViews.get(count));
			} else {
				showCard(cardViews.get(count), number);
			}
		}
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		// Resumes the tick count where it stood if a round was in progress; startTimer also clears
		// inputLocked.
		if (timerRunning) {
			startTimer(elapsedTicks);
		}
	}

	@Override
	public void calculateStars() {
		// Compares the sum of both round scores with fractions of the total allowed ticks; with a
		// 100 ms tick the total is 1650, so a sum under 990 gives five stars, under 1155 four,
		// under 1320 three, under 1485 two, anything else one. Scores for rounds 1 and 2 must both
		// be present.
		int totalPossibleScore = firstRoundTime + secondRoundTime;
		int totalRoundsScore = roundScores.get(1) + roundScores.get(2);
		starCount = 1;
		if (totalRoundsScore < totalPossibleScore * 0.6) {
			starCount = 5;
		} else if (totalRoundsScore < totalPossibleScore * 0.7) {
			starCount = 4;
		} else if (totalRoundsScore < totalPossibleScore * 0.8) {
			starCount = 3;
		} else if (totalRoundsScore < totalPossibleScore * 0.9) {
			starCount = 2;
		}
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			// Stepping currentRound back lets the increment in prepareNextRound land on the same
			// round again; without tryAgain play restarts at round 1.
			if (tryAgain) {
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
		// Only shows the round's message; shuffling and the timer are left to nextRound.
		prepareNextRound();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	@Override
	public void nextRound() {
		// The hint thumbnail matches the round, and roundEnded is cleared before startTimer so the
		// new task does not cancel itself on its first tick.
		shuffleCards();
		if (currentRound == totalRounds) {
			hintImage.setImageResource(R.drawable.level52_round2_thumb);
		} else {
			hintImage.setImageResource(R.drawable.level52_round1_thumb);
		}
		roundEnded = false;
		startTimer(0);
	}

	@Override
	public void passRoundWithMaximum() {
		try {
			// Records 60% of the current round's limit, truncated to whole ticks, as its score:
			// with 800 ticks that is 480.
			if (roundScores != null) {
				if (currentRound == 1) {
					roundScores.put(1, (int) (firstRoundTime * 0.60));
				} else if (currentRound == 2) {
					roundScores.put(2, (int) (secondRoundTime * 0.60));
				}
			}
		} catch (Throwable t) {
			try {
				Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
			} catch (Throwable t2) {
				Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
			}
		}
	}

	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		// Setting roundEnded makes a running timer task cancel itself, and the null callback stops
		// a pending solve from advancing.
		roundEnded = true;
		try {
			if (timer != null) {
				timer.cancel();
			}
		} catch (Throwable t) {}
		timer = null;
	}

	@Override
	public void onLevelStop() {
		// Only cancels the timer; timerRunning and elapsedTicks are kept, so onPauseBlocked can
		// resume from the same count.
		super.onLevelStop();
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Takes the host as GameCallback only if none is set yet; the Activity overload below does
		// the same.
		if (callback == null && activity instanceof GameCallback) {
			callback = (GameCallback) activity;
		}
	}

	@Override
	public void onClick(View view) {
		// Moves the tapped tile into the blank cell when the two are neighbors.
		if (inputLocked) {
			return;
		}
		inputLocked = true;
		final TextView cardView = (TextView) view;
		// The blank cell is found by its empty text; if no cell is blank the index stays 0.
		int cardIndex = 0;
		for (int i = 0; i < 9; i++) {
			final TextView textView = cardViews.get(i);
			final String text = textView.getText().toString();
			if (AppUtils.StringUtils.isBlank(text)) {
				cardIndex = i;
				break;
			}
		}

		// The tag gives the tapped cell's 0-based position.
		int clickedIndex = Integer.parseInt(view.getTag().toString()) - 1;
		boolean canAnimate = true;
		float toXDelta = 0;
		float toYDelta = 0;
		// Each case lists the cells beside the blank and the direction the tile must slide, in its
		// own widths and heights: with the blank at 4 and a tap on 5, the tile slides left one
		// width (toXDelta -1). A tap on the blank itself or a distant cell leaves canAnimate
		// false.
		switch (cardIndex) {
			case 0:
				if (clickedIndex == 1) {
					toXDelta = -1;
				} else if (clickedIndex == 3) {
					toYDelta = -1;
				} else {
					canAnimate = false;
				}
				break;
			case 1:
				if (clickedIndex == 0) {
					toXDelta = 1;
				} else if (clickedIndex == 2) {
					toXDelta = -1;
				} else if (clickedIndex == 4) {
					toYDelta = -1;
				} else {
					canAnimate = false;
				}
				break;
			case 2:
				if (clickedIndex == 1) {
					toXDelta = 1;
				} else if (clickedIndex == 5) {
					toYDelta = -1;
				} else {
					canAnimate = false;
				}
				break;
			case 3:
				if (clickedIndex == 0) {
					toYDelta = 1;
				} else if (clickedIndex == 4) {
					toXDelta = -1;
				} else if (clickedIndex == 6) {
					toYDelta = -1;
				} else {
					canAnimate = false;
				}
				break;
			case 4:
				if (clickedIndex == 1) {
					toYDelta = 1;
				} else if (clickedIndex == 3) {
					toXDelta = 1;
				} else if (clickedIndex == 5) {
					toXDelta = -1;
				} else if (clickedIndex == 7) {
					toYDelta = -1;
				} else {
					canAnimate = false;
				}
				break;
			case 5:
				if (clickedIndex == 2) {
					toYDelta = 1;
				} else if (clickedIndex == 4) {
					toXDelta = 1;
				} else if (clickedIndex == 8) {
					toYDelta = -1;
				} else {
					canAnimate = false;
				}
				break;
			case 6:
				if (clickedIndex == 3) {
					toYDelta = 1;
				} else if (clickedIndex == 7) {
					toXDelta = -1;
				} else {
					canAnimate = false;
				}
				break;
			case 7:
				if (clickedIndex == 4) {
					toYDelta = 1;
				} else if (clickedIndex == 6) {
					toXDelta = 1;
				} else if (clickedIndex == 8) {
					toXDelta = -1;
				} else {
					canAnimate = false;
				}
				break;
			case 8:
				if (clickedIndex == 5) {
					toYDelta = 1;
				} else if (clickedIndex == 7) {
					toXDelta = 1;
				} else {
					canAnimate = false;
				}
				break;
		}

		if (canAnimate) {
			TranslateAnimation translateAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, toXDelta,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, toYDelta);
			final int emptyCardIndex = cardIndex;
			translateAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {

				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					// The swap happens only after the slide ends: the blank cell takes the tapped
					// tile's number and color, the tapped cell is cleared, and only then is the
					// grid checked.
					showCard(cardViews.get(emptyCardIndex), Integer.parseInt(cardView.getText().toString()));
					clearCard(cardView);
					inputLocked = false;
					checkSolved();
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {

				}
			});
			translateAnimation.setInterpolator(new LinearInterpolator());
			translateAnimation.setDuration(230);
			cardView.startAnimation(translateAnimation);
		} else {
			// Taps on non-neighbors unlock at once so the next tap is handled.
			inputLocked = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The view and scores are built only on the first call and rootView is reused afterward;
		// the bar reset and argument handling run every time.
		if (rootView == null) {
			initScores();
			levelNumber = 52;
			totalRounds = 2;

			rootView = inflater.inflate(R.layout.fragment_level52, container, false);

			initViews();
		}

		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());

		return rootView;
	}

	@Override
	public boolean onTouch(View v, final MotionEvent event) {
		// Returning false leaves the event to the click listener as well, so one tap can reach
		// onClick several times; inputLocked during the 230 ms slide, and the tapped cell being
		// blank afterward, keep those extra calls from starting a second move.
		onClick(v);
		return false;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		if (callback == null && activity instanceof GameCallback) {
			callback = (GameCallback) activity;
		}
	}
}
