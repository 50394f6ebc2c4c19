/*
 * A five-round timing level in which each round picks a random target time, shows it as
 * seconds:hundredths in the rule text, and asks the player to tap the stop card when the stopwatch
 * reaches that target. startRound fills the round's texts through prepareRound and hands them to
 * the callback; nextRound resets the stopwatch and starts it two seconds later. onClick scores the
 * stop and then fails the round, or stores the score and posts the next round or the result. The
 * roundRunning flag limits taps to when the stopwatch is running, and roundEnded keeps delayed
 * runnables from acting once the level has failed or been released.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.RCountdown;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class TimedStopFragment extends BaseLevelFragment implements View.OnClickListener, RCountdown.OnMaxTimeElapsedListener {

	/**
	 * Set to true only when timeUpRunnable starts the stopwatch, and cleared on a stop, a timeout
	 * or release; onClick ignores taps while it is false.
	 */
	private boolean roundRunning;
	/**
	 * Integer mean of the five round scores, set by calculateStars and shown on the success
	 * screen.
	 */
	private int averageAccuracy;

	/**
	 * Pads to two digits, so 7 formats as "07".
	 */
	private final DecimalFormat timeFormat = new DecimalFormat("00");

	/**
	 * The target time of each round is kept so onClick can measure the stop against the round it
	 * belongs to.
	 */
	private long round1Duration;
	private long round2Duration;
	private long round3Duration;
	private long round4Duration;
	private long round5Duration;
	private RCountdown countdownTimer;
	private TextView roundTextView;
	private Random randomGenerator;
	private Runnable resultRunnable;
	private Runnable nextRoundRunnable;
	private Runnable timeUpRunnable;

	private void setupViews() {

		resultRunnable = new Runnable() {

			@Override
			public void run() {
				try {
					calculateStars();
					callback.showSuccessScreen(String.format(getString(R.string.level15_your_accuracy_format), averageAccuracy + ""), starCount);
				} catch(Throwable e) {
					Logger.logException(e, "Exception in Level22Fragment before setting success screeen");
				}
			}
		};

		nextRoundRunnable = new Runnable() {

			@Override
			public void run() {
				// A delayed post that fires after a timeout or release must not start another
				// round.
				if(!roundEnded) {
					try {
						startRound();
					} catch(Throwable e) {
						Logger.logException(e, "Exception in Level22Fragment before makeRules()");
					}
				}
			}
		};

		timeUpRunnable = new Runnable() {

			@Override
			public void run() {
				if(!roundEnded) {
					// The flag is set before the stopwatch starts, so a tap straight after the
					// start still counts.
					roundRunning = true;
					countdownTimer.start();
				}
			}
		};
		
		randomGenerator = new Random();

		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
		countdownTimer = (RCountdown) rootView.findViewById(R.id.chronometer);
		countdownTimer.setOnMaxTimeElapsedPassed(this);

		countdownTimer.setShowHours(false);
		countdownTimer.setShowMinutes(false);
		countdownTimer.setShowSeconds(true);
		countdownTimer.setShowMillis(true);
		countdownTimer.reset();

		rootView.findViewById(R.id.stop_card_view).setOnClickListener(this);
		((TextView) rootView.findViewById(R.id.text_view_stop)).setTypeface(AppPreferences.font);

		countdownTimer.setTypeface(AppPreferences.font);

		roundTextView = (TextView) rootView.findViewById(R.id.round_text_view);
		roundTextView.setTypeface(AppPreferences.font);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is reused, so views and runnables are built once, while progress and
		// arguments are reapplied on every call.
		if(rootView == null) {
			initScores();
			levelNumber = 22;
			totalRounds = 5;
			rootView = inflater.inflate(R.layout.fragment_level22, container, false);
			setupViews();
		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());
		return rootView;
	}

	private void prepareRound() {
		currentRound++;
		long targetMillis = 0;
		StringBuilder builder = new StringBuilder();
		if(currentRound == 1) {
			// Target ranges: round 1 is 5000, 6000 or 7000 ms; round 2 is 2350 to 4350; round 3 is
			// 8150 to 11150; round 4 is 1200 or 2200; round 5 is 7110 to 12110.
			targetMillis = (5 + randomGenerator.nextInt(3)) * 1000;
			round1Duration = targetMillis;
			headerText =  getLevelTitle();
			tapToContinueText = getString(R.string.level33_tap_to_continue);
		} else if(currentRound == 2) {
			targetMillis = 1350 + (1 + randomGenerator.nextInt(3)) * 1000;
			round2Duration = targetMillis;
			headerText =  getString(R.string.success_congrats);
			// From round 2 onward, the prompt shows the score stored for the round just passed.
			tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), roundScores.get(currentRound - 1) + "");
		} else if(currentRound == 3) {
			targetMillis = 1150 + (7 + randomGenerator.nextInt(4)) * 1000;
			round3Duration = targetMillis;
			headerText =  getString(R.string.success_congrats);
			tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), roundScores.get(currentRound - 1) + "");
		} else if(currentRound == 4) {
			targetMillis = 200 + (1 + randomGenerator.nextInt(2)) * 1000;
			round4Duration = targetMillis;
			headerText =  getString(R.string.success_congrats);
			tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), roundScores.get(currentRound - 1) + "");
		} else {
			targetMillis = 1110 + (6 + randomGenerator.nextInt(6)) * 1000;
			round5Duration = targetMillis;
			headerText =  getString(R.string.success_congrats);
			tapToContinueText = String.format(getString(R.string.level15_your_accuracy_format), roundScores.get(currentRound - 1) + "");
		}

		// The stopwatch fails the round at twice the target, so a 2350 ms target allows 4700 ms
		// before onTimeElapsed runs.
		countdownTimer.setMaxMillis(targetMillis * 2);

		// Target time shown as seconds:hundredths
		long milliseconds = targetMillis;
		// For 2350 ms, seconds = 2350 % 60000 / 1000 = 2 and hundredths = 2350 % 1000 / 10 = 35,
		// which gives "02:35".
		final int seconds = (int) (milliseconds % (1000 * 60) / 1000);
		final int itemMilliseconds = (int) (milliseconds % 1000 / 10);
		builder.append(timeFormat.format(seconds)).append(":").append(timeFormat.format(itemMilliseconds));
		
		if(currentRound == 1) {
			ruleText = String.format(getString(R.string.level22_rule_1), builder.toString());
		} else {
			ruleText = String.format(getString(R.string.level22_rule_2), builder.toString());
		}

		roundTextView.setText(getRoundText());

		roundText = getRoundText();
	}

	private void showFailedScreen(long accuracyPercentage) {
		try {
			// The callback needs string resources, so the method returns if the fragment is
			// detached.
			if(!isAdded()) return;
	
			callback.showFailedScreen(getString(R.string.you_failed_upper),
					String.format(getString(R.string.level22_your_accuracy_format_failed_format), accuracyPercentage),
					"", getRoundText(), currentRound);
		} catch(Throwable e) {
			Logger.logException(e, "Level22Fragment setFailedScreen");
		}
	}

	@Override
	public void onTimeElapsed() {
		try {
			roundRunning = false;
			// Marking the round ended makes any pending nextRoundRunnable or timeUpRunnable do
			// nothing.
			roundEnded = true;
			callback.showFailedScreen(getString(R.string.you_failed_upper),
					getString(R.string.time_is_up),
					getString(R.string.failed_try_again_carefully),
					getRoundText(), currentRound);
		} catch(Throwable e) {
			Logger.logException(e, "Level22Fragment onTimeElapsed");
		}
	}

	@Override
	public void onClick(View v) {
		if(!roundRunning) return;

		if(v.getId() == R.id.stop_card_view) {
			roundRunning = false;

			countdownTimer.stop();

			long targetTime = 0;
			if(currentRound == 1) {
				targetTime = round1Duration;
			} else if(currentRound == 2) {
				targetTime = round2Duration;
			} else if(currentRound == 3) {
				targetTime = round3Duration;
			} else if(currentRound == 4) {
				targetTime = round4Duration;
			} else {
				targetTime = round5Duration;
			}

			// The absolute gap between the target and the elapsed time is used, so stopping early
			// and stopping late are scored alike.
			long accuracyRaw = targetTime - countdownTimer.getTimeElapsed();
			if(accuracyRaw < 0) {
				accuracyRaw = accuracyRaw * (-1);
			}
			// Deviation is capped at 1000 ms and scaled against 1500 ms
			if(accuracyRaw > 1000) {
				accuracyRaw = 1000;
			}
			final long scaleMillis = 1500;
			// A 180 ms gap gives 100 - 18000/1500 = 88 and passes, and 225 ms gives 85 and passes.
			// A 240 ms gap gives 84 and fails, and the 1000 ms cap makes 34 the lowest score.
			long accuracyPercentage = 100 - accuracyRaw * 100 / scaleMillis;

			if(accuracyPercentage < 85) {
				showFailedScreen(accuracyPercentage);
			} else {
				roundScores.put(currentRound, (int) accuracyPercentage);
				// After the last round the result screen is posted; otherwise the next round's
				// rules follow, each after one second.
				if(currentRound == totalRounds) {
					UiHandler.postDelayed(resultRunnable, 1000);
				} else {
					UiHandler.postDelayed(nextRoundRunnable, 1000);
				}
			}
		}
	}

	@Override
	public void calculateStars() {
		// Scores for rounds 1 to 5 are summed and divided by 5 using integer division.
		int totalAccuracy = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5));
		averageAccuracy = totalAccuracy / 5;
		starCount = 1;
		// For example, scores of 90, 92, 95, 88 and 96 total 461 and average 92, which gives 4
		// stars. An average of 87 or below keeps 1 star.
		if(averageAccuracy > 94) {
			starCount = 5;
		} else if(averageAccuracy > 91) {
			starCount = 4;
		} else if(averageAccuracy > 89) {
			starCount = 3;
		} else if(averageAccuracy > 87) {
			starCount = 2;
		}
		String scoreText = "score: " + starCount + " 0 " + averageAccuracy;
	}

	@Override
	public void nextRound() {
		countdownTimer.reset();
		// The stopwatch starts two seconds after the reset, through timeUpRunnable.
		UiHandler.postDelayed(timeUpRunnable, 2000);
	}

	@Override
	public void passRoundWithMaximum() {
		try {
			if(roundScores != null) {
				// Records a full score of 100 for the current round so it can count as passed.
				roundScores.put(currentRound, 100);
			}
		} catch(Throwable e) {
			try {
				Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
			} catch(Throwable e1) {
				Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
			}
		}
	}

	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		// Marking the round ended stops runnables still queued from acting after release.
		roundEnded = true;
		try {
			if(countdownTimer != null) {
				countdownTimer.stop();
			}
			countdownTimer = null;
		} catch(Throwable e) {
		}
	}


	@Override
	public void onLevelStop() {
		super.onLevelStop();
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		// Pausing while the stopwatch runs counts as the time running out.
		if(roundRunning) {
			onTimeElapsed();
		}
	}

	@Override
	public void onHostAttached() {
		// Cancels a queued stopwatch start and halts a running stopwatch.
		UiHandler.cancel(timeUpRunnable);
		countdownTimer.stop();
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			if(tryAgain) {
				// prepareRound increments the round, so decrementing here replays the same round,
				// while 0 restarts from round 1.
				currentRound--;
			} else {
				currentRound = 0;
			}
			roundEnded = false;
			startRound();
		} catch(Throwable e) {
			Logger.logException(e, "Exception in initForTryAgain:");
		}
	}

	@Override
	public void startRound() {
		// prepareRound must run before showMessage because it builds the header, rule and round
		// texts that showMessage displays.
		prepareRound();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

}
