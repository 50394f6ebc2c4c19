/*
 * Runs a two-round timed puzzle with nine bulbs. While input is enabled, a tap on a bulb calls
 * setNextState(true) on it, and the round is won once every bulb reports isOn(). nextRules raises
 * currentRound, adds that round's bulb links and sets its tick limit, and startRound shows the
 * rules. nextRound turns all bulbs off and starts a Timer that advances the progress bar once per
 * tickInterval. The ticks used when the last bulb lights are stored per round in roundScores, and
 * calculateStars compares their sum with both limits together, while running out of ticks shows
 * the failed screen instead.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.Bulb;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level13Fragment extends BaseLevelFragment implements View.OnClickListener {

	private int roundTimeLimit;

	/**
	 * Limits are counted in ticks, which are milliseconds divided by tickInterval, the Timer
	 * period; with a 100 ms interval this gives 100 ticks here and 170 for the second round.
	 */
	private int firstRoundTime = 10000/tickInterval;
	private int secondRoundTime = 17000/tickInterval;

	private ArrayList<Bulb> bulbs;

	private Bulb bulb1;
	private Bulb bulb2;
	private Bulb bulb3;
	private Bulb bulb4;
	private Bulb bulb5;
	private Bulb bulb6;
	private Bulb bulb7;
	private Bulb bulb8;
	private Bulb bulb9;

	private Timer timer;
	/**
	 * Gates taps, and is also read by onTimeUp and onPauseBlocked to tell whether a round is
	 * currently in play.
	 */
	private boolean inputEnabled = false;

	public Level13Fragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//start initializing variables
		if(rootView == null) {
			// The views and bulb list are built once and reused; later calls only reset the
			// progress bar and reread the arguments.
			initScores();
			levelNumber = 13;

			totalRounds = 2;
			rootView = inflater.inflate(R.layout.fragment_level13, container, false);
			initViews();
		}

		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());
		return rootView;
	}

	private void initViews() {
		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

		totalRounds = 2;
		delay = 8000;

		bulbs = new ArrayList<>(9);

		bulb1 = (Bulb) rootView.findViewById(R.id.bulb1);
		bulb2 = (Bulb) rootView.findViewById(R.id.bulb2);
		bulb3 = (Bulb) rootView.findViewById(R.id.bulb3);
		bulb4 = (Bulb) rootView.findViewById(R.id.bulb4);
		bulb5 = (Bulb) rootView.findViewById(R.id.bulb5);
		bulb6 = (Bulb) rootView.findViewById(R.id.bulb6);
		bulb7 = (Bulb) rootView.findViewById(R.id.bulb7);
		bulb8 = (Bulb) rootView.findViewById(R.id.bulb8);
		bulb9 = (Bulb) rootView.findViewById(R.id.bulb9);

		bulbs.add(bulb1);
		bulbs.add(bulb2);
		bulbs.add(bulb3);
		bulbs.add(bulb4);
		bulbs.add(bulb5);
		bulbs.add(bulb6);
		bulbs.add(bulb7);
		bulbs.add(bulb8);
		bulbs.add(bulb9);

		for(Bulb bulb : bulbs) {
			bulb.setOnClickListener(this);
		}

		inputEnabled = false;
		roundEnded = false;
		roundScores = new SparseArray<>(totalRounds);
	}

	// Advances the progress bar every tick and fails the round once the time limit is passed
	private void startTimer(int startTime) {
		// Starting from startTime lets a resume continue the count, and any earlier Timer is
		// cancelled so only one task ticks.
		elapsedTicks = startTime;
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// This runs on the Timer thread, so it cancels itself once the round has ended or
				// the level has stopped.
				if(roundEnded || isStopped) {
					cancel();
					return;
				}

				elapsedTicks++;
				progressBar.setProgress(elapsedTicks);

				// Failure comes only once the limit is exceeded, on tick roundTimeLimit + 1, and
				// onTimeUp is handed to the UI thread.
				if(elapsedTicks > roundTimeLimit) {
					cancel();
					if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onTimeUp();
						}
					});
				}
			}
		}, initialDelay, tickInterval);
	}

	private void onTimeUp() {
		// Ignored if the round already ended or input is off, for example while a finished round
		// waits for its delayed follow-up.
		if(roundEnded || !inputEnabled) {return;}
		roundEnded = true;
		inputEnabled = false;
		callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.time_is_up), getString(R.string.level13_are_you_afraid_of_light), getRoundText(), currentRound);
	}

	private void nextRules() {
		try {
			if(!isAdded()) {return;}
			currentRound++;

			inputEnabled = true;
			// Each round links some bulbs to others through addLinkedBulbs; round 2 links more of
			// them and gets the longer limit.
			if(currentRound == 1) {
				headerText = getLevelTitle();
				ruleText = getString(R.string.level13_rules_1);
				tapToContinueText = getString(R.string.level13_one_bulb_can_light_up_more);

				bulb1.addLinkedBulbs(bulb5);
				bulb2.addLinkedBulbs(bulb4, bulb6);
				bulb3.addLinkedBulbs(bulb2);
				bulb5.addLinkedBulbs(bulb8);
				bulb6.addLinkedBulbs(bulb7);
				bulb9.addLinkedBulbs(bulb4);

				roundTimeLimit = firstRoundTime;
			} else {
				headerText = getString(R.string.success_congrats);
				ruleText = getString(R.string.level13_rules_2);
				tapToContinueText = getString(R.string.level33_tap_to_continue);

				bulb1.addLinkedBulbs(bulb5);
				bulb2.addLinkedBulbs(bulb4, bulb6);
				bulb3.addLinkedBulbs(bulb2);
				bulb4.addLinkedBulbs(bulb1);
				bulb5.addLinkedBulbs(bulb8, bulb3);
				bulb6.addLinkedBulbs(bulb7);
				bulb7.addLinkedBulbs(bulb5);
				bulb9.addLinkedBulbs(bulb4);

				roundTimeLimit = secondRoundTime;
			}

			// The bar's maximum equals the tick limit, so a full bar means time is up.
			progressBar.setMax(roundTimeLimit);
			roundText = getRoundText();
		} catch(Throwable e) {
			Logger.logException(e, "nextRules() Level13Fragment");
		}
	}


	@Override
	public void onLevelStop() {
		super.onLevelStop();
		if(timer!=null)
			timer.cancel();
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		try {
			isStopped = false;
			// Resumes from the stored tick count only while a round is in play; otherwise the
			// timer stays off until nextRound starts it.
			if(inputEnabled) startTimer(elapsedTicks);
		} catch (Throwable e) {
			Logger.logException(e, "Exception in resumeGame in level13fragment");
		}
	}

	@Override 
	public void onRelease(){
		releaseViews();

		callback = null;

		// Marking the round ended makes a pending delayed win callback do nothing after release.
		roundEnded = true;
		bulb1 = null;
		bulb2 = null;
		bulb3 = null;
		bulb4 = null;
		bulb5 = null;
		bulb6 = null;
		bulb7 = null;
		bulb8 = null;
		bulb9 = null;

		if(bulbs!=null) {
			bulbs.clear();
			bulbs = null;
		}

		try {
			if(timer!=null) timer.cancel();
		} catch(Throwable e) {}
		timer = null;
	}

	private void checkForWinning() {
		try {
			// Input is switched off first and turned back on at the first bulb still off; when all
			// bulbs are on it stays off, so later taps are ignored.
			inputEnabled = false;
			for(Bulb bulb : bulbs) {
				if(!bulb.isOn()) {inputEnabled = true; return;}
			}

			// The round's score is the ticks used, so lower is better.
			roundScores.put(currentRound, elapsedTicks);
			timer.cancel();
			UiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(progressBar!=null) progressBar.setProgress(0);
					// Skipped if the round ended during the 1000 ms wait, for example after
					// release.
					if(!roundEnded) {
						if(currentRound == 2) {
							calculateStars();
							callback.showSuccessScreen(getExtraMessage(), starCount);
						} else {
							inputEnabled = false;
							startRound();
						}
					} 
				}
			}, 1000);
		} catch (Throwable e) {
			Logger.logException(e, "Exception in checkForWinning:");
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if(inputEnabled) {
				Bulb view = (Bulb) v;
				view.setNextState(true);
				checkForWinning();
			}
		} catch (Throwable e) {
			Logger.logException(e, "Exception in bulb_clicked:");
		}
	}

	@Override
	public void calculateStars() {
		// Example with limits of 100 and 170 ticks: maxTicks is 270, giving 5 stars below 108
		// ticks, 4 below 148.5, 3 below 186.3, 2 below 213.3, and otherwise 1.
		int maxTicks = firstRoundTime + secondRoundTime;
		int ticksSpent = roundScores.get(1) + roundScores.get(2);
		starCount = 1;

		if(ticksSpent < maxTicks * 0.40) {
			starCount = 5;
		} else if (ticksSpent < maxTicks * 0.55) {
			starCount = 4;
		} else if (ticksSpent < maxTicks * 0.69) {
			starCount = 3;
		} else if (ticksSpent < maxTicks * 0.79) {
			starCount = 2;
		}
	}

	@Override
	public String getExtraMessage() {
		if(starCount == 5) {
			return getString(R.string.you_brighten_room_we_need_sunglasses);
		}
		return getBeFasterMessage();
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			if(tryAgain) {
				// nextRules increments currentRound, so stepping back replays the same round and
				// 0 restarts at round 1.
				currentRound--;
			} else {
				currentRound = 0;
			}

			roundEnded = false;
			inputEnabled = false;
			roundEnded = false;

			startRound();
		} catch (Throwable e) {
			Logger.logException(e, "Exception in button_retry_clicked:");
		}
	}

	@Override
	public void startRound() {
		nextRules();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	@Override
	public void nextRound() {
		for(Bulb bulb : bulbs) {
			// All bulbs start off for each round, and the timer then counts from tick 0 after a
			// 300 ms delay.
			bulb.setOn(false);
		}
		initialDelay = 300;
		startTimer(0);
	}

	@Override
	public void passRoundWithMaximum() {
		try {
			if(roundScores == null) return;
			if (currentRound == 1) {
				// Records the round's full limit, the worst score a completed round can get, so
				// calculateStars finds a value for this round.
				roundScores.put(1, firstRoundTime);
			} else if (currentRound == 2) {
				roundScores.put(2, secondRoundTime);
			}
		} catch (Throwable e) {
			Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
		}
	}
}
