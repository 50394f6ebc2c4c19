/*
 * Runs a five-round number puzzle: each round spreads every number in a range, except one hidden
 * answer, across thirty text views, and the player sets the answer with plus and minus buttons and
 * confirms with OK. startRound calls prepareRound, which advances currentRound and sets the
 * round's texts, then shows the round message; nextRound fills the grid, seeds the counter and
 * starts a fixed-rate timer whose ticks become the round score. A correct OK records the elapsed
 * ticks and either starts the next round or works out the stars. A wrong answer or a timeout plays
 * the wrong animation and swaps in the failed panel, after which a tap opens the failed screen;
 * the roundEnded, animationDone, answered and touchHeld flags gate these paths.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class Level59Fragment extends BaseLevelFragment implements View.OnClickListener {

	/**
	 * Round time limits in timer ticks: each round's millisecond budget is divided by
	 * tickInterval, and later rounds get more time for larger ranges. calculateStars and
	 * passRoundWithMaximum use the same values as their denominators.
	 */
	private final int round1TimeLimit = 12000 / tickInterval;
	private final int round2TimeLimit = 25000  / tickInterval;
	private final int round3TimeLimit = 42000 / tickInterval;
	private final int round4TimeLimit = 60000 / tickInterval;
	private final int round5TimeLimit = 75000 / tickInterval;

	private TextView countsTextView;
	private List<TextView> textViews;

	private TextView tapToContinueTextView;
	private TextView failedTextView;
	private View bottomLayout;
	private View bottomFailed;
	/**
	 * Base size for the grid numbers, kept as a plain number that fillNumberGrid applies as sp.
	 */
	private int roundTextSize;
	private List<Integer> gravities;
	private List<Integer> colors;
	/**
	 * Set once the wrong animation finishes; only then does a tap on an ended round open the
	 * failed screen.
	 */
	private boolean animationDone;
	private int correctAnswer;
	/**
	 * Guards the OK button so that only one answer per round is judged.
	 */
	private boolean answered;
	/**
	 * True while a finger is down on plus or minus; the repeat runnables stop posting once it is
	 * cleared. Both buttons share this one flag.
	 */
	private boolean touchHeld;
	/**
	 * Set only on the timeout path, so showFailedScreen can tell a timeout from a wrong answer.
	 */
	private boolean timeUp;

	/**
	 * Replaced by each startTimer call; the timeout, OK, stop and release paths cancel it.
	 */
	private Timer timer;

	public Level59Fragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view and its lists are built only on the first call, so a recreated view reuses the
		// same rootView and state; only the progress bar is reset every time.
		if(rootView == null) {
			initScores();
			levelNumber = 59;
			totalRounds = 5;

			rootView = inflater.inflate(R.layout.fragment_level59, container, false);

			initViews();
		}

		progressBar.setProgress( 0 );
		progressBar.setVisibility( View.VISIBLE );

		handleExtra(getArguments());

		return rootView;
	}

	private void initViews() {

		gravities = new ArrayList<Integer>();
		gravities.add(Gravity.TOP);
		gravities.add(Gravity.BOTTOM);
		gravities.add(Gravity.CENTER);
		gravities.add(Gravity.LEFT);
		gravities.add(Gravity.RIGHT);
		gravities.add(Gravity.TOP | Gravity.LEFT);
		gravities.add(Gravity.BOTTOM | Gravity.LEFT);
		gravities.add(Gravity.TOP | Gravity.RIGHT);
		gravities.add(Gravity.BOTTOM | Gravity.RIGHT);

		// Converts the pixel dimension back into a density-independent number; for example 60 px
		// at density 2 gives 30, which is later applied as sp.
		roundTextSize = (int) (getResources().getDimension(R.dimen.success_view_round_text_size) / getResources().getDisplayMetrics().density);

		textViews = new ArrayList<>();
		textViews.add((TextView) rootView.findViewById(R.id.textView1));
		textViews.add((TextView) rootView.findViewById(R.id.textView2));
		textViews.add((TextView) rootView.findViewById(R.id.textView3));
		textViews.add((TextView) rootView.findViewById(R.id.textView4));
		textViews.add((TextView) rootView.findViewById(R.id.textView5));
		textViews.add((TextView) rootView.findViewById(R.id.textView6));
		textViews.add((TextView) rootView.findViewById(R.id.textView7));
		textViews.add((TextView) rootView.findViewById(R.id.textView8));
		textViews.add((TextView) rootView.findViewById(R.id.textView9));
		textViews.add((TextView) rootView.findViewById(R.id.textView10));
		textViews.add((TextView) rootView.findViewById(R.id.textView11));
		textViews.add((TextView) rootView.findViewById(R.id.textView12));
		textViews.add((TextView) rootView.findViewById(R.id.textView13));
		textViews.add((TextView) rootView.findViewById(R.id.textView14));
		textViews.add((TextView) rootView.findViewById(R.id.textView15));
		textViews.add((TextView) rootView.findViewById(R.id.textView16));
		textViews.add((TextView) rootView.findViewById(R.id.textView17));
		textViews.add((TextView) rootView.findViewById(R.id.textView18));
		textViews.add((TextView) rootView.findViewById(R.id.textView19));
		textViews.add((TextView) rootView.findViewById(R.id.textView20));
		textViews.add((TextView) rootView.findViewById(R.id.textView21));
		textViews.add((TextView) rootView.findViewById(R.id.textView22));
		textViews.add((TextView) rootView.findViewById(R.id.textView23));
		textViews.add((TextView) rootView.findViewById(R.id.textView24));
		textViews.add((TextView) rootView.findViewById(R.id.textView25));
		textViews.add((TextView) rootView.findViewById(R.id.textView26));
		textViews.add((TextView) rootView.findViewById(R.id.textView27));
		textViews.add((TextView) rootView.findViewById(R.id.textView28));
		textViews.add((TextView) rootView.findViewById(R.id.textView29));
		textViews.add((TextView) rootView.findViewById(R.id.textView30));

		for(TextView textView : textViews) {
			TextViewUtils.applyAppTypeface(textView);
		}

		colors = new ArrayList<Integer>();
		colors.add(ColorUtils.deepOrangeBg);
		colors.add(ColorUtils.greyDark);
		colors.add(ColorUtils.deepPurpleDark);
		colors.add(ColorUtils.greenBg);
		colors.add(ColorUtils.deepPurpleBg);
		colors.add(ColorUtils.redBg);
		colors.add(ColorUtils.tealBg);

		// Shared by fillNumberGrid for colors, sizes and gravities, and by randomInRange for the
		// answer.
		random = new Random();

		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
		bottomLayout = rootView.findViewById(R.id.bottom_layout);
		bottomFailed = rootView.findViewById(R.id.bottom_failed);
		failedTextView = (TextView) rootView.findViewById(R.id.failed_text_view);
		tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
		applyFont(tapToContinueTextView);

		applyFont(failedTextView);

		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

		countsTextView = (TextView) rootView.findViewById(R.id.counts_text_view);

		TextViewUtils.applyAppTypeface(countsTextView);

		rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);

		// Holding plus/minus repeats the click after a short delay
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			// Kept so that ACTION_UP or ACTION_CANCEL can remove the pending start of repeating.
			private Runnable holdRunnable;

			@Override
			public boolean onTouch(final View view, MotionEvent motionEvent) {
				try {
					// ACTION_DOWN applies one step at once, then starts repeating after 700 ms if
					// the finger is still down.
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						touchHeld = true;
						onClick(view);
						view.postDelayed(holdRunnable = new Runnable() {
							@Override
							public void run() {
								if (!touchHeld)
									return;

								repeatTap(view);
							}
						}, 700);
					} else if (motionEvent.getAction() == MotionEvent.ACTION_UP
							|| motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {

						touchHeld = false;
						view.removeCallbacks(holdRunnable);
					}
				}catch (Throwable t) {}

				// Returning false leaves the event unconsumed; plus and minus steps come only from
				// the direct onClick calls in this listener.
				return false;
			}

			// Applies one step and reposts itself every 100 ms while touchHeld stays true. For
			// example, holding for 1.7 s gives the first step at touch plus repeats at 700, 800 …
			// 1700 ms, about twelve steps in all.
			private void repeatTap(final View view) {
				if (touchHeld) {
					onClick(view);
					view.postDelayed(new Runnable() {
						@Override
						public void run() {
							repeatTap(view);
						}
					}, 100);
				}
			}

		};

		rootView.findViewById(R.id.plus_button).setOnTouchListener(touchListener);
		rootView.findViewById(R.id.minus_button).setOnTouchListener(touchListener);

		// Taps on the background or the root reach onClick, so after a failure a tap almost
		// anywhere can open the failed screen.
		rootView.findViewById(R.id.background_layout).setOnClickListener(this);
		rootView.setOnClickListener(this);
	}

	// region private methods

	private void prepareRound() {

		// Clearing roundEnded and timeUp re-enables input and keeps an earlier timeout from
		// labelling the new round.
		roundEnded = false;
		timeUp = false;
		// The increment happens here, so callers must leave currentRound one below the round they
		// want; restartRound relies on this.
		currentRound ++;

		// The ranges formatted into each rule text match the ranges nextRound uses for the same
		// round; any round past four falls to the last branch.
		if (currentRound == 1) {
			maxTime = round1TimeLimit;

			headerText = getLevelTitle();
			ruleText = String.format(getString(R.string.level59_rule), 0, 10);
		} else if(currentRound == 2) {
			maxTime = round2TimeLimit;

			headerText = getString(R.string.success_congrats);
			ruleText = String.format(getString(R.string.level59_rule), 10, 25);
		} else if(currentRound == 3) {
			maxTime = round3TimeLimit;

			headerText = getString(R.string.success_congrats);
			ruleText = String.format(getString(R.string.level59_rule), 25, 45);
		} else if(currentRound == 4) {
			maxTime = round4TimeLimit;

			headerText = getString(R.string.success_congrats);
			ruleText = String.format(getString(R.string.level59_rule), 45, 70);
		} else {
			maxTime = round5TimeLimit;

			headerText = getString(R.string.success_congrats);
			ruleText = String.format(getString(R.string.level59_rule), 70, 99);
		}

		tapToContinueText = getString(R.string.level33_tap_to_continue);
		roundText = getRoundText();

		wrongView.setVisibility(View.INVISIBLE);
		showBottomLayout();

		// Reset so that taps on this round cannot open the failed screen before a new wrong
		// animation has finished.
		animationDone = false;
	}

	/**
	 * Builds the failed message from the round's state: a timeout reports only the correct answer,
	 * while a wrong answer also parses the counter text as the player's answer. If anything here
	 * throws, for instance on unparsable counter text, the exception is logged and no failed
	 * screen is shown.
	 */
	private void showFailedScreen() {
		try {
			if (!isAdded()) return;

			roundEnded = true;

			timer.cancel();

			if(timeUp) {
				headerText = getString(R.string.time_is_up);
				ruleText = String.format(getString(R.string.correct_answer_was), correctAnswer);
			} else {
				headerText = getString(R.string.you_failed_upper);

				String text = countsTextView.getText().toString();

				ruleText = String.format(getString(R.string.correct_answer_your_answer_format), correctAnswer, Integer.parseInt(text));
			}

			callback.showFailed(headerText, ruleText, "", getRoundText());

		} catch (Throwable t) {
			Logger.logException(t, "Exception in setFailedScreen in Level16Fragment");
		}
	}

	/**
	 * Slides the normal bottom panel out to the left. When that animation ends, it hides the panel
	 * and slides in the failed panel, which shows the correct answer.
	 */
	private void showFailedLayout() {
		try {
			if (!isAdded()) return;
			bottomLayout.setVisibility(View.VISIBLE);

			Animation animation = AnimationFactory.slideOutToLeft();

			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					bottomLayout.setVisibility(View.INVISIBLE);
					bottomFailed.setVisibility(View.VISIBLE);

					failedTextView.setText(String.format(getString(R.string.correct_answer_was), correctAnswer));

					bottomFailed.startAnimation(AnimationFactory.slideInFromRight());
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			bottomLayout.startAnimation(animation);
		} catch (Throwable t) {
			Logger.logException(t, "LevelFragment showFailedLayout");
		}
	}
	
	/**
	 * Counts on from elapsedTime, which lets onPauseBlocked resume a round where it stopped
	 * instead of from zero. Each tick runs on the Timer thread, increments elapsedTicks and moves
	 * the progress bar; reaching maxTime hands the timeout to the UI thread.
	 */
	private void startTimer(int elapsedTime) {
		try {
			elapsedTicks = elapsedTime;

			progressBar.setMax(maxTime);

			// Captures the round so that a timeout arriving after the player has moved on cannot
			// fail the newer round.
			final int timerRound = currentRound;
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// Stops this task once the round has ended or the level is stopped, even if
					// the timer itself was never cancelled.
					if (roundEnded || isStopped) {
						cancel();
						return;
					}

					elapsedTicks ++;
					progressBar.setProgress(elapsedTicks);

					if (elapsedTicks >= maxTime) {
						cancel();

						if (roundEnded) {
							return;
						}

						// Sets the bar to max 1, moves its progress to 1 and then back to 0,
						// leaving the bar empty at timeout.
						progressBar.setMax(1);
						progressBar.setProgress(1);
						progressBar.setProgress(0);
						final Activity activity = getActivity();

						if (activity == null) {
							cancel();
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Checked again on the UI thread because an OK tap may have
									// ended the round between the tick and this run.
									if (!roundEnded && currentRound == timerRound) {
										timeUp = true;
										showWrongAnimation();
										showFailedLayout();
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

	private void applyFont(TextView textView) {
		textView.setTypeface(AppPreferences.font);
	}

	/**
	 * Marks the round ended at once, so plus, minus and OK are ignored. When the bounce finishes,
	 * it posts the tap-to-continue state and sets animationDone, which lets the next tap open the
	 * failed screen.
	 */
	private void showWrongAnimation() {
		try {
			if (!isAdded()) return;
			roundEnded = true;

			wrongView.bringToFront();

			showWithBounce(null, new AnimationHelper.AnimationEndListener() {

				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						if (!isAdded()) return;
						postTapToContinue(0);

						if (getActivity() == null) {
							animationDone = false;
							return;
						}

						animationDone = true;

					} catch (Throwable t) {
						Logger.logException(t, "Exception in onAnimationEnd");
					}
				}
			});
		} catch(Throwable t) {
			Logger.logException(t, "Exception animating Wrong in Level59Fragment");
		}
	}

	/**
	 * Lists every number from min to max inclusive, removes the randomly chosen answer, and writes
	 * the rest into the shuffled text views with random color, size and gravity; views beyond the
	 * remaining numbers are blanked. In round 1 (0 to 10) ten numbers fill ten views and twenty
	 * stay empty; in round 5 (70 to 99) twenty-nine are shown and one view is blank.
	 */
	private void fillNumberGrid(int min, int max, int correctAnswerMin) {

		List<Integer> numbers = new ArrayList<>();

		for (int i = min; i <= max; i ++) {
			numbers.add(i);
		}

		// correctAnswerMin is above min in every round, so the lowest numbers of a range are never
		// the answer.
		correctAnswer = randomInRange(correctAnswerMin, max);

		// Boxing makes this remove the value itself rather than the element at that index.
		numbers.remove(new Integer(correctAnswer));

		Collections.shuffle(numbers);
		// This reorders the shared list in place, so each round shuffles from the previous round's
		// order.
		Collections.shuffle(textViews);

		int j = 0;
		for(int i = 0; i < textViews.size(); i ++) {
			TextView textView = textViews.get(i);

			if(j >= numbers.size()) {

				textView.setText("");

			} else {

				// Scales text to between 1.00 and 1.39 of roundTextSize; for example, nextInt(40)
				// returning 25 gives 1.25.
				float sizeFactor = (float)(100 + random.nextInt(40)) / 100;

				int color = colors.get(random.nextInt(colors.size()));

				textView.setText(String.valueOf(numbers.get(j)));
				textView.setTextColor(color);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, roundTextSize * sizeFactor);

				textView.setGravity(gravities.get(random.nextInt(gravities.size())));

				j ++;
			}

		}

	}

	private void showBottomLayout() {

		bottomFailed.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.VISIBLE);

	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		// Restarts counting from the saved elapsedTicks only while a round is still running, so a
		// pause after an answer or during the wrong animation does not restart the clock.
		if((timer != null) && !roundEnded && !animationDone) {
			startTimer(elapsedTicks);
		}
	}

	/**
	 * Includes both ends: min 14 and max 25 yields a value from 14 through 25.
	 */
	public int randomInRange(int min, int max) {
		return random.nextInt((max - min) + 1) + min;
	}

	// endregion
	
	// region methods to override
	
	@Override
	public void calculateStars() {
		// Stars compare the total elapsed ticks with the total allowed ticks, and a lower total is
		// better. The limits add up to about 214000 ms worth of ticks, so under 65% (about 139100
		// ms) earns five stars, under 82% four, under 88% three, under 93% two, and anything
		// slower one.
		int totalLimit = round1TimeLimit + round2TimeLimit + round3TimeLimit + round4TimeLimit+ round5TimeLimit;
		int totalUser = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

		this.starCount = 1;

		if (totalUser < totalLimit * 0.65) {
			this.starCount = 5;
		} else if (totalUser < totalLimit * 0.82) {
			this.starCount = 4;
		} else if (totalUser < totalLimit * 0.88) {
			this.starCount = 3;
		} else if (totalUser < totalLimit * 0.93) {
			this.starCount = 2;
		}
	}
	
	@Override
	public void restartRound(boolean tryAgain) {
		try {
			// prepareRound adds one, so tryAgain steps back to replay the same round, while a full
			// restart resets to zero and begins at round 1.
			if(tryAgain) {
				currentRound --;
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

		// Picks the number range, the lowest allowed answer and the counter's starting value for
		// the current round, matching the rule text from prepareRound. It then fills the grid and
		// starts the timer from zero.
		int max;
		int min;
		int correct;
		int startCount;

		if (currentRound == 1) {
			max = 10;
			min = 0;
			correct = 1;
			startCount = 5;
		} else if(currentRound == 2) {
			max = 25;
			min = 10;
			correct = 14;
			startCount = 17;
		} else if(currentRound == 3) {
			max = 45;
			min = 25;
			correct = 30;
			startCount = 35;
		} else if(currentRound == 4) {
			max = 70;
			min = 45;
			correct = 52;
			startCount = 60;
		} else {
			max = 99;
			min = 70;
			correct = 77;
			startCount = 85;
		}

		fillNumberGrid(min, max, correct);

		countsTextView.setText(String.valueOf(startCount));

		startTimer(0);

		// Clearing these reopens the OK button and stops any hold-repeat left over from the
		// previous round.
		answered = false;

		touchHeld = false;
	}
	
	// endregion
	
	@Override
	public void passRoundWithMaximum() {
		// Records 69% of the round's limit, which falls between the 65% and 82% thresholds in
		// calculateStars, so passing every round this way rates four stars.
		try {
			if(roundScores != null) {

				if (currentRound == 1) {
					roundScores.put(currentRound, (int)(round1TimeLimit * 0.69));
				} else if(currentRound == 2) {
					roundScores.put(currentRound, (int)(round2TimeLimit * 0.69));
				} else if(currentRound == 3) {
					roundScores.put(currentRound, (int)(round3TimeLimit * 0.69));
				} else if(currentRound == 4) {
					roundScores.put(currentRound, (int)(round4TimeLimit * 0.69));
				} else {
					roundScores.put(currentRound, (int)(round5TimeLimit * 0.69));
				}

			}
		} catch (Throwable t) {
			Logger.logException(t, "Exception in passRoundWithMaximum in Level59Fragment");
		}
	}
	

	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		// Setting roundEnded also makes any tick that is still scheduled cancel itself.
		roundEnded = true;
		
		try {
			if (timer != null) {
				timer.cancel();
			}
		} catch (Throwable t) {}
		
		timer = null;
	}
	
	@Override
	public void onLevelStop() {
		super.onLevelStop();
		
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Keeps only the first attaching context that implements GameCallback; both onAttach
		// overloads follow this rule.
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
	public void onClick(View view) {
		try {
			if (!isAdded()) return;
			// Once a round has ended, taps matter only after the wrong animation is done; then
			// plus, minus, OK, the background or the root open the failed screen.
			if(roundEnded) {

				if (animationDone) {
					showFailedScreen();
				}
			} else if(view.getId() == R.id.minus_button) {

				String minusText = countsTextView.getText().toString();

				try {
					int minusValue = Integer.parseInt(minusText);
					int newMinusValue = minusValue - 1;

					// Minus stops at zero, and an unparsable counter is reset to 0; plus has no
					// upper bound.
					if(newMinusValue >= 0) {
						countsTextView.setText(String.valueOf(newMinusValue));
					}
				} catch (Throwable t) {
					countsTextView.setText(String.valueOf(0));
				}

			} else if(view.getId() == R.id.plus_button) {

				String plusText = countsTextView.getText().toString();

				try {
					int plusValue = Integer.parseInt(plusText);
					int newPlusValue = plusValue + 1;
					countsTextView.setText(String.valueOf(newPlusValue));
				} catch (Throwable t) {
					countsTextView.setText(String.valueOf(0));
				}

			} else if(view.getId() != R.id.ok_card_view) {

				// Views other than plus, minus and OK, such as the background, do nothing while a
				// round is running.
				return;
			} else {

				// Blocks a second OK tap from scoring or failing twice. nextRound clears it.
				if(answered) return;
				answered = true;

				boolean isCorrect = false;

				try {
					// An unparsable counter leaves isCorrect false, so it is judged as a wrong
					// answer.
					isCorrect = (Integer.parseInt(countsTextView.getText().toString()) == correctAnswer);
				} catch (Throwable t) {}

				if(isCorrect) {

					// correct!

					roundEnded = true;
					timer.cancel();

					// The round's score is its elapsed ticks, which calculateStars sums at the
					// end.
					roundScores.put(currentRound, elapsedTicks);

					if(currentRound == totalRounds) {

						///////////////////////////////////	END OF LEVEL /////////////////////////////////////

						calculateStars();
						callback.showSuccessScreen(getBeFasterMessage(), starCount);

					} else {
						// This advances currentRound and shows the next round's message; it
						// neither fills the grid nor starts the timer, which nextRound does.
						startRound();
					}

				} else {

					// A wrong answer cancels the clock and goes through the same animation and
					// failed panel as a timeout, with timeUp left false.
					timer.cancel();

					showWrongAnimation();
					showFailedLayout();
				}

			}
		} catch (Throwable t) {
			// Any failure while handling a tap is reported and leads to the failed screen.
			Logger.reportException(t, "Level59Fragment onClick", true);
			showFailedScreen();
		}
	}

}
