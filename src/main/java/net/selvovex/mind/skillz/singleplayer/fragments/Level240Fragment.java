/*
 * Runs a five-round timed level in which five custom ball views are shuffled and given close
 * percentage values, and the player must tap the one holding the target value before a tick-based
 * timer fills the progress bar. startRound uses setupRound to prepare the titles and time limit,
 * then asks the callback to show the round message. nextRound then assigns the values and starts
 * the timer. A correct tap records the elapsed ticks as the round score and advances; a wrong tap
 * or a timeout paints the correct ball green, shows the wrong marker and arms the next tap to open
 * the failed screen. The timer thread, the UI callbacks and onClick share the flags roundEnded,
 * timerRunning, timedOut and pendingTapPrompt.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

/**
 * Level 240 - pick the correct ball before the time runs out
 */
public class Level240Fragment extends BaseLevelFragment implements
		View.OnClickListener {
	/**
	 * The five ball views in layout order; balls holds the same views but is reshuffled each
	 * round.
	 */
	private Level150Layout ball1, ball2, ball3, ball4, ball5;
	/**
	 * The ball given the target value in startAnimatingBalls; onClick compares taps against its id
	 * and showWrongAnswer paints it green.
	 */
	private Level150Layout correctBall;
	private Timer timer;
	private TextView tapToContinueTextView;
	private List<Level150Layout> balls;
	/**
	 * Per-round limits counted in timer ticks, not milliseconds; they set maxTime and also weigh
	 * the star score and the maximum-pass score.
	 */
	private final int round1Time, round2Time, round3Time, round4Time, round5Time;
	/**
	 * timerRunning gates taps in onClick, timedOut picks the failed-screen text, and
	 * pendingTapPrompt lets the tap after a lost round open the failed screen.
	 */
	private boolean timerRunning, timedOut, pendingTapPrompt;

	public Level240Fragment() {
		// Seconds are converted to ticks with the base class tickInterval; with a 100 ms tick,
		// 14*1000/100 gives 140 ticks for round 1.
		round1Time = 14*1000/tickInterval;
		round2Time = 15*1000/tickInterval;
		round3Time = 20*1000/tickInterval;
		round4Time = 22*1000/tickInterval;
		round5Time = 22*1000/tickInterval;
	}

	/**
	 * Starts a fresh Timer that adds one tick per tickInterval to elapsedTicks and the progress
	 * bar, counting from elapsedTime; any earlier timer is cancelled first so only one keeps
	 * counting.
	 */
	private void startProgressTimer(int elapsedTime) {
		timerRunning = true;
		elapsedTicks = elapsedTime;
		progressBar.setMax(maxTime);
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// Captures the round this timer belongs to, so a timeout that reaches the UI thread after
		// the player has moved on is ignored.
		final int round = currentRound;
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The task stops itself once a tap has ended the round or the level was stopped,
				// so it needs no outside cancel to halt.
				if (roundEnded || isStopped) {
					this.cancel();
					return;
				}
				elapsedTicks++;
				progressBar.setProgress(elapsedTicks);
				if (elapsedTicks >= maxTime) {
					this.cancel();
					if (!roundEnded) {
						// Collapses the bar to a maximum of 1 and leaves it empty once the limit
						// is reached.
						progressBar.setMax(1);
						progressBar.setProgress(1);
						progressBar.setProgress(0);

						Activity activity = getActivity();
						if (activity != null) {
							// Timeout handling touches views, so it is posted to the UI thread and
							// checked again there against roundEnded and the captured round.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if (!roundEnded && round == currentRound) {
										timedOut = true;
										showWrongAnswer();
									}
								}
							});
						} else {
							this.cancel();
						}
					}
				}
			}
		}, 0, tickInterval);
	}

	/**
	 * Plays the tap-to-continue animation after a 1.2 s start offset and blanks the prompt text
	 * when it ends.
	 */
	private void showTapToContinue() {
		if (getActivity() == null) {
			return;
		}
		try {
			// ANIMATE TAP TO CONTINUE
			Animation text = AnimationFactory.createTapToContinueAnimation();
			text.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					try {
						if (getActivity() != null)
							tapToContinueTextView.setText("");
					} catch (Throwable e) {
						Logger.logException(e,
								"viewTapToContinue.setText extAnim onAnimationEnd");
					}
				}
			});
			text.setStartOffset(1200);
			tapToContinueTextView.startAnimation(text);
		} catch (Throwable e) {
			Logger.logException(e, "AnimateTapToContinue in Level1Fragment");
		}
	}

	/**
	 * Ends the round as lost for both a wrong tap and a timeout: it clears the timer state,
	 * highlights the correct ball and bounces in the wrong marker.
	 */
	private void showWrongAnswer() {
		try {
			if (!isAdded())
				return;
			progressBar.setVisibility(ImageView.INVISIBLE);
			timerRunning = false;
			roundEnded = true;
			correctBall.setBackgroundColor(AppUtils.ColorUtils.greenBg);
			Animation wrong = AnimationFactory.createWrongAnimation();
			wrong.setStartOffset(1000);
			wrong.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (pendingTapPrompt) {
						showTapToContinue();
					}
				}
			});
			wrongView.setVisibility(View.VISIBLE);
			wrongView.bringToFront();
			showWithBounce(null,
					new AnimationHelper.AnimationEndListener() {
						@Override
						public void onAnimationEnd(Animator animation) {
							try {
								if (!isAdded()) {
									return;
								}
								// After the bounce, posts the tap prompt and sets pendingTapPrompt
								// so that the next tap routes to showFailedScreen through onClick.
								postTapToContinue(0L);
								if (getActivity() == null) {
									pendingTapPrompt = false;
									return;
								}
								pendingTapPrompt = true;
							} catch (Throwable e) {
								Logger.logException(e,
										"Exception in onAnimationEnd");
							}
						}
					});
		} catch (Throwable e) {
			Logger.logException(e,
					"Exception animating Wrong in Level101Fragment");
		}
	}

	private void bindViews() {
		ball1 = (Level150Layout) rootView.findViewById(R.id.ball1);
		ball2 = (Level150Layout) rootView.findViewById(R.id.ball2);
		ball3 = (Level150Layout) rootView.findViewById(R.id.ball3);
		ball4 = (Level150Layout) rootView.findViewById(R.id.ball4);
		ball5 = (Level150Layout) rootView.findViewById(R.id.ball5);

		balls = new ArrayList<Level150Layout>();
		balls.add(ball1);
		balls.add(ball2);
		balls.add(ball3);
		balls.add(ball4);
		balls.add(ball5);

		int height = (AppPreferences.getScreenHeight() - getResources()
				.getDimensionPixelSize(R.dimen.progress_bar_height)) / 17;

		LinearLayout linearLayout = (LinearLayout) rootView
				.findViewById(R.id.linearLayout1);
		// Every child of linearLayout gets this listener; onClick filters out the background
		// layout and any view that is not a ball.
		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			linearLayout.getChildAt(i).setOnClickListener(this);
		}
		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
		random = new Random();
		wrongView =  (ImageView) rootView.findViewById(R.id.viewWrong);
		tapToContinueTextView = (TextView) rootView
				.findViewById(R.id.tap_to_continue_textView);
		tapToContinueTextView.setTypeface(AppPreferences.font);
	}

	/**
	 * Advances currentRound and clears the previous round's flags before choosing texts and the
	 * time limit, so it must run once per round start; restartRound relies on this increment.
	 */
	private void setupRound() {
		resetBalls();
		currentRound++;
		timedOut = false;
		pendingTapPrompt = false;
		roundEnded = false;
		timerRunning = false;
		if (currentRound == 1) {
			headerText = getLevelTitle();
			ruleText = getString(R.string.level101_rule_1);
			maxTime = round1Time;
		} else if (currentRound == 2) {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level101_rule_2);
			maxTime = round2Time;
		} else if (currentRound == 3) {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level101_rule_1);
			maxTime = round3Time;
		} else if(currentRound == 4){
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level101_rule_2);
			maxTime = round4Time;
		} else {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level101_rule_1);
			maxTime = round5Time;
		}
		tapToContinueTextView.setText("");
		roundText = getRoundText();
		tapToContinueText = getString(R.string.level33_tap_to_continue);
	}


	/**
	 * This will display that the player failed at the level
	 */
	private void showFailedScreen() {
		try {

			if (!isAdded()) {
				return;
			}
			// timedOut is consumed here, so the time-up text appears once and a later wrong tap
			// shows the normal failed text.
			if (timedOut) {
				ruleText = getString(R.string.time_is_up);
				timedOut = false;
			} else {
				ruleText = getString(R.string.level101_failed);
			}
			tapToContinueText = "";
			headerText = getString(R.string.you_failed_upper);
			roundText = getRoundText();
			callback.showFailed(headerText, ruleText, tapToContinueText, roundText);

		} catch (Throwable e) {
			Logger.logException(e, "Level61Fragment setFailedScreen");
		}
	}

	private void startAnimatingBalls() {
		try {
			List<Level150Layout> temp = new ArrayList<Level150Layout>();
			temp.add(ball1);
			temp.add(ball2);
			temp.add(ball3);
			temp.add(ball4);
			temp.add(ball5);

			// Shuffling randomizes which view receives which value, so the correct view changes
			// place each round while the set of values stays fixed.
			Collections.shuffle(balls);

			if (!isAdded())
				return;

			// correctBall is compared by view id in onClick. In the last round the other ball that
			// also shows 0.74 counts as correct too.
			if (currentRound == 1) {
				// 0.52 will be the correct answer!
				balls.get(0).setPercentage(0.40F);
				balls.get(1).setPercentage(0.43F);
				balls.get(2).setPercentage(0.46F);
				balls.get(3).setPercentage(0.49F);
				balls.get(4).setPercentage(0.52F);
				correctBall = balls.get(4);
			} else if (currentRound == 2) {
				// 0.30 will be the correct answer!
				balls.get(0).setPercentage(0.30F);
				balls.get(1).setPercentage(0.37F);
				balls.get(2).setPercentage(0.34F);
				balls.get(3).setPercentage(0.35F);
				balls.get(4).setPercentage(0.41F);
				correctBall = balls.get(0);

			} else if(currentRound == 3) {
				// 0.84 will be the correct answer
				balls.get(0).setPercentage(0.81F);
				balls.get(1).setPercentage(0.80F);
				balls.get(2).setPercentage(0.82F);
				balls.get(3).setPercentage(0.83F);
				balls.get(4).setPercentage(0.84F);
				correctBall = balls.get(4);
			} else if(currentRound == 4){
				// 0.11 will be the correct answer
				balls.get(0).setPercentage(0.11F);
				balls.get(1).setPercentage(0.125F);
				balls.get(2).setPercentage(0.13F);
				balls.get(3).setPercentage(0.13F);
				balls.get(4).setPercentage(0.14F);
				correctBall = balls.get(0);
			} else {
				// 0.74
				balls.get(0).setPercentage(0.74F);
				balls.get(1).setPercentage(0.71F);
				balls.get(2).setPercentage(0.72F);
				balls.get(3).setPercentage(0.73F);
				balls.get(4).setPercentage(0.74F);
				correctBall = balls.get(4);
			}
			// Makes each ball visible and forces a redraw so the new percentages show before the
			// timer starts.
			for (int i = 0; i < balls.size(); i++) {
				Level150Layout view = balls.get(i);
				view.setVisibility(View.VISIBLE);
				view.invalidate();
				view.postInvalidate();
			}
			startProgressTimer(0);
		} catch (Throwable e) {
			Logger.logException(e, "Level101Fragment startAnimatingBalls");
		}
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
	}

	@Override
	public void calculateStars() {
		// Scores are elapsed ticks, so a lower total means faster play and more stars. With 100 ms
		// ticks the maximum is 140+150+200+220+220 = 930; 0.57 of that is 530.1, so a total of 530
		// or less earns 5 stars, and a total of 828 or more keeps the starting single star.
		int maximum = round1Time + round2Time + round3Time + round4Time + round5Time;
		int received = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
		starCount = 1;
		if (received < 0.57 * maximum) {
			starCount = 5;
		} else if (received < 0.69 * maximum) {
			starCount = 4;
		} else if (received < 0.77 * maximum) {
			starCount = 3;
		} else if (received < 0.89 * maximum) {
			starCount = 2;
		}
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			// tryAgain steps currentRound back by one because setupRound adds one again, which
			// replays the same round; otherwise the count resets to 0 so the level restarts at
			// round 1.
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
		setupRound();
		callback.showMessage(headerText, ruleText, tapToContinueText,
				roundText, delay);
	}

	@Override
	public void nextRound() {

		startAnimatingBalls();
	}

	@Override
	public void passRoundWithMaximum() {
		try {
			if (roundScores == null)
				return;
			if (currentRound == 1) {
				// Stores 56 percent of the round limit, truncated, which is below the 0.57
				// threshold in calculateStars; if all five rounds are passed this way, the level
				// earns 5 stars.
				roundScores.put(currentRound, (int) (round1Time * 0.56));
			} else if (currentRound == 2) {
				roundScores.put(currentRound, (int) (round2Time * 0.56));
			} else if(currentRound == 3) {
				roundScores.put(currentRound, (int) (round3Time * 0.56));
			} else if(currentRound == 4){
				roundScores.put(currentRound, (int) (round4Time * 0.56));
			} else {
				roundScores.put(currentRound, (int) (round5Time * 0.56));
			}
		} catch (Throwable e) {
			try {
				Logger.logException(e,
						"Exception in passRoundWithMaximum in Level101Fragment");
			} catch (Throwable e2) {
				Logger.logException(e2,
						"Exception in passRoundWithMaximum in Level101Fragment");
			}
		}
	}

	@Override
	public void onRelease() {
		// Clearing callback and setting roundEnded makes a timer task that is still running cancel
		// itself at its next tick, besides the direct cancel below.
		releaseViews();
		callback = null;
		roundEnded = true;
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
		UiHandler.cancelAll();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Both attach overloads take the host as callback only when none is held yet and the host
		// implements GameCallback, so whichever runs first keeps its value.
		if (callback == null) {
			if (context instanceof GameCallback) {
				callback = (GameCallback) context;
			}
		}
	}

	@Override
	public void onClick(View view) {
		// After the round has ended, taps do nothing unless showWrongAnswer armed
		// pendingTapPrompt; that tap clears the flag and shows the failed screen once.
		if (roundEnded) {
			if (pendingTapPrompt) {
				pendingTapPrompt = false;
				showFailedScreen();
			}
		} else {
			if (timerRunning) {
				if (view.getId() != R.id.background_layout) {
					if (view instanceof Level150Layout) {
						Level150Layout selected = (Level150Layout) view;
						if(timer != null) {
							timer.cancel();
						}
						// The timer is cancelled and roundEnded set before the tap is judged, so a
						// timeout firing now is dropped by the roundEnded check.
						roundEnded = true;
						if (correctBall != null
								&& (selected.getId() == correctBall.getId()
								|| (currentRound > 4 && selected == balls.get(0)))) {
							// The score is the number of ticks elapsed at the tap; after the last
							// round stars are computed and the success screen is shown, otherwise
							// the next round's message is requested.
							roundScores.put(currentRound, elapsedTicks);
							if (currentRound == totalRounds) {
								calculateStars();
								callback.showSuccessScreen(	getBeFasterMessage(), starCount);
							} else {
								startRound();
							}
						} else {
							Logger.logTrace("onClick1");
							selected.setBackgroundColor(AppUtils.ColorUtils.redBg);
							showWrongAnswer();
						}
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuse the root view if it was already inflated
		if (rootView == null) {
			initScores();
			levelNumber = 240;
			totalRounds = 5;
			rootView = inflater.inflate(R.layout.fragment_level240, container,
					false);
			bindViews();
		}
		// The bar is reset and shown on every view creation, including when the cached root view
		// is returned.
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());
		return rootView;
	}

	/**
	 * Clears the red or green highlight and any running animation on every ball before a new
	 * round.
	 */
	public void resetBalls(){
		for(Level150Layout layout : balls){
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.clearAnimation();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (callback == null) {
			if (activity instanceof GameCallback) {
				callback = (GameCallback) activity;
			}
		}
	}
}
