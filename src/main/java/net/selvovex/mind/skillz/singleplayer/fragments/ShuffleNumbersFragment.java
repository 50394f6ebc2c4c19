/*
 * Runs a five-round reaction level: a shuffled list of number strings is shown one at a time in a
 * text view, and the player must tap the stop card while the target number is showing.
 * prepareRound builds each round's list, target and display speed, and startRound shows the rules
 * message. nextRound starts a java.util.Timer that counts ticks toward maxTime and a UiHandler
 * chain that advances the displayed number. A correct stop saves the elapsed ticks as the round
 * score. A wrong stop or a timeout runs animateWrong, and a later tap shows the failure screen.
 * The shared flags roundEnded and running end both loops.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class ShuffleNumbersFragment extends BaseLevelFragment implements View.OnClickListener {

	/**
	 * Each round's time limit in timer ticks: a millisecond budget divided by tickInterval, so it
	 * matches the units that elapsedTicks counts in.
	 */
	private final int round1Time = 20000 / tickInterval;
	private final int round2Time = 20000 / tickInterval;
	private final int round3Time = 25000 / tickInterval;
	private final int round4Time = 25000 / tickInterval;
	private final int round5Time = 30000 / tickInterval;
	/**
	 * Holds the display sequence for the current round; prepareRound refills it, and it is
	 * reshuffled after each full pass.
	 */
	private final List<String> numbers = new ArrayList<>();
	private Timer timer;
	private int currentIndex;
	/**
	 * Set only once the tap-to-continue prompt has finished animating, so a tap on an ended round
	 * shows the failure screen only after that.
	 */
	private boolean continueReady;
	/**
	 * Tells showFailure whether the round ended by timeout rather than by a wrong stop; it is
	 * cleared after each failure screen.
	 */
	private boolean timeUp;
	/**
	 * When false, the pending number-change runnable returns without rescheduling, so the display
	 * freezes on the current number.
	 */
	private boolean running;
	private long textInterval;
	private TextView numberView;
	private String answer;

	public ShuffleNumbersFragment() {
	}

	/**
	 * Returns a number from min to max with both ends included: randomInRange(1, 9) calls
	 * nextInt(9), which gives 0..8, and adding 1 gives 1..9.
	 */
	private int randomInRange(int min, int max) {
		return random.nextInt((max - min) + 1) + min;
	}

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Returns early if the fragment is detached. Otherwise the message names the target and the
     * number left on screen when the player stopped.
     */
    private void showFailure() {
		try {
			if (!isAdded()) return;
			if (timeUp) {
				callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
			} else {
				callback.showFailed(getString(R.string.you_failed_upper), String.format(getString(R.string.level115_wrong), answer, numberView.getText().toString()), "", getRoundText());
			}
			timeUp = false;

		} catch (Throwable e) {
			Logger.logException(e, "Level4Fragment setFailedScreen");
		}
	}

	@Override
	public void calculateStars() {
		// Scores are elapsed ticks, so lower is better and the thresholds are fractions of the
		// summed limits.
		int maxTotalScore = round1Time + round2Time + round3Time + round4Time + round5Time;
		int totalTime = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3)+roundScores.get(4) + roundScores.get(5));
		starCount = 1;
		// passRoundWithMaximum stores 0.77 of each limit, truncated, so its totals stay at or
		// below 0.77 × max and land in the 5-star band.
		if (totalTime < 0.78 * maxTotalScore) {
			starCount = 5;
		} else if (totalTime < 0.82 * maxTotalScore) {
			starCount = 4;
		} else if (totalTime < 0.88 * maxTotalScore) {
			starCount = 3;
		} else if (totalTime < 0.95 * maxTotalScore) {
			starCount = 2;
		}
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			// prepareRound increments currentRound, so decrementing here replays the same round,
			// and setting 0 restarts from round 1.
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
		prepareRound();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	// Shows the next number every textInterval ms, reshuffling after a full pass
	private void startChangingText() {
		Logger.logTrace("startChangingText");
		// Each run posts the next one, so there is only ever one pending change, and stopping
		// needs only the flag check or UiHandler.cancelAll.
		UiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					Logger.logTrace("currentIndex: " + currentIndex + ", currentIndex: " + currentIndex + ", currentNumbers: " + numbers);
					if (roundEnded || !running) return;
					currentIndex++;
					// When the index passes the end, it wraps to 0 and the list is reshuffled, so
					// the order differs on every pass.
					if (currentIndex >= numbers.size()) {
						currentIndex = 0;
						Collections.shuffle(numbers);
					}
					numberView.setText(numbers.get(currentIndex));
					startChangingText();

				} catch (Throwable e) {
					Logger.logException(e, "startChangingText Level115Fragment");
				}
			}
		}, textInterval);
	}

	private void startTimer(int time) {
		running = true;
		roundEnded = false;
		// The argument sets the starting tick count; nextRound passes 0.
		elapsedTicks = time;
		progressBar.setMax(maxTime);

		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// The task first runs immediately, then every tickInterval ms, on the Timer's own
		// background thread rather than the UI thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					if (roundEnded || isStopped) {
						cancel();
						return;
					}

					// The tick count is also the round's score if the player stops on the target
					// now.
					int newTimerValue = ++elapsedTicks;

					progressBar.setProgress(newTimerValue);

					// On reaching the limit, the task stops itself and hands the timeout to the UI
					// thread, where roundEnded is checked again in case a correct tap ended the
					// round in between.
					if (elapsedTicks >= maxTime) {
						cancel();
						if (!roundEnded) {
							progressBar.setMax(1);
							progressBar.setProgress(1);
							progressBar.setProgress(0);

							Activity activity = getActivity();

							if (activity == null) {
								this.cancel();
							} else {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!roundEnded) {
											animateWrong();
											timeUp = true;
										}
									}
								});
							}
						}
					}
				} catch (Throwable e) {
					Logger.logException(e, "Exception in startTimer");
				}
			}
		}, 0, tickInterval);
	}

	private void animateWrong() {
		try {
			if (!isAdded()) return;

			// Both flags are set before the animation, so the timer task and the number chain stop
			// at their next check.
			roundEnded = true;
			running = false;
			wrongView.bringToFront();

			showWithBounce(null, new AnimationHelper.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						if (!isAdded()) return;

						if (getActivity() == null) {
							continueReady = false;
							return;
						}

						tapToContinueView.setVisibility(View.VISIBLE);
						tapToContinueView.setText(getString(R.string.level33_tap_to_continue));

						AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
						builder.duration(1500);
						builder.playOn(tapToContinueView);
						// From here on, a tap on the ended round reaches showFailure through
						// onClick.
						continueReady = true;
					} catch (Throwable e) {
						Logger.logException(e, "Exception in onAnimationEnd");
					}
				}
			});
		} catch (Throwable e) {
			Logger.logException(e, "Exception in animatingWrong in Level51Fragment");
		}
	}

	@Override
	public void nextRound() {
		try{
			// The order matters: startTimer sets running, and the number chain is started
			// afterward, so its first run finds running true.
			startTimer(0);
			this.continueReady = false;
			this.running = true;
			numberView.setText("0");
			startChangingText();

		}catch (Throwable e) {
			Logger.reportException(e, "Exception in nextRound in Level51Fragment", true);
		}
	}

	@Override
	public void passRoundWithMaximum() {
		try {
			if (roundScores != null) {
				if (currentRound == 1) {
					// Each round is credited with 77% of its limit, under the 0.78 five-star
					// threshold in calculateStars.
					roundScores.put(1, (int) (round1Time * 0.77));
				} else if (currentRound == 2) {
					roundScores.put(2, (int) (round2Time * 0.77));
				} else if (currentRound == 3) {
					roundScores.put(3, (int) (round3Time * 0.77));
				} else if (currentRound == 4) {
					roundScores.put(4, (int) (round4Time * 0.77));
				} else if (currentRound == 5) {
					roundScores.put(5, (int) (round5Time * 0.77));
				}
			}

		} catch (Throwable e) {
			Logger.logException(e, "Exception in passRoundWithMaximum in Level115Fragment");
		}
	}

	private void initViews() {
		tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);

		if (tapToContinueView != null) tapToContinueView.setTypeface(AppPreferences.font);

		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

		random = new Random();

		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
		numberView = (TextView) rootView.findViewById(R.id.chronometer);
		if (numberView != null) numberView.setTypeface(AppPreferences.font);

		tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
		if (tapToContinueView != null) tapToContinueView.setTypeface(AppPreferences.font);
		rootView.findViewById(R.id.stop_card_view).setOnClickListener(this);
		TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.text_view_stop));
	}


	@Override
	public void onRelease() {
		releaseViews();

		callback = null;

		// Marking the round ended makes any timer tick or number change still queued return at its
		// next check.
		roundEnded = true;
		try {
			if (timer != null) timer.cancel();
			timer = null;

		} catch (Throwable e) {

		}
	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			if (timer != null) timer.cancel();

			// This stops the pending number changes as well as the timer. A cancelled Timer cannot
			// be reused, so nextRound creates a new one through startTimer.
			UiHandler.cancelAll();
		} catch (Throwable e) {
			Logger.logException(e, "Level215 onPause");
		}
	}

	private void prepareRound() {
		// Rounds advance here, and restartRound adjusts currentRound first to repeat or reset.
		currentRound++;
		numbers.clear();
		currentIndex = 0;
		tapToContinueView.setVisibility(View.INVISIBLE);

		int answerValue;
		if(currentRound == 1) {
			headerText = getLevelTitle();
			maxTime = round1Time;

			// In round 1 the list holds each of 1..9 twice, 18 entries, so the target appears
			// twice per pass like every other number.
			answerValue = randomInRange(1, 9);

			for (int i = 1; i < 10; i++) {
				numbers.add(String.valueOf(i));
				numbers.add(String.valueOf(i));
			}
			answer = String.valueOf(answerValue);
			textInterval = 620;

		}else if (currentRound == 2) {
			headerText = getString(R.string.success_congrats);
			maxTime = round2Time;
			answerValue = randomInRange(11, 19);

			for (int i = 10; i <= 23; i++) {
				numbers.add(String.valueOf(i));
				numbers.add(String.valueOf(i));
			}
			answer = String.valueOf(answerValue);
			textInterval = 600;
		} else if (currentRound == 3) {
			headerText = getString(R.string.success_congrats);
			maxTime = round3Time;
			answerValue = randomInRange(25, 35);

			for (int i = 24; i <= 40; i++) {
				numbers.add(String.valueOf(i));
				numbers.add(String.valueOf(i));
			}
			// the answer appears more often than the other numbers
			answer = String.valueOf(answerValue);
			// Rounds 1 and 2 list each number twice with none extra. Here 24..40 twice plus one
			// extra copy gives 35 entries, three of them the target.
			numbers.add(answer);
			textInterval = 530;
		} else if (currentRound == 4) {
			headerText = getString(R.string.success_congrats);
			maxTime = round4Time;
			answerValue = randomInRange(50, 60);

			for (int i = 50; i <= 80; i++) {
				numbers.add(String.valueOf(i));
			}
			answer = String.valueOf(answerValue);
			// 50..80 once each plus four extra copies gives 35 entries, five of them the target.
			// Round 5 gives 70..92 plus three copies, 26 entries with four targets.
			numbers.add(answer);
			numbers.add(answer);
			numbers.add(answer);
			numbers.add(answer);
			textInterval = 480;
		}else {
			headerText = getString(R.string.success_congrats);
			maxTime = round5Time;
			answerValue = randomInRange(70, 90);

			for (int i = 70; i <= 92; i++) {
				numbers.add(String.valueOf(i));
			}
			answer = String.valueOf(answerValue);
			numbers.add(answer);
			numbers.add(answer);
			numbers.add(answer);
			textInterval = 430;
		}

		ruleText = String.format(getString(R.string.level115_rule), answer);
		tapToContinueText = getString(R.string.level33_tap_to_continue);
		roundText = getRoundText();
		wrongView.setVisibility(View.INVISIBLE);
		tapToContinueView.setText(null);
		continueReady = false;
		// The shuffle happens after every add, so the extra target copies are mixed in too.
		Collections.shuffle(numbers);
	}

	@Override
	public void onClick(View v) {
		try {
			if (!isAdded()) return;
			// Once a round has ended, taps only lead to the failure screen, and only after the
			// prompt is ready.
			if (roundEnded) {
				if(continueReady) showFailure();
			} else {
				if (v.getId() == R.id.stop_card_view) {
					running = false;
					// Cancelling pending changes keeps the text from changing between this tap and
					// the comparison below.
					UiHandler.cancelAll();
					String text = numberView.getText().toString();
					Logger.logTrace("text: " + text);
					if(text.equals(answer)) {
						roundEnded = true;
						timer.cancel();
						// The round's score is the tick count at the moment of the correct stop.
						roundScores.put(currentRound, elapsedTicks);
						if (currentRound == totalRounds) {
							calculateStars();
							callback.showSuccessScreen(getBeFasterMessage(), starCount);
						} else {
							startRound();
						}
					} else {
						timer.cancel();
						animateWrong();
					}
				}
			}
		} catch (Throwable e) {
			Logger.logException(e, "onClick Level51Fragment");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view and its scores are built only once; later calls reuse rootView but still reset
		// the progress bar and reread the arguments.
		if (rootView == null) {
			initScores();
			levelNumber = 115;
			totalRounds = 5;
			rootView = inflater.inflate(R.layout.fragment_level115, container, false);
			rootView.setOnClickListener(this);

			initViews();
		}
		progressBar.setProgress(0);

		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());
		return rootView;
	}
}
