/*
 * A five-round snowflake counting level: each round lets a SnowView drop a random number of
 * flakes, then fades to a numpad where the player types how many flakes they counted. The flow
 * runs startRound, which prepares the round and asks the callback to show its message, then
 * nextRound, which starts the flakes. When SnowView reports the flakes are done, a fixed-rate
 * Timer counts ticks until checkAnswer or the time limit ends the round. Shared flags such as
 * roundEnded and flakesRunning tie the UI thread and the timer thread together. The ticks taken to
 * answer are each round's score, and the scores later decide the star count.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

/**
 * Receives onFlakesFinished from the SnowView it creates, which is how the answer phase begins.
 */
public class FlakeCountFragment extends BaseLevelFragment implements SnowView.FlakeListener {

	private View answerLayout;
	private EditText answerField;
	private SnowView flakeView;
	private View backgroundLayout;
	private Timer countdownTimer;
	private boolean timeExpired;
	private boolean flakesRunning;
	
	/**
	 * Each limit is in timer ticks, not milliseconds; if tickInterval were 50, each would be 10000
	 * / 50 = 200 ticks, a 10-second window.
	 */
	private final int roundMaxOne = 10000 / tickInterval;
	private final int roundMaxTwo = 10000 / tickInterval;
	private final int roundMaxThree = 10000 / tickInterval;


	/**
	 * Fades the flakes out and only then hides them and reveals the answer panel, so the two never
	 * show at once.
	 */
	private void animateToAnswer() {
		Animation animation = AnimationFactory.createFadeOutAnimation();
		animation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationEnd(Animation animation)
			{
				flakeView.setVisibility(View.GONE);
				answerLayout.setVisibility(View.VISIBLE);
				answerLayout.startAnimation(AnimationFactory.createFadeInAnimation());
				backgroundLayout.setBackgroundResource(R.drawable.back_wood_2);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationStart(Animation animation)
			{

			}
		});
		flakeView.startAnimation(animation);
	}

	/**
	 * Undoes animateToAnswer's layout; passing 0 removes the wood background.
	 */
	private void showFlakeView() {
		flakeView.setVisibility(View.VISIBLE);
		answerLayout.setVisibility(View.GONE);
		backgroundLayout.setBackgroundResource(0);
	}

	// Counts ticks until the round's time limit runs out.
	private void startTimer(int startValue) {
		try {
			elapsedTicks = startValue;
			progressBar.setMax(maxTime);
			// Captured so a queued expiry from an old timer cannot fail a round that has already
			// moved on.
			final int timerRound = currentRound;
			countdownTimer = new Timer();
			countdownTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {

					// The task stops itself once the round is over or the level stops, even if
					// nobody cancelled the Timer.
					if (roundEnded || isStopped) {
						cancel();
						return;
					}
					elapsedTicks++;
					progressBar.setProgress(elapsedTicks);
					if (elapsedTicks >= maxTime) {
						cancel();
						if (!roundEnded) {
							// Pins the bar to a one-step range and then empties it once time runs
							// out.
							progressBar.setMax(1);
							progressBar.setProgress(1);
							progressBar.setProgress(0);
							Activity activity = getActivity();
							if (activity == null) {
								cancel();
								return;
							}
							// The timer runs on its own thread, so the failure screen has to be
							// posted to the UI thread.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// roundEnded is checked again, because a correct answer may
									// arrive between the tick and this runnable.
									if (!roundEnded && currentRound == timerRound) {
										timeExpired = true;
										showFailedScreen(0);
									}
								}
							});
						}
					}
				}
			}, 0, tickInterval);
		} catch (Throwable t) {
			Logger.logException(t, "Exception while starting timer in Level16Fragment");
		}
	}
	
	private void onNumpadClick(View v) {
		if (!(v instanceof CardView)) {
			return;
		}

		// Each key is a CardView whose first child is a TextView; its text is the digit to append.
		String value = "" + ((TextView) ((ViewGroup) v).getChildAt(0)).getText();
		String oldAnswer = "" + answerField.getText();
		try {
			if (v.getId() == R.id.cardOK) {
				checkAnswer();
			} else if (v.getId() == R.id.cardDel) {
				// Delete on an empty field does nothing, so substring never gets a negative end.
				if (oldAnswer.length() > 0) {
					answerField.setText(oldAnswer.substring(0, oldAnswer.length() - 1));
				}
			} else {
				answerField.setText(oldAnswer + value);
			}
		} catch (Throwable t) {
			Logger.logException(t, "Exception in clickedNum Level4Fragment");
		}
	}

	private void initViews() {
		random = new Random();
		answerField = (EditText) rootView.findViewById(R.id.editText);
		backgroundLayout = rootView.findViewById(R.id.background_layout);
		answerLayout = rootView.findViewById(R.id.answerLayout);
		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
		// The flake view is built in code and added to the frame, and this fragment is passed in
		// as its listener.
		flakeView = new SnowView(getActivity(), this);
		FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.frameLayout);
		frameLayout.addView(flakeView);

		TextView titleText = (TextView) rootView.findViewById(R.id.title_textView);
		TextViewUtils.applyAppTypeface(titleText);

		LinearLayout numpadLayout = (LinearLayout) rootView.findViewById(R.id.numpad);
		int count = numpadLayout.getChildCount();
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onNumpadClick(view);
			}
		};

		// The numpad is rows of keys; all keys share one listener, and onNumpadClick tells them
		// apart.
		for (int idx = 0; idx < count; idx++) {
			View view = numpadLayout.getChildAt(idx);
			if (view instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) view;
				int cnt = row.getChildCount();
				for (int i = 0; i < cnt; i++) {
					View child = row.getChildAt(i);
					child.setOnClickListener(clickListener);
					// The first key of the fourth row also clears the whole answer on a long
					// press.
					if (idx == 3 && i == 0) {
						child.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								answerField.setText("");
								return true;
							}
						});

					}
				}
			}
		}

	}

	private void prepareRound() {
		flakesRunning = false;
		roundEnded = false;
		timeExpired = false;
		// currentRound begins at 0, so the first call makes it round 1; rounds past 4 all fall
		// into the last branch.
		currentRound++;
		
		if (currentRound == 1) {
			maxTime = roundMaxOne;
			headerText = getBeFasterMessage();
			ruleText = getString(R.string.level175_count_all_red);
		} else if (currentRound == 2) {
			maxTime = roundMaxTwo;
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level175_count_all_blue);
		} else if (currentRound == 3) {
			maxTime = roundMaxThree;
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level175_count_all_black);
		} else if (currentRound == 4) {
			maxTime = roundMaxThree;
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level175_count_all_orange);
		} else {
			maxTime = roundMaxThree;
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level175_count_all_green);
		}
		
		tapToContinueText = getString(R.string.level33_tap_to_continue);
		roundText = getRoundText();
		
		answerField.setText(null);

		// A second clear is posted so it also runs after work already queued on the UI thread.
		answerField.post(new Runnable() {
			@Override
			public void run() {
				answerField.setText(null);
				answerField.postInvalidate();
			}
		});
		// Clears any leftover flakes and stops a timer left from the last round before this one
		// starts.
		stopTimer();
		flakeView.setRound(currentRound);
	}

	private void stopTimer() {
		flakeView.clearFlakes();
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
	}

	/**
	 * answer is shown only when time did not expire; timeouts and parse errors pass 0.
	 */
	private void showFailedScreen(int answer) {
		try
		{
			if (!isAdded()) {
				return;
			}
			roundEnded = true;
			// Cancelled here as well, in case another path did not cancel it before getting here.
			countdownTimer.cancel();
			if (timeExpired) {
				headerText = getString(R.string.time_is_up);
				ruleText = String.format(getString(R.string.correct_answer_was), flakeView.getFlakeCount());
			} else {
				headerText = getString(R.string.you_failed_upper);
				ruleText = String.format(getString(R.string.correct_answer_your_answer_format),
						flakeView.getFlakeCount(), answer);
			}
			callback.showFailed(headerText, ruleText, "", getRoundText());
		} catch (Throwable t) {
			Logger.logException(t, "Exception in setFailedScreen in Level16Fragment");
		}
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
	}

	@Override
	public void calculateStars() {
		// Scores are elapsed ticks, so lower is better. If each limit were 200 ticks, total is 600
		// and 5 stars need under 390, 4 under 492, 3 under 528, 2 under 558; anything else keeps
		// 1.
		int totalTime = roundMaxOne + roundMaxTwo + roundMaxThree;
		int myScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
		starCount = 1;
		if (myScore < totalTime * .65) {
			starCount = 5;
		} else if (myScore < totalTime * .82) {
			starCount = 4;
		} else if (myScore < totalTime * .88) {
			starCount = 3;
		} else if (myScore < totalTime * .93) {
			starCount = 2;
		} 
	}

	@Override
	public void restartRound(boolean tryAgain) {
		// Only resets the counter and hands off to startRound; nothing else is cleared here.
		try {
			if (tryAgain) {
				// prepareRound increments currentRound, so decrementing here replays the same round.
				// Resetting to 0 restarts from round 1.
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
		prepareRound();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	@Override
	public void nextRound() {

		answerField.post(new Runnable() {
			@Override
			public void run() {
				answerField.setText(null);
			}
		});

		showFlakeView();
		// Difficulty rises by round: more flakes, and a different fall duration and start delay,
		// each handed to SnowView before startFalling.
		flakeView.setRound(currentRound);
		
		if (currentRound == 1) {
			// nextInt(15) adds 0 to 14, so round 1 has 25 to 39 flakes.
			flakeView.setFlakeCount(25 + random.nextInt(15));
			flakeView.setMaxDuration(11500);
			flakeView.setMaxDelay(400);
		} else if (currentRound == 2) {
			flakeView.setFlakeCount(45 + random.nextInt(15));
			flakeView.setMaxDuration(5000);
			flakeView.setMaxDelay(400);
		} else if (currentRound == 3) {
			flakeView.setFlakeCount(50 + random.nextInt(15));
			flakeView.setMaxDuration(5600);
			flakeView.setMaxDelay(200);
		} else if (currentRound == 4) {
			flakeView.setFlakeCount(60 + random.nextInt(15));
			flakeView.setMaxDuration(3000);
			flakeView.setMaxDelay(220);
		} else {
			flakeView.setFlakeCount(100 + random.nextInt(15));
			flakeView.setMaxDuration(3600);
			flakeView.setMaxDelay(350);
		}
		
		flakeView.startFalling();
		flakesRunning = true;
	}

	@Override
	public void onFlakesFinished() {
		flakesRunning = false;
		startTimer(0);
		animateToAnswer();
	}

	@Override
	public boolean canRestart()
	{
		// A restart is offered only while flakes are still falling.
		return flakesRunning;
	}
	
	@Override
	public void passRoundWithMaximum() {
		try {
			if (roundScores == null) {
				return;
			}
			if (currentRound == 1) {
				// Storing 69% of the limit gives a fixed score: with three rounds at 0.69 the sum
				// falls between the 0.65 and 0.82 marks in calculateStars, which is 4 stars.
				roundScores.put(currentRound, (int) (roundMaxOne * .69));
			} else if (currentRound == 2) {
				roundScores.put(currentRound, (int) (roundMaxTwo * .69));
			} else {
				roundScores.put(currentRound, (int) (roundMaxThree * .69));
			}
		} catch (Throwable t) {
			Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
		}
	}
	
	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		// Setting roundEnded makes any running TimerTask cancel itself on its next tick.
		roundEnded = true;
		try {
			if (countdownTimer != null) {
				countdownTimer.cancel();
			}
		} catch (Throwable th) {
			//do nothing
		}
		countdownTimer = null;
	}
	
	@Override
	public void onLevelStop() {
		super.onLevelStop();
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		// Flakes are cleared only if they were still falling when the level stopped.
		if (flakesRunning) {
			flakeView.clearFlakes();
		}
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		if (callback == null && activity instanceof GameCallback) {
			callback = (GameCallback) activity;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup controlGroup, Bundle savedInstanceState) {
		// Views are inflated and set up only once; a recreated view reuses rootView and only
		// resets the bar and rereads the arguments.
		if (rootView == null) {
			initScores();
			levelNumber = 218;
			totalRounds = 5;
			rootView = inflater.inflate(R.layout.fragment_level175, controlGroup, false);
			initViews();			
		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());
		return rootView;
	}	

	public void checkAnswer() {
		try {
			if (!isAdded()) {
				return;
			}
			if (!roundEnded) {
				// An empty field makes parseInt throw, and the catch below then shows the failure
				// screen with 0.
				int answer = Integer.parseInt(answerField.getText().toString());
				if (flakeView.getFlakeCount() == answer) {
					roundEnded = true;
					countdownTimer.cancel();
					// The ticks used so far become this round's score, read later by
					// calculateStars.
					roundScores.put(currentRound, elapsedTicks);
					if (currentRound == totalRounds) {
						calculateStars();
						callback.showSuccessScreen(getExtraMessage(), starCount);
					} else {
						// Not the last round, so the next round's message is shown at once.
						startRound();
					}
				} else {
					countdownTimer.cancel();
					showFailedScreen(answer);
				}
			}
		} catch (Throwable t) {
			Logger.reportException(t, "Level43Fragment onClick", true);
			showFailedScreen(0);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (callback == null && activity instanceof GameCallback) {
			callback = (GameCallback) activity;
		}
	}

}
