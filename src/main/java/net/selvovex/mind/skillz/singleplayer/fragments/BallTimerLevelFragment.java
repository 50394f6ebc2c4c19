/*
 * Runs a five-round level with seven ball views. Each round the balls get new relative sizes, and
 * the player must tap the largest one before a tick timer fills the progress bar. startRound
 * resets the round state and asks the host callback to show the round message; nextRound shuffles
 * the balls, assigns their sizes and starts a Timer whose background task counts ticks. A correct
 * tap stores the elapsed ticks as the round score, then starts the next round or, after the last
 * one, computes stars. A wrong tap or a timeout plays the failure animation, and a later tap opens
 * the failed screen; the flags roundEnded, ballsRunning and readyToContinue decide which taps
 * count at each stage.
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
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class BallTimerLevelFragment extends BaseLevelFragment implements
		View.OnClickListener {

	private Level334Layout ball1;
	private Level334Layout ball2;
	private Level334Layout ball3;
	private Level334Layout ball4;
	private Level334Layout ball5;
	private Level334Layout ball6;
	private Level334Layout ball7;

	/**
	 * Holds the same seven views as ball1 to ball7, but its order is reshuffled every round, and
	 * index 0 after the shuffle becomes correctBall.
	 */
	private List<Level334Layout> ballList;
	private Level334Layout correctBall;
	/**
	 * At most one timer counts at a time: startProgressTimer cancels the previous one before
	 * creating a new one, and taps and onRelease cancel it as well.
	 */
	private Timer timer;

	private TextView tapToContinueTextView;

	/**
	 * Set when the timer runs out, so showFailedScreen picks the time-is-up text; cleared there
	 * and in resetRound.
	 */
	private boolean timeUp;

	/**
	 * True only while a round's timer is counting; onClick ignores ball taps while it is false,
	 * for example while the round message is showing.
	 */
	private boolean ballsRunning;

	/**
	 * Round limits in ticks are milliseconds divided by the base class tick interval, so 14000 ms
	 * at a 100 ms interval would give 140 ticks; later rounds get longer limits.
	 */
	private final int round1Time = 14000 / tickInterval;
	private final int round2Time = 15000 / tickInterval;
	private final int round3Time = 20000 / tickInterval;
	private final int round4Time = 22000 / tickInterval;
	private final int round5Time = 22000 / tickInterval;

	/**
	 * Schedules a fixed-rate task on the Timer's background thread with no initial delay, so the
	 * first tick fires at once and moves elapsedTicks to 1. The task stops itself once the round
	 * ends or the level stops. When the count reaches maxTime it empties the bar and hands the
	 * timeout over to the UI thread.
	 */
	private void startProgressTimer(final int elapsedTicks) {
		ballsRunning = true;
		this.elapsedTicks = elapsedTicks;
		progressBar.setMax(maxTime);
		if (timer != null) {
			timer.cancel();
		}
		// The round number is captured so that a timeout posted late, after the player has moved
		// on, cannot end the new round.
		final int round = currentRound;
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (roundEnded || isStopped) {
					cancel();
					return;
				}
				// Updates the outer field rather than the parameter, so onClick reads the same
				// count when it stores the score.
				progressBar.setProgress(++BallTimerLevelFragment.this.elapsedTicks);
				if (BallTimerLevelFragment.this.elapsedTicks >= maxTime) {
					cancel();
					if (!roundEnded) {
						// Setting max to 1, then progress to 1 and back to 0, leaves the bar drawn
						// empty.
						progressBar.setMax(1);
						progressBar.setProgress(1);
						progressBar.setProgress(0);
						Activity activity = getActivity();
						if (activity == null) {
							cancel();
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// time ran out: mark it and show the wrong animation
									if (!roundEnded && round == currentRound) {
										timeUp = true;
										animateWrong();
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
	 * Fades out the tap-to-continue text after a 1200 ms offset and blanks it when the animation
	 * ends. Does nothing once the fragment has lost its activity.
	 */
	private void hideTapToContinue() {
		if (getActivity() == null) {
			return;
		}
		try {
			Animation extAnim = AnimationFactory.createTapToContinueAnimation();
			extAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					try {
						if (getActivity() != null) {
							tapToContinueTextView.setText("");
						}

					} catch (Throwable th) {
						Logger.logException(th,
								"viewTapToContinue.setText extAnim onAnimationEnd");
					}

				}
			});
			extAnim.setStartOffset(1200);
			tapToContinueTextView.startAnimation(extAnim);

		} catch (Throwable th) {
			Logger.logException(th, "AnimateTapToContinue in Level1Fragment");
		}
	}

	/**
	 * Ends the round as failed: hides the bar, stops accepting ball taps, marks the correct ball
	 * green and bounces the wrong marker into view. Only when the bounce ends does it post the tap
	 * hint and set readyToContinue, so a tap during the animation does nothing.
	 */
	private void animateWrong() {
		try {
			if (!isAdded())
				return;
			
			progressBar.setVisibility(View.INVISIBLE);
			ballsRunning = false;

			roundEnded = true;
			
			correctBall.setBackgroundColor(ColorUtils.greenBg);

			// animate wrong
			Animation extAnim = AnimationFactory.createWrongAnimation();
			extAnim.setStartOffset(1000);
			extAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (readyToContinue) {
						hideTapToContinue();
					}
				}
			});
			wrongView.setVisibility(View.VISIBLE);
			wrongView.bringToFront();
			showWithBounce(null, new AnimationHelper.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						if (!isAdded())
							return;
						
						postTapToContinue(0);

						if (getActivity() == null) {
							readyToContinue = false;
						} else {
							readyToContinue = true;
						}
					} catch (Throwable th) {
						Logger.logException(th, "Exception in onAnimationEnd");
					}

				}
			});

		} catch (Throwable th) {
			Logger.logException(th, "Exception animating Wrong in Level101Fragment");
		}
	}

	/**
	 * Gates the tap that opens the failed screen; onClick clears it first, so repeated taps call
	 * showFailedScreen only once.
	 */
	private boolean readyToContinue;

	/**
	 * Inflates and binds the views only on the first call and reuses rootView afterwards. The
	 * progress bar reset and the argument handling run on every call.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			initScores();

			levelNumber = 334;
			
			totalRounds = 5;
			// inflate view with first layout
			rootView = inflater.inflate(R.layout.fragment_level334, container,
					false);

			// bind views
			bindViews();
		}

		// reset progress bar
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		// get arguments to check where to start once it is created
		handleExtra(getArguments());

		return rootView;
	}

	private void bindViews() {
		ball1 = ((Level334Layout) rootView.findViewById(R.id.ball1));
		ball2 = ((Level334Layout) rootView.findViewById(R.id.ball2));
		// Balls 2, 4 and 6 are passed false for setIsTop; the other balls keep the layout default.
		ball2.setIsTop(false);
		ball3 = ((Level334Layout) rootView.findViewById(R.id.ball3));
		ball4 = ((Level334Layout) rootView.findViewById(R.id.ball4));
		ball4.setIsTop(false);
		ball5 = ((Level334Layout) rootView.findViewById(R.id.ball5));
		ball6 = ((Level334Layout) rootView.findViewById(R.id.ball6));
		ball6.setIsTop(false);
		ball7 = ((Level334Layout) rootView.findViewById(R.id.ball7));
		
		ballList = new ArrayList<Level334Layout>();
		ballList.add(ball1);
		ballList.add(ball2);
		ballList.add(ball3);
		ballList.add(ball4);
		ballList.add(ball5);
		ballList.add(ball6);
		ballList.add(ball7);

		int availableScreenHeight = AppPreferences.getScreenHeight()
				- getResources().getDimensionPixelSize(
						R.dimen.progress_bar_height);

		int rowCount = 17;
		
		int singleBallSize=availableScreenHeight/rowCount;
		
		// set listeners
		LinearLayout linearLayout = ((LinearLayout) rootView
				.findViewById(R.id.linearLayout1));
		// Every direct child of linearLayout1 gets this fragment as its click listener; onClick
		// then sorts taps by id and by type.
		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			View innerChild = linearLayout.getChildAt(i);
			innerChild.setOnClickListener(this);
		}

		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
		random = new Random();

		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

		tapToContinueTextView = ((TextView) rootView
				.findViewById(R.id.tap_to_continue_textView));
		tapToContinueTextView.setTypeface(AppPreferences.font);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Both onAttach overloads may run on some platform levels; the null check keeps the first
		// callback found.
		if (callback == null && context instanceof GameCallback) {
			callback = (GameCallback) context;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (callback == null && activity instanceof GameCallback) {
			callback = (GameCallback) activity;
		}
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		// This level cannot be paused, so a blocked pause is reported to the host as a failure of
		// the current round.
		callback.showFailed(getString(R.string.you_failed_upper),
				getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
	}

	/**
	 * Removes the green or red marks left from the previous round.
	 */
	public void clearBallAnimations() {
		for (Level334Layout ball : ballList) {
			ball.setBackgroundColor(Color.TRANSPARENT);
			ball.clearAnimation();
		}
	}
	
	@Override
	public void nextRound() {
		startBallAnimation();
	}

	/**
	 * Stores 56% of the round's tick limit as the score, rounded down by the int cast; for
	 * example, a limit of 140 ticks gives 78.
	 */
	@Override
	public void passRoundWithMaximum() {
		try {
			if (roundScores != null) {
				if (currentRound == 1) {
					roundScores.put(currentRound, (int) (round1Time * 0.56));
				} else if (currentRound == 2) {
					roundScores.put(currentRound, (int) (round2Time * 0.56));
				} else if (currentRound == 3) {
					roundScores.put(currentRound, (int) (round3Time * 0.56));
				} else if (currentRound == 4) {
					roundScores.put(currentRound, (int) (round4Time * 0.56));
				} else {
					roundScores.put(currentRound, (int) (round4Time * 0.56));
				}
			}
		} catch (Throwable th) {
			try {
				Logger.logException(th,
						"Exception in passRoundWithMaximum in Level101Fragment");
			} catch (Throwable th2) {
				Logger.logException(th2,
						"Exception in passRoundWithMaximum in Level101Fragment");
			}
		}
	}

	/**
	 * Lower scores mean faster taps. The five stored tick counts are summed and compared with the
	 * sum of the five limits: below 57% gives 5 stars, below 69% gives 4, below 77% gives 3, below
	 * 89% gives 2, and anything higher gives 1. A total at 60% of the limits therefore earns 4
	 * stars, and a total made only of passRoundWithMaximum scores stays under 57%.
	 */
	@Override
	public void calculateStars() {

		int maxScoreFast = round1Time + round2Time + round3Time + round4Time
				+ round5Time;
		int playerScore = roundScores.get(1) + roundScores.get(2)
				+ roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

		starCount = 1;
		if (playerScore < 0.57 * maxScoreFast)
			starCount = 5;
		else if (playerScore < 0.69 * maxScoreFast)
			starCount = 4;
		else if (playerScore < 0.77 * maxScoreFast)
			starCount = 3;
		else if (playerScore < 0.89 * maxScoreFast)
			starCount = 2;
	}

	/**
	 * resetRound increments currentRound, so stepping back one replays the same round, while
	 * setting 0 restarts from round 1.
	 */
	@Override
	public void restartRound(boolean tryAgain) {
		try {
			if (tryAgain) {
				currentRound = currentRound - 1;
			} else {
				currentRound = 0;
			}

			roundEnded = false;
			startRound();
		} catch (Throwable th) {
			Logger.logException(th, "Exception in initForTryAgain:");
		}
	}

	@Override
	public void startRound() {
		// Must run before showMessage, because it fills headerText, ruleText, roundText and
		// maxTime for the new round.
		resetRound();

		callback.showMessage(headerText, ruleText,
				tapToContinueText, roundText, delay);
	}

	private void resetRound() {
		
		clearBallAnimations();
		
		// The increment happens here, so callers set currentRound to one less than the round they
		// want.
		currentRound++;
		timeUp = false;
		readyToContinue = false;
		roundEnded = false;
		ballsRunning = false;
		
		ruleText = getString(R.string.level334_rule);
		
		// Round 1 shows the level title, and later rounds show the success header because the
		// previous round was passed. Any round past 4 uses the round-5 limit.
		if (currentRound == 1) {
			headerText = getLevelTitle();
			maxTime = round1Time;
		} else if (currentRound == 2) {
			headerText = (getString(R.string.success_congrats));
			maxTime = round2Time;
		} else if (currentRound == 3) {
			headerText = (getString(R.string.success_congrats));
			maxTime = round3Time;
		} else if (currentRound == 4) {
			headerText = (getString(R.string.success_congrats));
			maxTime = round4Time;
		} else {
			headerText = getString(R.string.success_congrats);
			maxTime = round5Time;
		}
		
		tapToContinueTextView.setText("");
		
		roundText = getRoundText();
		tapToContinueText = getString(R.string.level33_tap_to_continue);
	}

	@Override
	public void onClick(View viewClicked) {

		// After a round ends, a tap matters only once readyToContinue is set, and it then leads to
		// the failed screen. Correct taps never reach this branch, because they move on directly.
		if (roundEnded) {
			if (readyToContinue) {
				readyToContinue = false;
				showFailedScreen();
			}
		} else {
			if (!ballsRunning) {
				return;
			}

			if (viewClicked.getId() == R.id.background_layout) {
				// nah..let them touch the upper part of screen
				return;
			}

			if (viewClicked instanceof Level334Layout) {
				Level334Layout ball = (Level334Layout) viewClicked;
				// The timer is cancelled and roundEnded is set before the tap is judged, so a
				// pending timeout cannot also fail this round.
				if (timer != null) {
					timer.cancel();
				}
				roundEnded = true;
				if (correctBall != null && ball.getId() == correctBall.getId()) {
					// correct

					roundScores.put(currentRound, elapsedTicks);

					if (currentRound == totalRounds) {
						// round finished
						calculateStars();

						callback.showSuccessScreen(getBeFasterMessage(), starCount);
					} else {
						startRound();
					}

				} else {
					Logger.logTrace("onClick1");
					ball.setBackgroundColor(ColorUtils.redBg);
					animateWrong();
				}
			}
		}

	}

	/**
	 * Uses the time-up text when the timer caused the failure and the generic failure text
	 * otherwise. It clears timeUp so the next failure starts fresh.
	 */
	private void showFailedScreen() {
		try {
			if (!isAdded())
				return;
			
			if (timeUp) {
				ruleText = getString(R.string.time_is_up);
				timeUp = false;
			} else {
				ruleText = getString(R.string.level101_failed) ;
			}
			
			tapToContinueText = "";
			headerText = getString(R.string.you_failed_upper);
			roundText = getRoundText();
			
			callback.showFailed(headerText, ruleText, tapToContinueText, roundText);

		} catch (Throwable th) {
			Logger.logException(th,
					"Level61Fragment setFailedScreen");
		}
	}

	/**
	 * Shuffling before the sizes are handed out by index puts the correct ball at a random spot on
	 * screen. All balls are then made visible and redrawn before the timer starts at zero.
	 */
	private void startBallAnimation() {
		try {
			List<Level334Layout> temporaryBallList=new ArrayList<Level334Layout>();
			temporaryBallList.add(ball1);
			temporaryBallList.add(ball2);
			temporaryBallList.add(ball3);
			temporaryBallList.add(ball4);
			temporaryBallList.add(ball5);
			temporaryBallList.add(ball6);
			temporaryBallList.add(ball7);
			
			Collections.shuffle(ballList);

			if (!isAdded())
				return;

			// the first ball of the shuffled list gets the largest size and is the correct one
			if (currentRound == 1) {
				ballList.get(0).setPercentage(0.40f);
				ballList.get(1).setPercentage(0.33f);
				ballList.get(2).setPercentage(0.32f);
				ballList.get(3).setPercentage(0.31f);
				ballList.get(4).setPercentage(0.30f);
				ballList.get(5).setPercentage(0.29f);
				ballList.get(6).setPercentage(0.28f);
				correctBall=ballList.get(0);
			} else if (currentRound == 2) {
				ballList.get(0).setPercentage(0.30f);
				ballList.get(1).setPercentage(0.20f);
				ballList.get(2).setPercentage(0.21f);
				ballList.get(3).setPercentage(0.22f);
				ballList.get(4).setPercentage(0.23f);
				ballList.get(5).setPercentage(0.24f);
				ballList.get(6).setPercentage(0.25f);
				correctBall=ballList.get(0);
			} else if (currentRound == 3) {
				ballList.get(0).setPercentage(0.13f);
				ballList.get(1).setPercentage(0.08f);
				ballList.get(2).setPercentage(0.07f);
				ballList.get(3).setPercentage(0.06f);
				ballList.get(4).setPercentage(0.05f);
				ballList.get(5).setPercentage(0.09f);
				ballList.get(6).setPercentage(0.10f);
				correctBall=ballList.get(0);
			} else if (currentRound == 4) {
				ballList.get(0).setPercentage(0.59f);
				ballList.get(1).setPercentage(0.51f);
				ballList.get(2).setPercentage(0.52f);
				ballList.get(3).setPercentage(0.53f);
				ballList.get(4).setPercentage(0.54f);
				ballList.get(5).setPercentage(0.56f);
				ballList.get(6).setPercentage(0.57f);
				correctBall=ballList.get(0);
			} else {
				ballList.get(0).setPercentage(0.40f);
				ballList.get(1).setPercentage(0.35f);
				ballList.get(2).setPercentage(0.36f);
				ballList.get(3).setPercentage(0.37f);
				ballList.get(4).setPercentage(0.38f);
				ballList.get(5).setPercentage(0.34f);
				ballList.get(6).setPercentage(0.33f);
				correctBall=ballList.get(0);
			}
			
			for (int i = 0; i < ballList.size(); i++) {
				Level334Layout ball  = ballList.get(i);
				ball.setVisibility(View.VISIBLE);
				ball.invalidate();
				ball.postInvalidate();
			}
			startProgressTimer(0);
		} catch (Throwable th) {
			Logger.logException(th,
					"Level101Fragment startAnimatingBalls");
		}
	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
		// Also cancels pending work queued on UiHandler when the level stops.
		UiHandler.cancelAll();
	}


	/**
	 * Setting roundEnded makes any timer task still scheduled cancel itself on its next tick; the
	 * timer itself is then cancelled and dropped.
	 */
	@Override
	public void onRelease() {

		releaseViews();

		// free memory
		callback = null;
		roundEnded = true;
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} catch (Throwable th) {

		}
	}

}
