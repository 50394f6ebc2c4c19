/*
 * Runs a five-round timed level on a grid of 77 number cards, where the player must tap the one
 * target number before the time bar fills. In odd rounds the target is larger than every other
 * number on the grid, and in even rounds it is smaller. startRound sets the round's texts through
 * nextRules and passes them to the callback, and nextRound fills the grid and zooms it in, with a
 * listener that starts the tick timer. A correct tap stores the elapsed ticks as the round's score
 * and zooms the grid out into advanceRound. A wrong tap or a timeout reveals the target through
 * highlightTargets, and one more tap then leads to the fail screen. The flags roundEnded,
 * acceptingTaps, isAnimating and readyToContinue are shared by the click handler, the timer thread
 * and the animation listeners, and decide which of these steps may run.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class NumberHuntFragment extends BaseLevelFragment implements View.OnClickListener {

	//CONTROL YOUR ROUNDS AND SCORING HERE
	private final int roundOneDuration = 26000 / tickInterval;
	/**
	 * Each duration is a count of timer ticks: milliseconds divided by tickInterval, with integer
	 * division dropping any remainder.
	 */
	private final int roundTwoDuration = 26500 / tickInterval;
	private final int roundThreeDuration = 26500 / tickInterval;
	private final int roundFourDuration = 32000 / tickInterval;
	private final int roundFiveDuration = 32000 / tickInterval;

	/**
	 * Shuffled at the start of every round, so index 0 falls on a random grid position and always
	 * holds the target.
	 */
	private ArrayList<TextView> cellViews;
	/**
	 * Keeps the cards in row-major layout order for the grid animator, and is never shuffled.
	 */
	private ArrayList<CardView> cardViews;
	/**
	 * Set only after the reveal animation ends; the next tap uses it up and starts the fail
	 * sequence.
	 */
	private boolean readyToContinue = false;

	private Animation.AnimationListener failListener;
	private Animation.AnimationListener roundStartListener;
	private Animation.AnimationListener roundEndListener;
	/**
	 * While true, taps are ignored and a pause resume does not restart the timer.
	 */
	private boolean isAnimating = false;

	private int targetNumber;
	private Timer timer;
	private boolean acceptingTaps;

	private CardAnimator gridAnimator;
	private boolean timedOut;

	/**
	 * Text colour given to target cells when highlightTargets reveals them.
	 */
	private final int highlightColor = Color.parseColor("#64DD17");

	/**
	 * Moves to the next round and prepares its message texts. It leaves isAnimating true until the
	 * zoom-in listener clears it, so taps made during the intro are dropped. Even rounds get
	 * roundOneDuration as the time limit and odd rounds get roundFiveDuration.
	 */
	private void nextRules() {
		currentRound++;
		isAnimating = true;
		acceptingTaps = true;
		if(currentRound % 2 == 0){
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level32_rule_round_2_smallest);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = roundOneDuration;
		}else{
			headerText = currentRound == 1 ? getLevelTitle() : getString(R.string.success_congrats);
			ruleText = getString(R.string.level32_rule_round_2_longest);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = roundFiveDuration;
		}
		roundText = getRoundText();
		tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        readyToContinue = false;
	}

	/**
	 * Undoes highlightTargets: restores the normal text colour and stops the rotate animations.
	 * Any exception is logged rather than thrown.
	 */
	private void clearCellAnimations() {
		try {
			for (TextView cell : cellViews) {
				cell.setTextColor(AppUtils.ColorUtils.textColorPrimary);
				cell.clearAnimation();
			}
		} catch (Throwable e) {
			Logger.logException(e, "Exception in restoreSelectedAnimation:");
		}
	}


    private void setCellsVisibility(int visibility) {

        for (TextView cell : cellViews) {
			cell.setVisibility(visibility);
        }
    }

    private void showFailScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            tapToContinueView.setText("");
            // Chooses the timeout message when the timer ran out. The flag is reset here so that a
            // later failure falls back to the wrong-number message.
            if(timedOut){
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
            }else{
                ruleText = getString(R.string.level1_you_tapped_the_wrong_number);
            }

            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level82Fragment setFailedScreen");
        }
    }


	/**
	 * Runs a fixed-rate timer that adds one tick every tickInterval ms, starting from elapsed, so
	 * a resume after a pause continues from the saved count. Any earlier timer is cancelled first,
	 * so only one counts at a time.
	 */
	private void startTimer(final int elapsed) {
		this.elapsedTicks = elapsed;
		progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {

				// The task runs on the timer's own thread, so it stops itself once a tap or a stop
				// has ended the round.
				if (roundEnded || isStopped) {
					cancel();
					return;
				}

				elapsedTicks++;
				progressBar.setProgress(elapsedTicks);

				if (elapsedTicks >= maxTime) {
					cancel();
					if (!roundEnded) {

                        Activity activity = getActivity();
						if (activity == null) {
							cancel();
							return;
						}

						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Checked again on the UI thread, because a tap may end the round
								// between the timeout and the moment this runnable runs.
								if(!roundEnded) {
                                    timedOut = true;
                                    highlightTargets();
                                }
							}
						});
					}
				}

			}
		}, 0, tickInterval);

	}

	/**
	 * Builds the grid once per root view: 11 weighted rows of 7 weighted cards, 77 cells in all,
	 * so the grid fills the container evenly. The list capacity of 84 only sets the initial size.
	 */
	private void initViews() {
        roundScores = new SparseArray<Integer>(5);
		progressBar = rootView.findViewById(R.id.timeProgressBar);
		wrongView = rootView.findViewById(R.id.viewWrong);
		tapToContinueView = rootView
				.findViewById(R.id.tap_to_continue_textView);
		tapToContinueView.setTypeface(AppPreferences.font);
		totalRounds = 5;
		delay = 10000;

        LinearLayout container = rootView.findViewById(R.id.linearLayout1);
		container.setOrientation(LinearLayout.VERTICAL);

		int gridSize = 84;
	    cellViews = new ArrayList<>(gridSize);
        cardViews = new ArrayList<>(gridSize);

		float textSize = AppUtils.ViewUtils.dpToPx(8);
		int backgroundColor = AppUtils.ColorUtils.white;
		int marginSize = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

		Activity activity = getActivity();

		for(int i = 0; i < 11; i++) {
			LinearLayout rowLayout = new LinearLayout(activity);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			rowLayoutParams.weight = 1;
			rowLayout.setLayoutParams(rowLayoutParams);
			for (int j = 0; j < 7; j++) {

				CardView card = new CardView(activity);
				card.setRadius(10);
				card.setCardBackgroundColor(backgroundColor);

				TextView cellView = new TextView(activity);

				LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				cardParams.weight = 1;
				cardParams.setMargins(marginSize, marginSize, marginSize, marginSize);
				cardParams.gravity = Gravity.CENTER;
				card.setLayoutParams(cardParams);

				cellView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				cellView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
				cellView.setGravity(Gravity.CENTER);
				cellView.setIncludeFontPadding(false);

				card.addView(cellView);
				card.setCardElevation(0);
				card.setOnClickListener(NumberHuntFragment.this);
				cellViews.add(cellView);
				rowLayout.addView(card);
				cardViews.add(card);
			}

			container.addView(rowLayout);
		}

		random = new Random();
		// Taps on the background also reach onClick; they only count as the continue tap after a
		// failure.
		rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

		// Rows and columns match the 11 × 7 grid built above.
		gridAnimator = new CardAnimator(11, 7, cardViews);
        gridAnimator.setDuration(400);
        gridAnimator.setDelay(400);

        createAnimationListeners();
	}

	private void createAnimationListeners() {
		failListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				tapToContinueView.setText("");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

                if (getActivity() == null) {
                    return;
                }

                try {


                    // Hides the grid and clears the reveal animations before the fail overlay is
                    // shown, so a retry starts from a plain grid.
                    setCellsVisibility(View.INVISIBLE);
                    clearCellAnimations();
                    showFailScreen();

				} catch (Throwable e) {
					Logger.logException(e, "onAnimationEnd Level82Fragment");
				}
			}
		};

        roundStartListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    isAnimating = false;
                    acceptingTaps = true;
                    roundEnded = false;
                    // Play begins only after the zoom-in ends, and the timer starts from tick
                    // zero.
                    startTimer(0);
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd2 Level82Fragment");
                }
            }
        };

        roundEndListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {

                    advanceRound();

                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd3 Level82Fragment");
                }
            }
        };

    }

    /**
     * Called after the winning zoom-out. After the last round it rates stars from the stored
     * scores; otherwise it starts the next round's message.
     */
    private void advanceRound() {
        setCellsVisibility(View.INVISIBLE);

        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            isAnimating = false;
            startRound();
        }
    }

    /**
     * Restarts the timer from the saved tick count, but not once the round is waiting for a
     * continue tap, nor while the cards animate in or out.
     */
    @Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
        if(timer != null && !readyToContinue && !isAnimating) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Inclusive at both ends: randomInRange(2, 5) returns 2, 3, 4 or 5. The span max - min + 1
     * must be positive, or nextInt throws.
     */
    public int randomInRange(int min, int max) {
		return random.nextInt((max - min) + 1) + min;
	}

	@Override
	public void calculateStars() {

		// Compares the total ticks used with the total allowed. For example, with 1000 allowed
		// ticks and 650 used, 650 is not below 600 but is below 700, so the level gets 4 stars.
		// Using 900 ticks or more leaves 1 star.
		int totalTime = (roundOneDuration + roundTwoDuration + roundThreeDuration + roundFourDuration + roundFiveDuration);
		int actualTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

		starCount = 1;
		if (actualTime < totalTime * 0.6d) {
			starCount = 5;
		} else if (actualTime < totalTime * 0.7d) {
			starCount = 4;
		} else if (actualTime < totalTime * 0.8d) {
			starCount = 3;
		} else if (actualTime < totalTime * 0.9d) {
			starCount = 2;
		}
	}

	@Override
	public String getExtraMessage() {
		return starCount == 5 ? getString(R.string.you_have_good_eye) : getBeFasterMessage();
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {

			// currentRound is decremented because nextRules increments it, so the same round is
			// replayed. Otherwise play restarts at round 1.
			if (tryAgain) {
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

	@Override
	public void startRound() {
		nextRules();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	@Override
	public void nextRound() {
		clearCellAnimations();
		Collections.shuffle(cellViews);

		int min;
		int max;

		// Odd rounds pick a ceiling max below the target, and even rounds a ceiling above it.
		// Every pairing leaves a span of at least 1 for randomInRange below, for example round 4
		// with target 50 and max 52.
		if(currentRound == 1){
			max = randomInRange(2,5);
			targetNumber = randomInRange(7, 8);
		}else if(currentRound == 2){
			targetNumber = randomInRange(2,5);
			max = randomInRange(7, 8);
		}else if(currentRound == 3){
			max = randomInRange(12,15);
			targetNumber = randomInRange(17,18);
		} else if(currentRound == 4){
			targetNumber = randomInRange(30,50);
			max = randomInRange(52, 59);
		}else {
			max = randomInRange(50, 70);
			targetNumber = randomInRange(72, 99);
		}

		String num;
		// Fills every cell except index 0. Round 1 with max 4 and target 7 gives values 4 + 0..2,
		// so 4 to 6, all below 7. Round 2 with target 3 and max 8 gives 4 + 0..4, so 4 to 8, all
		// above 3. Only the target cell can hold the target value.
		for (int i = 1; i < cellViews.size(); i++) {
			cellViews.get(i).setTextColor(AppUtils.ColorUtils.textColorPrimary);

			if(currentRound % 2 == 0){
				min = targetNumber + 1;
				num = min + randomInRange(0, max - (min)) + "";
			}else{
				min = max;
				num = min + randomInRange(0, targetNumber - 1 - min) + "";
			}

			cellViews.get(i).setText(num);
			Logger.logTrace("text: "+num + ", " + targetNumber);
		}

		cellViews.get(0).setTextColor(AppUtils.ColorUtils.textColorPrimary);
		cellViews.get(0).setText(targetNumber + "");

		setCellsVisibility(View.VISIBLE);

		gridAnimator.animate(roundStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // Stores 40% of the round's tick limit as its score. If every round is passed this
            // way, the truncated total stays below the 60% mark, which gives 5 stars. Rounds
            // outside 1 to 5 are left unscored.
            if (roundScores == null) {
                return;
            }

            if(currentRound == 1){
                roundScores.put(1, (int) (roundOneDuration * 0.4));
            }else if(currentRound == 2){
                roundScores.put(2, (int) (roundTwoDuration * 0.4));
            }else if(currentRound == 3){
                roundScores.put(3, (int) (roundThreeDuration * 0.4));
            }else if(currentRound == 4){
                roundScores.put(4, (int) (roundFourDuration * 0.4));
            }else if(currentRound == 5){
                roundScores.put(5, (int) (roundFiveDuration * 0.4));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level82Fragment");
        }
    }

	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		// Marks the round as ended so that a timer task still running stops on its next tick.
		roundEnded = true;
		if (timer != null) {
			timer.cancel();
		}
		wrongView = null;
		if(cellViews != null){
			cellViews.clear();
			cellViews = null;
		}
		if(gridAnimator != null) {
            gridAnimator.reset();
        }
	}

	@Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

	@Override
	public void onClick(View v) {

		// Once a round has ended, only the continue tap after a reveal does anything. After a
		// correct tap readyToContinue stays false, so taps are dropped while the grid zooms out.
		if (roundEnded) {
			if (readyToContinue) {
				readyToContinue = false;
				readyToContinue = false;
				gridAnimator.animate(failListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
			}
			return;
		}
		if (v.getId() == R.id.relativeLayout) {
			return;
		} else if (!acceptingTaps) {
			return;
		} else if (isAnimating) {
			return;
		} else if (v instanceof CardView) {
			//do nothing
		} else {
			return;
		}

		// Each card holds a single TextView, added in initViews.
		TextView tv = (TextView) ((ViewGroup) v).getChildAt(0);

		// Blank text is skipped. This covers the target cell that a correct tap has just cleared.
		if(AppUtils.StringUtils.isBlank(tv.getText())){
			return;
		}

		boolean isCorrect = false;
		try{
			// Text that is not a number leaves isCorrect false, so the tap counts as wrong.
			int val = Integer.parseInt(tv.getText().toString());
			if (val == targetNumber) {
				isCorrect = true;
			}
		}catch (Throwable e){
			//do nothing
		}

		if (isCorrect) {
			// The target cell is cleared so it reads as blank during the zoom-out.
			tv.setText("");
			isAnimating = true;
			roundEnded = true;

			timer.cancel();
			// The round's score is the number of ticks used, and fewer ticks give more stars in
			// calculateStars.
			roundScores.put(currentRound, elapsedTicks);
			gridAnimator.animate(roundEndListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
		} else {
			isAnimating = true;
			timer.cancel();
			// Marks the tapped cell red, then shows the real target through highlightTargets.
			tv.setTextColor(AppUtils.ColorUtils.redBg);
			roundEnded = true;
			acceptingTaps = false;
			highlightTargets();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view and the grid are built only the first time; a view that is reused keeps its
		// cards and scores.
		if (rootView == null) {
			initScores();
			levelNumber = 325;
			totalRounds = 5;
			rootView = inflater.inflate(R.layout.fragment_level166, container, false);
			initViews();
		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());
		return rootView;
	}

	/**
	 * Ends the round and marks every cell holding the target with the highlight colour and a
	 * rotate animation. This serves both a wrong tap and a timeout. After the bounce ends,
	 * readyToContinue is set only while the activity is still attached.
	 */
	public void highlightTargets() {
		try {

			if (!isAdded()) {
				return;
			}

			acceptingTaps = false;
			roundEnded = true;

			showWithBounce(null, new AnimationHelper.AnimationEndListener() {

				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						if (!isAdded()) {
							return;
						}
						isAnimating = false;

						Activity activity = getActivity();
						if (activity == null) {
							readyToContinue = false;
							return;
						}
						readyToContinue = true;
					} catch (Throwable e) {
						Logger.logException(e, "Exception in onAnimationEnd");
					}

				}

			});

			for (TextView tv : cellViews) {
				// Cells are matched by value, and text that does not parse is skipped.
				if (tv.getText() != null && !tv.getText().toString().isEmpty()) {
					try {
						int val = Integer.parseInt(tv.getText().toString());
						if (val == targetNumber) {
							tv.setTextColor(highlightColor);
							tv.startAnimation(BaseLevelFragment.createRotateAnimation());
						}
					} catch (Throwable e) {
						//do nothing
					}
				}
			}
		} catch (Throwable e) {
			Logger.logException(e, "Exception animating Wrong in Level82Fragment");
		}
	}

}
