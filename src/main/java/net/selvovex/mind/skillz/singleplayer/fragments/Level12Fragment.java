/*
 * Runs a level where one of three boxes is briefly marked as the target, then all three are
 * animated in a series of moves and the player must tap the box the picker still holds as the
 * target. Each round goes from startRound, which sets the rule texts and increments currentRound,
 * to nextRound and prepareRound, which pick the target and speed, then through revealBoxes,
 * hideBoxes and animateBoxes. The third box's return animation calls advanceStep, which either
 * starts another move or stops and enables tapping. onClick compares the tapped view with the
 * picker's box id and leads to the next round, the success screen or the failure screen. Delayed
 * steps go through UiHandler and most of them check roundEnded and isStopped before running.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

import java.util.Random;

/**
 * The fragment is the click listener for all three boxes, so onClick tells them apart by view id.
 */
public class Level12Fragment extends BaseLevelFragment implements View.OnClickListener {

	/**
	 * Holds the target box id and the per-move values that animateBoxes reads; it is re-randomized
	 * before every move.
	 */
	private final BoxPicker boxPicker = new BoxPicker();

	private TextView firstBox;
	private TextView secondBox;
	private TextView thirdBox;
	private TextView targetBox;
	private RelativeLayout backgroundLayout;

	private Random random;
	/**
	 * These two defaults are overwritten by prepareRound before any animation runs.
	 */
	private int animationDuration = 500;
	/**
	 * Counts the moves made after the first one; it is reset to 0 when the moves stop and in
	 * restartRound.
	 */
	int stepCount = 0;
	private int maxSteps = 10;

	/**
	 * Taps count only when canTap is true and showingPattern is false; prepareRound sets both to
	 * true, so showingPattern is what blocks taps until advanceStep clears it.
	 */
	private boolean showingPattern = false;
	private boolean canTap = false;
	private TextView roundTextView;
	private Animation.AnimationListener animationEndListener;

	private void initViews() {
		roundTextView = rootView.findViewById(R.id.text_view_round);
		roundTextView.setTypeface(AppPreferences.font);

		progressBar = rootView.findViewById(R.id.timeProgressBar);
		backgroundLayout = rootView.findViewById(R.id.background_layout);

		firstBox = rootView.findViewById(R.id.box1);
		firstBox.setOnClickListener(this);

		secondBox = rootView.findViewById(R.id.box2);
		secondBox.setOnClickListener(this);

		thirdBox = rootView.findViewById(R.id.box3);
		thirdBox.setOnClickListener(this);

		random = new Random();

		// Attached only to the third box's return animation, so each move calls advanceStep once
		// rather than three times.
		animationEndListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isStopped) return;
				advanceStep();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		};

	}

	private void showNextRules() {
		try {
			if (!isAdded()) return;
			// Incrementing here is why restartRound subtracts one to replay a round and sets 0 to
			// start again at round 1.
			currentRound += 1;
			// Rounds 2 to 4 share the same texts, and any round above 4 gets the closing text.
			if (currentRound == 1) {
				headerText = getLevelTitle();
				ruleText = getString(R.string.level12_rules);
				tapToContinueText = getString(R.string.level33_tap_to_continue);
			} else if (currentRound == 2) {
				headerText = getString(R.string.success_congrats);
				ruleText = getString(R.string.level12_do_it_again_it_gets_faster);
				tapToContinueText = getString(R.string.level33_tap_to_continue);
			} else if (currentRound == 3) {
				headerText = getString(R.string.success_congrats);
				ruleText = getString(R.string.level12_do_it_again_it_gets_faster);
				tapToContinueText = getString(R.string.level33_tap_to_continue);
			} else if (currentRound == 4) {
				headerText = getString(R.string.success_congrats);
				ruleText = getString(R.string.level12_do_it_again_it_gets_faster);
				tapToContinueText = getString(R.string.level33_tap_to_continue);
			} else {
				headerText = getString(R.string.success_congrats);
				ruleText = getString(R.string.level12_you_are_good_this_is_fastest);
				tapToContinueText = getString(R.string.level33_tap_to_continue);
			}
			roundText = getRoundText();
			roundTextView.setText(roundText);
		} catch (Throwable e) {
			Logger.reportException(e, "nextRules Level12Fragment", true);
		}
	}

	private void showFailureDialog() {
		// The two-second delay leaves the wrong box cleared and the correct box revealed on screen
		// before the failed screen appears.
		UiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				callback.showFailedScreen(getString(R.string.you_failed_upper),
						getString(R.string.level12_your_eyes_have_betrayed_you),
						getString(R.string.level12_pay_more_attention_try_again),
						String.format(getString(R.string.round_of_format), currentRound, totalRounds), currentRound);
			}
		}, 2000);
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		// Leaving this level counts as failing the current round.
		callback.showFailedScreen(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), "", getRoundText(), currentRound);
	}

	private int tapCount;
	/**
	 * Runs after a correct tap that is not the last round; startRound then increments
	 * currentRound, which moves play on to the next round.
	 */
	private final Runnable restartRunnable = new Runnable() {
		@Override
		public void run() {
			tapCount = 0;
			startRound();
		}
	};

	public void restartLevel() {
		UiHandler.postDelayed(restartRunnable, 2000);
	}

	private void animateIfActive() {
		if (roundEnded || isStopped) return;
		animateBoxes();
	}

	private final Runnable success = new Runnable() {
		@Override
		public void run() {
			// Reports five stars, matching calculateStars.
			callback.showSuccessScreen(getExtraMessage(), 5);
			tapCount = 0;
		}
	};

	private void showCompletion() {
		UiHandler.postDelayed(success, 2000);
	}

	public void clearPattern() {
		boxPicker.randomize();
	}

	/**
	 * Applies the timing for currentRound, clears the previous pattern and picks a new target,
	 * then starts the reveal one second later.
	 */
	private void prepareRound() {
		showingPattern = true;
		canTap = true;
		clearPattern();

		// Each duration is in milliseconds for half of a move, and later rounds use faster moves
		// and more of them; for example, round 2 runs 330 ms out plus 330 ms back per move.
		if (currentRound == 1) {
			animationDuration = 420;
			maxSteps = 11;
		} else if (currentRound == 2) {
			animationDuration = 330;
			maxSteps = 13;
		} else if (currentRound == 3) {
			animationDuration = 300;
			maxSteps = 15;
		} else if (currentRound == 4) {
			animationDuration = 280;
			maxSteps = 18;
		} else {
			animationDuration = 260;
			maxSteps = 21;
		}

		// The settings above are still applied, but no target is picked and nothing is scheduled
		// once the round has ended.
		if (roundEnded) return;

		// Picks one of the three boxes with equal chance; the picker stores its id for the tap
		// check and targetBox keeps the view for the reveal.
		int boxIndex = random.nextInt(3);
		if (boxIndex == 0) {
			boxPicker.pickNextBox(firstBox.getId());
			targetBox = firstBox;

		} else if (boxIndex == 1) {
			boxPicker.pickNextBox(secondBox.getId());
			targetBox = secondBox;
		} else {
			boxPicker.pickNextBox(thirdBox.getId());
			targetBox = thirdBox;
		}

		UiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				revealBoxes();
			}
		}, 1000);
	}

	/**
	 * The 50 ms delay separates one move from the next, and the flags are checked again because
	 * the round may end or stop during the wait.
	 */
	private void advanceStep() {
		UiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (roundEnded || isStopped) return;
				// The check uses >, so the number of moves is maxSteps + 2; with maxSteps 11,
				// stepCount goes from 0 to 12 over 12 further moves after the first, and the
				// thirteenth end stops.
				if (stepCount > maxSteps) {
					stepCount = 0;
					canTap = true;
					showingPattern = false;
					// Clearing the animations removes the offsets that fillAfter kept, so the
					// boxes are back at their laid-out places for tapping.
					firstBox.clearAnimation();
					secondBox.clearAnimation();
					thirdBox.clearAnimation();
				} else {
					stepCount++;
					clearPattern();
					animateBoxes();
				}
			}
		}, 50);
	}

	/**
	 * Covers the target again and waits 1.5 seconds before the first move.
	 */
	private void hideBoxes() {
		if (roundEnded || isStopped) return;
		targetBox.setBackgroundResource(R.drawable.box);
		if (roundEnded || isStopped) return;
		targetBox.setBackgroundResource(R.drawable.box);
		UiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				animateIfActive();
			}
		}, 1500);
	}

	/**
	 * Shows the target for 3.5 seconds before hideBoxes covers it.
	 */
	private void revealBoxes() {
		if (roundEnded || isStopped) return;
		targetBox.setBackgroundResource(R.drawable.donuts);
		if (roundEnded || isStopped) return;
		targetBox.setBackgroundResource(R.drawable.donuts);
		UiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideBoxes();
			}
		}, 3500);
	}

	// Each box moves out and back; the third box's return animation triggers the next step.
	private void animateBoxes() {
		// Returns without building anything when the round has ended or the level has stopped, so
		// a late callback starts no new move.
		if (roundEnded || isStopped) return;
		String s = "x1: " + boxPicker.getSpeedFactor() + ", x2: " + boxPicker.getDirectionSign() + ", x3: " + boxPicker.getBackwardSign() + ", y: " + boxPicker.getSpeed();
		Animation[] anims = new Animation[3];
		try {
			// The first half moves the box from its place to half of the picker's factor of its
			// own width across and by getSpeed of its own height down.
			TranslateAnimation anim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, boxPicker.getSpeedFactor() / 2f,
					Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, boxPicker.getSpeed());
			anim.setDuration(animationDuration);
			anim.setFillEnabled(true);
			anim.setInterpolator(new LinearInterpolator());
			// fillAfter holds the box at the end of the first half until the return animation
			// replaces it.
			anim.setFillAfter(true);
			anim.setFillBefore(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The return continues horizontally from half to the full factor while the
					// vertical offset goes back to 0, so the box ends one full factor of its width
					// to the side.
					TranslateAnimation returnAnim = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, boxPicker.getSpeedFactor() / 2f,
							Animation.RELATIVE_TO_SELF, boxPicker.getSpeedFactor(),
							Animation.RELATIVE_TO_SELF, boxPicker.getSpeed(),
							Animation.RELATIVE_TO_SELF, 0f);
					returnAnim.setDuration(animationDuration);
					returnAnim.setInterpolator(new LinearInterpolator());
					returnAnim.setFillEnabled(true);
					returnAnim.setFillAfter(true);
					returnAnim.setFillBefore(true);
					firstBox.startAnimation(returnAnim);

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			anims[0] = anim;
		} catch (Throwable e) {
			Logger.logException(e, "Exception starting animator1");
		}

		try {
			TranslateAnimation anim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, boxPicker.getDirectionSign() / 2f,
					Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, boxPicker.getSpeed());
			anim.setDuration(animationDuration);
			anim.setInterpolator(new LinearInterpolator());
			anim.setFillEnabled(true);
			anim.setFillAfter(true);
			anim.setFillBefore(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					TranslateAnimation returnAnim = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, boxPicker.getDirectionSign() / 2f,
							Animation.RELATIVE_TO_SELF, boxPicker.getDirectionSign(),
							Animation.RELATIVE_TO_SELF, boxPicker.getSpeed(),
							Animation.RELATIVE_TO_SELF, 0f);
					returnAnim.setInterpolator(new LinearInterpolator());
					returnAnim.setDuration(animationDuration);
					returnAnim.setFillEnabled(true);
					returnAnim.setFillAfter(true);
					returnAnim.setFillBefore(true);
					secondBox.startAnimation(returnAnim);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			anims[1] = anim;
		} catch (Throwable e) {
			Logger.logException(e, "Exception starting animator1");

		}

		try {
			TranslateAnimation anim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, boxPicker.getBackwardSign() / 2f,
					Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, boxPicker.getSpeed());
			anim.setDuration(animationDuration);
			anim.setFillEnabled(true);
			anim.setInterpolator(new LinearInterpolator());
			anim.setFillAfter(true);
			anim.setFillBefore(true);

			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					TranslateAnimation returnAnim = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, boxPicker.getBackwardSign() / 2f,
							Animation.RELATIVE_TO_SELF, boxPicker.getBackwardSign(),
							Animation.RELATIVE_TO_SELF, boxPicker.getSpeed(),
							Animation.RELATIVE_TO_SELF, 0f);

					returnAnim.setInterpolator(new LinearInterpolator());
					returnAnim.setDuration(animationDuration);
					returnAnim.setFillEnabled(true);
					returnAnim.setFillAfter(true);
					returnAnim.setFillBefore(true);
					// Only this box gets the step listener; all three halves share
					// animationDuration, so the third ends together with the others.
					returnAnim.setAnimationListener(animationEndListener);
					thirdBox.startAnimation(returnAnim);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			anims[2] = anim;
		} catch (Throwable e) {
			Logger.logException(e, "Exception starting animator1");

		}
		// All three start in the same call so they move in step.
		try {
			firstBox.startAnimation(anims[0]);
			secondBox.startAnimation(anims[1]);
			thirdBox.startAnimation(anims[2]);

		} catch (Throwable e) {
			Logger.logException(e, "Exception starting animator1");
		}
	}

	@Override
	public void calculateStars() {
		// The star count does not depend on play in this level.
		starCount = 5;
	}

	@Override
	public String getExtraMessage() {
		return getString(R.string.you_have_good_eye);
	}

	/**
	 * When tryAgain is true, taking one off currentRound makes showNextRules come back to the same
	 * round; otherwise the level starts again at round 1.
	 */
	@Override
	public void restartRound(boolean tryAgain) {
		try {
			if (tryAgain) {
				currentRound -= 1;
			} else {
				currentRound = 0;
			}
			roundEnded = false;
			// Resets the move counter in case the failed round stopped partway through its moves.
			stepCount = 0;

			startRound();
		} catch (Throwable e) {
			Logger.logException(e, "Exception in button_retry_clicked");
		}
	}

	@Override
	public void startRound() {
		showNextRules();
		// The texts passed here are the ones that showNextRules has just set.
		callback.showMessage(headerText,
				ruleText,
				tapToContinueText,
				roundText, delay);
	}

	@Override
	public void nextRound() {
		// Covers all three boxes so no donut from the last round stays visible.
		firstBox.setBackgroundResource(R.drawable.box);
		secondBox.setBackgroundResource(R.drawable.box);
		thirdBox.setBackgroundResource(R.drawable.box);
		// Posting to the layout's queue runs prepareRound after the pending view work, and the
		// roundEnded check covers an end that happens in between.
		backgroundLayout.post(new Runnable() {
			@Override
			public void run() {
				if (roundEnded) return;
				prepareRound();
			}
		});
	}

	@Override
	public void passRoundWithMaximum() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view and fields are built only once and reused when the fragment's view is created
		// again.
		if (rootView == null) {
			initScores();
			levelNumber = 12;
			totalRounds = 5;
			rootView = inflater.inflate(R.layout.fragment_level12, container, false);
			initViews();
		}
		// The progress bar is reset on every view creation, even when the view is reused.
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());
		return rootView;
	}


	@Override
	public void onRelease() {
		// Setting roundEnded makes the posted runnables that check it return instead of touching
		// views that are now null.
		releaseViews();
		callback = null;
		roundEnded = true;
		firstBox = null;
		secondBox = null;
		thirdBox = null;
		targetBox = null;
		backgroundLayout = null;
		animationEndListener = null;
		roundTextView = null;
	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
		try {
			// Drops every pending delayed runnable; any exception it throws is ignored.
			UiHandler.cancelAll();
		} catch (Throwable t) {

		}
	}

	@Override
	public void onClick(View v) {
		// Ignores taps after a wrong answer until restartRound sets roundEnded back to false.
		if (roundEnded) return;
		if (canTap && !showingPattern) {
			// Cleared at once so that only the first tap of a round is judged.
			canTap = false;
			if (v.getId() == R.id.box1) {
				Logger.logTrace("Box1 clicked");

			} else if (v.getId() == R.id.box2) {
				Logger.logTrace("Box2 clicked");

			} else if (v.getId() == R.id.box3) {
				Logger.logTrace("Box3 clicked");
			}
			// The check uses the picker's stored id, not targetBox, so a correct tap is the box
			// whose id the picker holds.
			if (v.getId() == boxPicker.getBoxId()) {
				v.setBackgroundResource(R.drawable.donuts);

				// Only the last round leads to the success screen; any earlier round starts the
				// next one after two seconds.
				if (currentRound == totalRounds) {
					showCompletion();
				} else {
					restartLevel();
				}


			} else {
				roundEnded = true;
				canTap = false;
				// A resource id of 0 removes the tapped box's background to mark the wrong choice.
				v.setBackgroundResource(0);
				// If the id matches neither the first nor the second box, the third box is
				// revealed.
				if (boxPicker.getBoxId() == firstBox.getId()) {
					firstBox.setBackgroundResource(R.drawable.donuts);

				} else if (boxPicker.getBoxId() == secondBox.getId()) {
					secondBox.setBackgroundResource(R.drawable.donuts);

				} else {
					thirdBox.setBackgroundResource(R.drawable.donuts);

				}
				showFailureDialog();
			}
		}

	}
}
