/*
 * Runs a five-round game in which eight balls are shuffled, the first ball in the shuffled list
 * becomes the target, and each ball pops in and then bounces up or down the screen at a
 * round-specific speed. startRound calls setupRound to reset the round flags, texts, tick limit
 * and speeds, then asks the callback to show the round message. nextRound starts the balls, and
 * the last ball's appearance starts the tick timer. A tap on the target stores the elapsed ticks
 * as the round score and moves on, while a wrong tap or a timeout runs animateWrongBall. The flags
 * roundEnded, acceptingTaps, canAdvance and timeUp are shared with the timer thread and the
 * animation callbacks, and they decide what a tap does at each phase.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level61Fragment3 extends BaseLevelFragment implements OnClickListener {
	
	/**
	 * Round limits are counted in timer ticks, not milliseconds. For example, with a 100 ms
	 * tickInterval, round 1 allows 14000 / 100 = 140 ticks.
	 */
	private final int round1Time = 14000 / tickInterval;
	private final int round2Time = 15000 / tickInterval;
	private final int round3Time = 20000 / tickInterval;
	private final int round4Time = 22000 / tickInterval;
	private final int round5Time = 23000 / tickInterval;

	private Timer timer;
	/**
	 * Set only after the wrong-answer bounce finishes, so the first tap after that opens the
	 * failed screen and an earlier tap does nothing.
	 */
	private boolean canAdvance;
	/**
	 * Tells showFailedScreen to use the time-is-up text instead of the wrong-ball text.
	 */
	private boolean timeUp;
	private TextView tapToContinueTextView;
	/**
	 * True only from startTimer until the round ends, so taps made while the balls are still
	 * appearing are ignored.
	 */
	private boolean acceptingTaps;
	/**
	 * Shuffled every round. A ball's place in this list is its position into roundDelays, and the
	 * ball at place 0 is the target.
	 */
	List<Level61Ball> balls;
	/**
	 * One animation duration in milliseconds per shuffled position. Each value is the time for one
	 * leg of the ball's up-and-down bounce.
	 */
	List<Long> roundDelays;
	private Level61Ball ball1, ball2, ball3, ball4, ball5, ball6, ball7, ball8, correctBall;

	public Level61Fragment3() {
	}
	
	/**
	 * Moves the ball down by the screen height minus the ball size, then reverses forever, so each
	 * leg takes time milliseconds. ball1's size stands for all balls because initViews gives every
	 * ball the same size.
	 */
	TranslateAnimation createForwardAnimation(long time) {
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.ABSOLUTE, AppPreferences.getScreenHeight()-ball1.getCurrentSize());
		anim.setDuration(time);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setInterpolator(new LinearInterpolator());
		return anim;
	}
	/**
	 * Mirror of createForwardAnimation: the ball moves up by the same distance, for the odd-index
	 * balls.
	 */
	TranslateAnimation createBackwardAnimation(long time) {
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.ABSOLUTE, (-(AppPreferences.getScreenHeight()-ball1.getCurrentSize())));
		anim.setDuration(time);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setInterpolator(new LinearInterpolator());
		return anim;
	}

	private void initViews() {
		ball1 = (Level61Ball) rootView.findViewById(R.id.ball1);
		ball2 = (Level61Ball) rootView.findViewById(R.id.ball2);
		ball3 = (Level61Ball) rootView.findViewById(R.id.ball3);
		ball4 = (Level61Ball) rootView.findViewById(R.id.ball4);
		ball5 = (Level61Ball) rootView.findViewById(R.id.ball5);
		ball6 = (Level61Ball) rootView.findViewById(R.id.ball6);
		ball7 = (Level61Ball) rootView.findViewById(R.id.ball7);
		ball8 = (Level61Ball) rootView.findViewById(R.id.ball8);

		balls = new ArrayList<>();

		balls.add(ball1);
		balls.add(ball2);
		balls.add(ball3);
		balls.add(ball4);
		balls.add(ball5);
		balls.add(ball6);
		balls.add(ball7);
		balls.add(ball8);

		// Ball size fits the height left after the progress bar into 17 parts. For example, (1920
		// - 40) / 17 = 110 pixels after integer division.
		int size = (AppPreferences.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.progress_bar_height))/17;
		for(Level61Ball ball: balls){
			ball.setCurrentSize(size);
		}
		LinearLayout linearLayout = ((LinearLayout)rootView.findViewById(R.id.linearLayout1));
		// onClick expects these children to be containers with a ball as their first child.
		for(int i = 0; i<linearLayout.getChildCount(); i++){
			linearLayout.getChildAt(i).setOnClickListener(this);
		}
		progressBar = ((ProgressBar) rootView.findViewById(R.id.timeProgressBar));
		random = new Random();
		// Capacity 9 matches the longest delay list, which is round 1's.
		roundDelays = new ArrayList<>(9);
		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
		tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
		tapToContinueTextView.setTypeface(AppPreferences.font);
	}
	
	private void setupRound(){
		hideBalls();
		// Incremented before the branch, so a currentRound of 0 sets up round 1, and restartRound
		// decrements it to repeat the same round.
		currentRound++;
		timeUp = false;
		canAdvance = false;;
		roundEnded = false;
		roundDelays.clear();
		acceptingTaps = false;

		// Each branch sets the texts, the tick limit and the per-position speeds. Any round above
		// 4 falls into the round-5 branch.
		if (currentRound == 1) {
			headerText = getLevelTitle();
			ruleText = getString(R.string.level61_rule_1);
			maxTime = round1Time;
			roundDelays.add(2500L);
			roundDelays.add(6000L);
			roundDelays.add(8000L);
			roundDelays.add(4250L);
			roundDelays.add(5250L);
			roundDelays.add(6200L);
			roundDelays.add(9000L);
			roundDelays.add(6400L);
			roundDelays.add(4550L);
		} else if (currentRound == 2) {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level61_rule_2);
			maxTime = round2Time;;
			roundDelays.add(4400L);
			roundDelays.add(2000L);
			roundDelays.add(2400L);
			roundDelays.add(2600L);
			roundDelays.add(2850L);
			roundDelays.add(3050L);
			roundDelays.add(4100L);
			roundDelays.add(4000L);
		} else if (currentRound == 3) {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level61_rule_1);
			maxTime = round3Time;
			roundDelays.add(2500L);
			roundDelays.add(3000L);
			roundDelays.add(3100L);
			roundDelays.add(3050L);
			roundDelays.add(2700L);
			roundDelays.add(3090L);
			roundDelays.add(2900L);
			roundDelays.add(2950L);
		} else if (currentRound == 4) {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level61_rule_2);
			maxTime = round4Time;
			roundDelays.add(2500L);
			roundDelays.add(2200L);
			roundDelays.add(2150L);
			roundDelays.add(2060L);
			roundDelays.add(1970L);
			roundDelays.add(2180L);
			roundDelays.add(2105L);
			roundDelays.add(2100L);
		} else {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level61_rule_1);
			maxTime = round5Time;
			roundDelays.add(800L);
			roundDelays.add(1000L);
			roundDelays.add(1105L);
			roundDelays.add(1050L);
			roundDelays.add(1100L);
			roundDelays.add(1090L);
			roundDelays.add(1200L);
			roundDelays.add(1020L);
		}
		// Clears a tap-to-continue prompt that may be left over from the previous round.
		tapToContinueTextView.setText("");
		roundText = getRoundText();
		tapToContinueText = getString(R.string.level33_tap_to_continue);
	}

	private void showFailedScreen() {
		try {
			if(!isAdded())
				return;
			if(timeUp){
				ruleText = getString(R.string.time_is_up);
				// Reset here so that a later failure from a wrong tap shows the wrong-ball text.
				timeUp = false;
			}
			else
				ruleText = getString(R.string.level61_failed);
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

			// Fixed layout order, so a ball's index stays the same whatever the shuffle. The index
			// controls when the ball appears and which way it moves.
			List<Level61Ball> originalOrder = new ArrayList<>();
			originalOrder.add(ball1);
			originalOrder.add(ball2);
			originalOrder.add(ball3);
			originalOrder.add(ball4);
			originalOrder.add(ball5);
			originalOrder.add(ball6);
			originalOrder.add(ball7);
			originalOrder.add(ball8);

			// The shuffle picks the target and decides which delay each ball gets.
			Collections.shuffle(balls);

			if (!isAdded())
				return;
			
			for (int i = 0; i < balls.size(); i++) {
				Level61Ball ball = balls.get(i);
				// the first ball after shuffling is the one the player has to find
				if(i==0) {
					((LinearLayout) ball.getParent()).getId();
					correctBall = ball;
				}
				ball.setImageResource(R.drawable.ic_ball_black);
				final int index = originalOrder.indexOf(ball);
				final int position = i;
				// The delay is index times 200 ms plus 0 to 99 ms of jitter. For example, index 3
				// appears between 600 and 699 ms.
				UiHandler.postDelayed(new BallAppearRunnable(this, ball, index, position), index * 200 + random.nextInt(100));
			}

		} catch (Throwable e) {
			Logger.logException(e, "Level61Fragment startAnimatingBalls");
		}
	}

	/**
	 * interval is the tick count to start from. Each call cancels the previous Timer, and the task
	 * runs on the timer's own thread every tickInterval ms.
	 */
	void startTimer(final int interval) {
		acceptingTaps = true;
		elapsedTicks = interval;
		progressBar.setMax(maxTime);
		// Captured so that a timeout posted late from an earlier round is dropped once
		// currentRound has moved on.
		final int timerRound = currentRound;
		if (timer != null) timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// roundEnded is set by a tap, by animateWrongBall or by onRelease, and the task
				// stops itself on its next tick.
				if(roundEnded || isStopped) {
					this.cancel();
					return;
				}
				elapsedTicks++;
				progressBar.setProgress(elapsedTicks);
				if (elapsedTicks >= maxTime) {
					this.cancel();
					if (!roundEnded) {
						// Leaves the bar empty once the time has run out.
						progressBar.setMax(1);
						progressBar.setProgress(1);
						progressBar.setProgress(0);
						final Activity activity = getActivity();
						// With no activity there is no UI thread to post the timeout to.
						if(activity==null) {
							this.cancel();
							return;
						}
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Checked again on the UI thread, because a tap may have ended the
								// round after the timer thread posted this.
								if(roundEnded || currentRound != timerRound)
									return;
								timeUp = true;
								animateWrongBall();
							}
						});
					}
				}
			}
		}, 0, tickInterval);
	}
	
	/**
	 * Shows the prompt, slides it out to the left after a 1200 ms start offset, and clears its
	 * text when the slide ends.
	 */
	private void animateTapToContinueText() {
		if (getActivity() == null)
			return;
		try {
			tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
			Animation exit = AnimationFactory.slideOutToLeft();
			exit.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					try {
						if (getActivity() == null)
							return;
						tapToContinueTextView.setText("");
					} catch (Throwable e) {
						Logger.logException(e,
								"viewTapToContinue.setText extAnim onAnimationEnd");
					}
				}
			});
			exit.setStartOffset(1200);
			tapToContinueTextView.startAnimation(exit);
		} catch (Throwable e) {
			Logger.logException(e, "AnimateTapToContinue in Level1Fragment");
		}

	}

	/**
	 * Ends the round, shows the target in green, and bounces the wrong view. When the bounce ends,
	 * it posts the tap prompt and sets canAdvance so the next tap reaches showFailedScreen.
	 */
	private void animateWrongBall() {
		try {

			if (!isAdded())
				return;
			progressBar.setVisibility(View.INVISIBLE);
			// Set before anything else, so taps during the animation fall into the roundEnded
			// branch of onClick.
			acceptingTaps = false;
			roundEnded = true;
			correctBall.setImageResource(R.drawable.ic_ball_green);
			Animation wrongAnimation = AnimationFactory.createWrongAnimation();
			wrongAnimation.setStartOffset(1000);
			wrongAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if(canAdvance)
						animateTapToContinueText();
				}
			});
			wrongView.bringToFront();
			showWithBounce(null, new AnimationHelper.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						if (!isAdded())
							return;
						postTapToContinue(0L);
						if (getActivity() == null) {
							canAdvance = false;
							return;
						} else {
							canAdvance = true;
						}
					} catch (Throwable e){
						Logger.logException(e, "Exception in onAnimationEnd");
					}
				}
			});
		} catch (Throwable e) {
			Logger.logException(e, "Exception animating Wrong in Level1Fragment");
		}
	}
	
	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "",
				getRoundText());
	}

	@Override
	public void calculateStars() {
		int max = round1Time + round2Time + round3Time + round4Time + round5Time;
		int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4)
				+ roundScores.get(5);
		starCount = 1;
		if (score < max * 0.57) {
			starCount = 5;
		} else if (score < max * 0.69) {
			starCount = 4;
		} else if (score < max * 0.77) {
			starCount = 3;
		} else if (score < max * 0.89) {
			starCount = 2;
		}
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			// setupRound increments currentRound, so decrementing here replays the same round,
			// while resetting to 0 restarts from round 1.
			if (tryAgain)
				currentRound--;
			else
				currentRound = 0;
			roundEnded = false;
			startRound();
		} catch (Throwable e) {
			Logger.logException(e, "Exception in initForTryAgain:");
		}
	}	
	
	@Override
	public void startRound() {
		setupRound();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}
	
	@Override
	public void nextRound() {
		startAnimatingBalls();
	}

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
					roundScores.put(currentRound, (int) (round5Time * 0.56));
				}
			}
		} catch (Throwable e) {
			try {
				Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
			} catch (Throwable e1) {
				Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
			}
		}

	}
	
	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		// Besides cancelling the timer directly, this makes any task still running stop on its
		// next tick.
		roundEnded = true;
		try {
			if(timer != null){
				timer.cancel();
				timer = null;
			}
		} catch (Throwable ignored){
		}
	}
	
	@Override
	public void onLevelStop() {
		super.onLevelStop();
		UiHandler.cancelAll();
		hideBalls();
		if(timer != null){
			timer.cancel();
		}
	}
	
	public void hideBalls(){
		for(Level61Ball ball: balls){
			ball.setVisibility(View.INVISIBLE);
			ball.clearAnimation();
		}
	}

	/**
	 * After the round ends, only the first tap after canAdvance does anything, which is to open
	 * the failed screen. During play, taps on the background are ignored and a container tap is
	 * resolved to the ball it holds.
	 */
	@Override
	public void onClick(View v) {
		if(roundEnded){
			if(canAdvance){
				canAdvance = false;
				showFailedScreen();
			}
			return;
		} else if(acceptingTaps && v.getId() != R.id.background_layout){
			Level61Ball ball = null;
			if(v instanceof ViewGroup){
				Logger.logTrace("onClick2");
				ViewGroup parent = (ViewGroup) v;

					if(parent.getChildAt(0) instanceof Level61Ball) {
						Logger.logTrace("onClick3");
						ball = (Level61Ball) parent.getChildAt(0);
					}
			}
			if(ball==null) {
				return;
			}
			// Stopping the timer here freezes elapsedTicks, which becomes the round's score.
			if(timer!=null)
				timer.cancel();
			roundEnded = true;
			if(ball == correctBall){
				roundScores.put(currentRound, elapsedTicks);
				// On the last round the stars are computed and the success screen is shown;
				// otherwise the next round is set up straight away.
				if(currentRound==totalRounds){
					calculateStars();
					callback.showSuccessScreen(getBeFasterMessage(), starCount);
				} else{
					startRound();
				}
			} else {
				Logger.logTrace("onClick1");
				ball.setImageResource(R.drawable.ic_ball_orange);
				animateWrongBall();
			}
		} //else we want to ignore touches yet to be down
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view and its fields are built only once. Later calls only reset the progress bar and
		// apply the arguments again.
		if (rootView == null) {
			initScores();
			levelNumber = 154;
			totalRounds = 5;
			rootView = inflater.inflate(R.layout.fragment_level154, container, false);
			initViews();
		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());
		return rootView;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (callback == null && activity instanceof GameCallback) {

            callback = (GameCallback) activity;
        }
    }

	
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (callback == null && context instanceof GameCallback) {

            callback = (GameCallback) context;
        }
    }

}
