/*
 * Runs one multiplayer level in which the player taps the black, red or green button that matches
 * the board's winning colour. A round needs three correct taps in a row; the third stores the
 * elapsed ticks as that round's score. After the last of three rounds the count is sent and the
 * won screen shown, and otherwise the next round starts. A wrong tap ends the round: the bottom
 * panel slides away, a failure text naming the right colour slides in, and the round result is
 * sent. startRound advances currentRound through prepareAttempt, and nextRound uses that counter
 * to choose a two- or three-line board, so every round number change goes through these two
 * methods.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.RandomLinesTextView;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.Logger;

public class Level31Fragment extends MultiplayerLevelFragment implements OnClickListener {

	private RandomLinesTextView board;
	private View bottomLayout;
	private TextView wrongTextView;
	private TextView tapToContinueTextView;
	private View bottomFailed;
	private TextView failedTextView;
	/**
	 * Correct taps made in the current round; prepareAttempt resets it to zero and onClick
	 * compares it with maxTaps.
	 */
	private int tapCount;
	private int maxTaps = 3;

	@Override
	public void passRoundWithMaximum() {

	}

	/**
	 * Increments currentRound before choosing the texts, so a caller that wants to replay a round
	 * must first step the counter back, as restartRound does. Round 1 shows the level title and
	 * rounds 2 and 3 show the congratulation header, all with the same rule text.
	 */
	private void prepareAttempt() {
		currentRound++;
		if (currentRound == 1) {
			headerText = getLevelTitle();
			ruleText = getString(R.string.level31_rule);
		} else if (currentRound == 2) {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level31_rule);
		} else if (currentRound == 3) {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level31_rule);
		}
		tapCount = 0;
		roundText = getRoundText();
		wrongTextView.setText("");
	}

	/**
	 * Moves the view from its place to one parent width to the left in 200 ms while speeding up.
	 * Fill-after is off, so the view jumps back when the animation ends, and the end listener
	 * hides it at that point.
	 */
	private Animation createSlideOutAnimation() {
		Animation animation = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
			-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setRepeatCount(0);
		animation.setDuration(200);
		animation.setFillAfter(false);

		animation.setInterpolator(new AccelerateInterpolator());

		return animation;
	}

	/**
	 * Slides the normal bottom panel out, then slides the failure panel in from the right, and
	 * sends the round result once that second slide ends. Returns at once if the round is already
	 * marked ended, so a second wrong tap cannot start the sequence again.
	 */
	private void playFailedAnimation() {

		if (roundEnded) {
			return;
		}

		bottomLayout.setVisibility(View.VISIBLE);

		Animation outAnimation = createSlideOutAnimation();
		outAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// none
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// none
			}

			@Override
			public void onAnimationEnd(Animation animation1) {
				try {
					bottomFailed.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.GONE);

					// The failure format receives the board's result text, so the message names
					// the colour that was correct.
					failedTextView
						.setText(String
							.format(
								getString(R.string.level31_failed_color_format),
								board
									.getResultText(getActivity())));

					Animation inAnimation = createEnterAnimation();
					inAnimation
						.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(
								Animation animation) {
								// none
							}

							@Override
							public void onAnimationRepeat(
								Animation animation) {
								// none
							}

							@Override
							public void onAnimationEnd(
								Animation animation) {
								finishRoundAndSend();
							}

						});
					bottomFailed.startAnimation(inAnimation);
				} catch (Throwable e) {
					Logger.logException(e,
						"onAnimationFailed 2");
				}
			}

		});

		bottomLayout.startAnimation(outAnimation);

	}

	private void applyTypeface(TextView view) {
		view.setTypeface(AppPreferences.font);
	}

	/**
	 * Calls playFailedAnimation before setting roundEnded. In the other order its roundEnded guard
	 * would return at once and no failure panel would appear.
	 */
	private void showWrongAnimation() {

		try {

			if (!isAdded()) {
				return;
			}

			playFailedAnimation();
			roundEnded = true;

			Animation hideAnimation = AnimationFactory
				.createFadeOutAnimation();
			hideAnimation.setStartOffset(1000);
			hideAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// no interest
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// no interest
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// no interest
				}
			});

			AnimationFactory
				.createTapToContinueAnimation()
				.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						// none
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// none
					}

					@Override
					public void onAnimationEnd(
						Animation animation) {
						try {
							// The fragment may be detached by the time the animation ends, so the
							// zoom-out and the result send are skipped when there is no activity.
							if (getActivity() == null) {
								return;
							}

							Animation zoomOutAnimation = BaseLevelFragment
								.createZoomOutAnimation();
							zoomOutAnimation
								.setAnimationListener(new AnimationListener() {

									@Override
									public void onAnimationStart(
										Animation animation) {
										// none
									}

									@Override
									public void onAnimationRepeat(
										Animation animation) {
										// none
									}

									@Override
									public void onAnimationEnd(
										Animation animation) {
										finishRoundAndSend();
									}
								});
							zoomOutAnimation.start();
						} catch (Throwable e) {
							Logger
								.logException(e,
									"ViewTapTopContinue Error ");
						}
					}
				});
		} catch (Throwable e) {
			Logger
				.logException(e,
					"Exception animating Wrong in Level1Fragment");
		}

	}

	private void resetBottomPanel() {
		bottomFailed.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Mirrors the slide-out: the view starts one parent width to the right and comes to rest at
	 * its place in 250 ms while slowing down.
	 */
	private Animation createEnterAnimation() {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
			1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
			0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(250);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setFillAfter(false);
		return animation;
	}

	/**
	 * Builds the board in code and adds it to the layout to fill the parent. Each colour button
	 * and the background share this fragment as click listener, and onClick tells them apart by
	 * view id.
	 */
	private void initViews() {
		rootView.findViewById(R.id.background_layout).setOnClickListener(this);

		wrongTextView = (TextView) rootView.findViewById(R.id.viewWrong);
		applyTypeface(wrongTextView);
		bottomLayout = rootView.findViewById(R.id.bottom_layout);
		bottomFailed = rootView.findViewById(R.id.bottom_failed);
		failedTextView = (TextView) rootView.findViewById(R.id.failed_text_view);
		applyTypeface(failedTextView);
		tapToContinueTextView = (TextView) rootView
			.findViewById(R.id.tap_to_continue_text_view);
		applyTypeface(tapToContinueTextView);

		random = new Random();
		progressBar = (ProgressBar) rootView
			.findViewById(R.id.timeProgressBar);

		View blackButton = rootView
			.findViewById(R.id.black_button);
		blackButton.setOnClickListener(this);

		View redButton = rootView
			.findViewById(R.id.red_button);
		redButton.setOnClickListener(this);

		View greenButton = rootView
			.findViewById(R.id.green_button);
		greenButton.setOnClickListener(this);

		board = new RandomLinesTextView(getActivity());
		board.regenerateLines();

		LinearLayout textLayout = (LinearLayout) rootView
			.findViewById(R.id.linearLayout1);
		LayoutParams params = new LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.MATCH_PARENT);
		textLayout.addView(board, params);

	}

	/**
	 * Keeps the round ended and shows the waiting-after-failure screen. onClick calls it for any
	 * tap that arrives once the round is over.
	 */
	public void dismissFeedback() {
		roundEnded = true;
		showWaitingFailed();
	}

	@Override
	public void restartRound(boolean withFeedback) {
		try {
			super.restartRound(withFeedback);

			if (withFeedback) {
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
		super.startRound();
		prepareAttempt();
		callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
	}

	@Override
	public void nextRound() {
		roundEnded = false;

		// the first round uses only two lines, so the green choice is hidden
		if (currentRound == 1) {
			board.setThreeLines(false);
			rootView.findViewById(R.id.green_button).setVisibility(
				View.GONE);
		} else {
			board.setThreeLines(true);
			rootView.findViewById(R.id.green_button).setVisibility(
				View.VISIBLE);
		}

		wrongTextView.setText("");
		board.regenerateLines();
		resetBottomPanel();
	}

	/**
	 * Setting roundEnded makes later failure animations return early and sends any later tap to
	 * dismissFeedback.
	 */
	@Override
	public void onRelease() {
		releaseViews();
		this.callback = null;
		this.roundEnded = true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The callback is taken from the host only when none is set, so when both attach overloads
		// run, the second does not replace the first.
		if (callback == null && context instanceof GameCallback) {
			callback = (GameCallback) context;
		}
	}

	@Override
	public void onClick(View v) {
		// Once a round has ended, any tap, even on a colour button, only dismisses the feedback.
		if (roundEnded) {
			dismissFeedback();
			return;
		}
		
		boolean correct = false;

		if (v.getId() == R.id.black_button) {
			if (board.isBlackWinner()) {
				correct = true;
			} else {
				showWrongAnimation();
			}
		} else if (v.getId() == R.id.green_button) {
			if (board.isGreenWinner()) {
				correct = true;
			} else {
				showWrongAnimation();
			}
		} else if (v.getId() == R.id.red_button) {
			if (board.isRedWinner()) {
				correct = true;
			} else {
				showWrongAnimation();
			}
		} 

		// With maxTaps at 3, the first and second correct taps just draw new lines. The third
		// records elapsedTicks under the current round number, then either finishes the level,
		// when currentRound equals totalRounds (3), or starts the next round.
		if (correct) {
			
			tapCount++;
			if (tapCount == maxTaps) {
				
				roundScores.put(currentRound, elapsedTicks);
				
				if(currentRound == totalRounds){
					saveMeCount = elapsedTicks;
					sendSaveMeCount();
					showWaitingWon();
				} else {					
					startRound();
				}				
			} else {
				board.regenerateLines();
				board.invalidate();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		// The inflated view is kept across calls, so the layout, scores, level number and round
		// count are set up only once. The progress bar reset and the argument handling below still
		// run on every call.
		if (rootView == null) {
			rootView = inflater.inflate(
				R.layout.multiplayer_fragment_level31,
				container, false);
			
			initScores();
			levelNumber = 31;
			totalRounds = 3;

			initViews();
		}

		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());

		return rootView;
	}

	@Override
	public void calculateStars() {
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (callback == null && activity instanceof GameCallback) {
			callback = (GameCallback) activity;
		}
	}

}
