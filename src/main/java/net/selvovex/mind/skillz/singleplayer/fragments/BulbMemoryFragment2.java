/*
 * Runs a five-round memory level on a grid of sixteen bulb cards that blink at different speeds,
 * where the player must tap the one card that was given the round's first delay value. setupRound
 * loads the round's blink durations, alpha range, time limit and texts, and startRound passes
 * those texts to the callback. nextRound then starts the blinking through startBulbAnimations and
 * a tick timer through startProgressTimer. In onClick, a tap on the right card records the elapsed
 * ticks as the round score, then either moves on or computes stars. A wrong card or a timeout goes
 * through showWrongAnswer and then, after a tap on the tap-to-continue prompt, showFailedScreen;
 * the flags roundEnded, awaitingTap and tapToContinueShown, shared by the UI thread and the timer
 * task, decide which path a tap or tick takes.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.Logger;

public class BulbMemoryFragment2 extends BaseLevelFragment implements View.OnClickListener {
	/**
	 * Limits are in timer ticks, not milliseconds: 20000 ms divided by tickInterval, so a 100 ms
	 * tick gives 200 ticks for round 1 and 300 (30000/100) for round 5.
	 */
	private final int round1Time = 20000 / tickInterval;
	private final int round2Time = 20000 / tickInterval;
	private final int round3Time = 22000 / tickInterval;
	private final int round4Time = 25000 / tickInterval;
	private final int round5Time = 30000 / tickInterval;

	private HashSet<Integer> clickedIds;

	/**
	 * Blink durations in ms, refilled by setupRound each round; startBulbAnimations reads entries
	 * 0 to 15 through shuffled indices, and entry 0 always goes to the card to find.
	 */
	private List<Long> delays;

	private List<SquareImageView> cards;

	/**
	 * Alpha range used by both animation paths; the whole range is crossed in each duration, so a
	 * wider range changes alpha faster per millisecond.
	 */
	private float startAlpha;
	private float endAlpha;

	/**
	 * Set in startBulbAnimations; onClick compares the tapped view's id with correctCardId, and
	 * showWrongAnswer turns correctView green to reveal it.
	 */
	private int correctCardId;
	private ImageView correctView;
	private Timer timer;
	/**
	 * True once the bulbs start blinking; onClick ignores card taps while it is false, and
	 * showWrongAnswer clears it.
	 */
	private boolean awaitingTap;
	/**
	 * Set only after the wrong-answer animation finishes, so a tap reaches showFailedScreen only
	 * once the prompt is visible.
	 */
	private boolean tapToContinueShown;
	/**
	 * Set by the timeout path so showFailedScreen picks the time-is-up message; cleared there and
	 * in each setupRound.
	 */
	private boolean timedOut;

	/**
	 * When true, blinks run as ObjectAnimators kept in animators so clearAnimations can cancel
	 * them; otherwise they run as view AlphaAnimations cleared card by card.
	 */
	private boolean useObjectAnimators = false;

	private final List<ObjectAnimator> animators = new ArrayList<>();

	/**
	 * Used for both a wrong tap and a timeout. Setting roundEnded stops the timer task at its next
	 * tick and sends later taps to the tap-to-continue branch of onClick; clearing awaitingTap
	 * stops card taps from scoring.
	 */
	private void showWrongAnswer() {
		try {
			if (!isAdded()) {
				return;
			}
			progressBar.setVisibility(View.INVISIBLE);

			awaitingTap = false;
			roundEnded = true;
			// Reveals the bulb the player should have found; startBulbAnimations sets it back to
			// bulb_on in the next round.
			correctView.setImageResource(R.drawable.ic_bulb_green);

			wrongView.bringToFront();

			AnimationHelper.AnimationEndListener listener = new AnimationHelper.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						if (!isAdded()) {
							return;
						}
						// Without an activity the prompt is not shown and the flag stays false, so
						// onClick cannot open the failed screen.
						if (getActivity() == null) {
							tapToContinueShown = false;
							return;
						}
						tapToContinueShown = true;
						tapToContinueView.setVisibility(View.VISIBLE);
						tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
						AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropDown);
						builder.duration(1500L);
						builder.playOn(tapToContinueView);
					} catch (Throwable e) {
						Logger.logException(e, "Exception in onAnimationEnd");
					}
				}
			};

			// The prompt and tapToContinueShown are set only from the listener, after the bounce
			// ends.
			showWithBounce(null, listener);

		} catch (Throwable e) {
			Logger.logException(e, "Exception animating Wrong in Level75Fragment");
		}
	}


	/**
	 * Blink for the view-animation path: alpha runs from startAlpha to endAlpha in duration ms and
	 * back again, repeating forever at a constant rate.
	 */
	private AlphaAnimation createBlinkAnimation(long duration) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
		alphaAnimation.setDuration(duration);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		alphaAnimation.setInterpolator(new LinearInterpolator());
		return alphaAnimation;
	}


	/**
	 * Runs once per rootView, from onCreateView. Cards are stored in layout order card1 to card16,
	 * and startBulbAnimations pairs this list order with shuffled delay indices.
	 */
	private void initViews() {
		useObjectAnimators = AnimationFactory.isAnimationScaleNormal();

		progressBar = rootView.findViewById(R.id.timeProgressBar);

		random = new Random();
		clickedIds = new HashSet<>();
		delays = new ArrayList<>(9);

		cards = new ArrayList<>(9);

		cards.add((SquareImageView) rootView.findViewById(R.id.card1));
		cards.add((SquareImageView) rootView.findViewById(R.id.card2));
		cards.add((SquareImageView) rootView.findViewById(R.id.card3));
		cards.add((SquareImageView) rootView.findViewById(R.id.card4));
		cards.add((SquareImageView) rootView.findViewById(R.id.card5));
		cards.add((SquareImageView) rootView.findViewById(R.id.card6));
		cards.add((SquareImageView) rootView.findViewById(R.id.card7));
		cards.add((SquareImageView) rootView.findViewById(R.id.card8));
		cards.add((SquareImageView) rootView.findViewById(R.id.card9));
		cards.add((SquareImageView) rootView.findViewById(R.id.card10));
		cards.add((SquareImageView) rootView.findViewById(R.id.card11));
		cards.add((SquareImageView) rootView.findViewById(R.id.card12));
		cards.add((SquareImageView) rootView.findViewById(R.id.card13));
		cards.add((SquareImageView) rootView.findViewById(R.id.card14));
		cards.add((SquareImageView) rootView.findViewById(R.id.card15));
		cards.add((SquareImageView) rootView.findViewById(R.id.card16));

		for (ImageView card : cards) {
			card.setOnClickListener(this);
		}

		wrongView = rootView.findViewById(R.id.viewWrong);

		tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
		tapToContinueView.setTypeface(AppPreferences.font);

		// The root listener lets a tap anywhere dismiss the tap-to-continue prompt; during play
		// onClick ignores taps whose view is rootView.
		rootView.setOnClickListener(this);
	}

	/**
	 * Advances currentRound and loads that round's settings; it must run before nextRound, because
	 * startBulbAnimations reads the delays and alpha range set here.
	 */
	private void setupRound() {
		clearAnimations();

		// restartRound relies on this increment: it lowers currentRound by one to repeat a round,
		// or sets it to 0 to begin at round 1.
		++currentRound;
		timedOut = false;
		tapToContinueShown = false;
		roundEnded = false;
		clickedIds.clear();
		delays.clear();

		if (currentRound == 1) {
			headerText = getLevelTitle();
			ruleText = getString(R.string.level75_rule_1);
			startAlpha = -1.0f;
			endAlpha = 1.0f;
			maxTime = round1Time;

			// Entry 0 is the target's duration. In odd rounds it is the shortest (700 here against
			// 1500 and up), so the target blinks fastest. In even rounds it is the longest (2200
			// in round 2 against at most 1500), and the rule text alternates in step.
			delays.add(700L);
			delays.add(1500L);
			delays.add(1600L);
			delays.add(1700L);
			delays.add(1800L);
			delays.add(1900L);
			delays.add(2000L);
			delays.add(2200L);
			delays.add(2300L);

			delays.add(2350L);
			delays.add(2400L);
			delays.add(2450L);
			delays.add(2450L);
			delays.add(2450L);
			delays.add(2450L);
			delays.add(2450L);
		} else if (currentRound == 2) {
			startAlpha = -1.0f;
			endAlpha = 2.0f;
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level75_rule_2);
			maxTime = round2Time;

			delays.add(2200L);
			delays.add(1300L);
			delays.add(1350L);
			delays.add(1500L);
			delays.add(1500L);

			delays.add(1450L);
			delays.add(1450L);
			delays.add(1450L);
			delays.add(1450L);
			delays.add(1450L);

			delays.add(1400L);
			delays.add(1300L);
			delays.add(1200L);
			delays.add(1100L);
			delays.add(1000L);
			delays.add(900L);
			delays.add(950L);
		} else if (currentRound == 3) {
			startAlpha = -2.0f;
			endAlpha = 2.0f;
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level75_rule_1);
			maxTime = round3Time;

			delays.add(300L);
			delays.add(470L);
			delays.add(430L);
			delays.add(450L);
			delays.add(420L);

			delays.add(430L);
			delays.add(430L);
			delays.add(430L);
			delays.add(430L);
			delays.add(430L);
			delays.add(450L);
			delays.add(540L);
			delays.add(650L);
			delays.add(760L);
			delays.add(870L);
			delays.add(805L);
			delays.add(905L);
		} else if (currentRound == 4) {
			startAlpha = -2.5f;
			endAlpha = 2.5f;
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level75_rule_2);
			maxTime = round4Time;

			delays.add(800L);
			delays.add(680L);
			delays.add(660L);
			delays.add(690L);
			delays.add(695L);

			delays.add(690L);
			delays.add(690L);
			delays.add(690L);
			delays.add(690L);
			delays.add(690L);
			delays.add(660L);
			delays.add(620L);
			delays.add(600L);
			delays.add(590L);
			delays.add(580L);
			delays.add(550L);

		} else {
			startAlpha = -2.0f;
			endAlpha = 2.0f;
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level75_rule_1);
			maxTime = round5Time;

			delays.add(250L);
			delays.add(360L);
			delays.add(355L);
			delays.add(340L);
			delays.add(320L);

			delays.add(330L);
			delays.add(330L);
			delays.add(330L);
			delays.add(330L);
			delays.add(330L);
			delays.add(400L);
			delays.add(420L);
			delays.add(450L);
			delays.add(480L);
			delays.add(500L);
			delays.add(525L);
			delays.add(555L);
		}

		// Hides the wrong marker and blanks the prompt left over from a failed attempt.
		wrongView.setVisibility(View.INVISIBLE);
		tapToContinueView.setText("");

		roundText = getRoundText();
		tapToContinueText = getString(R.string.level33_tap_to_continue);
	}


	/**
	 * The rule line depends on whether the timer path set timedOut. timedOut is reset here so that
	 * a later wrong tap gets the normal failure message.
	 */
	private void showFailedScreen() {
		try {
			if (!isAdded()) {
				return;
			}
			if (timedOut) {
				ruleText = getString(R.string.time_is_up);
				timedOut = false;
			} else {
				ruleText = getString(R.string.level75_failed);
			}
			tapToContinueText = "";
			headerText = getString(R.string.you_failed_upper);
			roundText = getRoundText();

			callback.showFailed(headerText, ruleText, tapToContinueText, roundText);

		} catch (Throwable e) {
			Logger.logException(e, "Level75Fragment setFailedScreen");
		}
	}


	/**
	 * Shuffles indices 0 to 15 and gives card i the delay at items[i], so each card gets a
	 * distinct entry and the target lands on a random card. For example, if items[5] is 0, card6
	 * gets delays[0] and becomes the target.
	 */
	private void startBulbAnimations() {
		try {
			if (!isAdded()) {
				return;
			}
			// Stops the previous round's blinks first, so animators holds only this round's and no
			// card keeps an old animation.
			clearAnimations();
			List<Integer> items = new ArrayList<>();
			for (int i = 0; i < cards.size(); ++i) {
				items.add(i);
			}

			Collections.shuffle(items);

			AlphaAnimation alphaAnimation;
			for (int i = 0; i < cards.size(); ++i) {
				int index = items.get(i);
				SquareImageView card = cards.get(i);
				card.setVisibility(View.INVISIBLE);
				// the card that gets the first delay of the round is the one to find
				if (index == 0) {
					correctCardId = card.getId();
					correctView = card;
				}
				card.setVisibility(View.VISIBLE);

				if (useObjectAnimators) {
					ObjectAnimator objectAnimator = createAlphaAnimator(delays.get(index), card);
					animators.add(objectAnimator);
					objectAnimator.start();
				} else {
					alphaAnimation = createBlinkAnimation(delays.get(index));
					card.startAnimation(alphaAnimation);
				}
				// Resets a card that showWrongAnswer turned green.
				card.setImageResource(R.drawable.bulb_on);
			}

			// Card taps only count in onClick from this point on.
			awaitingTap = true;
			clickedIds.clear();

		} catch (Throwable e) {
			Logger.logException(e, "Level75Fragment startAnimatingWheels");
		}
	}


	private void startProgressTimer(int startTicks) {
		// Counts in ticks from startTicks. The task runs on the Timer thread, so UI work after a
		// timeout goes through runOnUiThread.
		elapsedTicks = startTicks;

		// The bar counts ticks up to maxTime, the same unit as the round limits.
		progressBar.setMax(maxTime);

		if (timer != null) {
			timer.cancel();
		}
		// Captured so that a timeout posted to the UI thread is dropped if a new round began
		// before it ran.
		final int round = currentRound;
		timer = new Timer();

		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {

				// This cancel() is the TimerTask's own. roundEnded is set by a tap, a wrong answer
				// or onRelease, so the task stops at the next tick after any of them.
				if (roundEnded || isStopped) {
					cancel();
					return;
				}

				++elapsedTicks;
				progressBar.setProgress(elapsedTicks);

				//set times up, user lost that round
				if (elapsedTicks >= maxTime) {

					cancel();

					// The posted runnable checks roundEnded again, because a tap on the UI thread
					// may end the round between this tick and the runnable.
					if (!roundEnded) {

						//set now progressBar to 0 for next round animation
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
									if (!roundEnded && round == currentRound) {
										// Set before showWrongAnswer so the later failed screen
										// shows the time-is-up text.
										timedOut = true;
										showWrongAnswer();
									}
								}
							});
						}
					}
				}
			}
		}, 0, tickInterval);


	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		// This level cannot be paused, so a pause ends it as failed, with the current round text.
		callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
	}

	@Override
	public void calculateStars() {
		// Stars compare the total ticks used over rounds 1 to 5 with the sum of their limits; each
		// get is unboxed, so every round needs an entry. With a 100 ms tick the limits add up to
		// 1170: under 666.9 gives 5 stars, under 807.3 gives 4, under 900.9 gives 3, under 1041.3
		// gives 2, and anything else gives 1.
		int maxTime = round1Time + round2Time + round3Time + round4Time + round5Time;
		int wonTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

		starCount = 1;

		if (wonTime < maxTime * 0.57) {
			starCount = 5;
		} else if (wonTime < maxTime * 0.69) {
			starCount = 4;
		} else if (wonTime < maxTime * 0.77) {
			starCount = 3;
		} else if (wonTime < maxTime * 0.89) {
			starCount = 2;
		}
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			// tryAgain repeats the current round, because setupRound inside startRound adds one
			// back; otherwise play restarts at round 1.
			if (tryAgain) {
				--currentRound;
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
		// Only prepares the round and shows its intro texts; the bulbs and timer start in
		// nextRound.
		setupRound();

		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	@Override
	public void nextRound() {
		startBulbAnimations();
		// Each round counts from zero ticks, so roundScores records the time taken in that round
		// alone.
		startProgressTimer(0);
	}

	@Override
	public void passRoundWithMaximum() {
		// Stores 56% of the round's tick limit, truncated to int, which is under the 57% five-star
		// threshold in calculateStars. With a 100 ms tick the scores are 112, 112, 123, 140 and
		// 168, which sum to 655 against a cutoff of 666.9.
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
		} catch (final Throwable e) {
			try {
				Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
			} catch (final Throwable e1) {
				Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
			}
		}
	}

	@Override
	public void onRelease() {
		releaseViews();

		// With callback nulled and roundEnded set, a timer task still running cancels itself on
		// its next tick without reaching the callback.
		callback = null;
		roundEnded = true;

		// The empty catch stops a failing timer cancel from skipping clearAnimations below.
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} catch (Throwable e) {
		}


		clearAnimations();
	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
		clearAnimations();
		// The timer field is left set; startProgressTimer cancels it again before creating a new
		// one, which Timer allows.
		if (timer != null) {
			timer.cancel();
		}
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Takes the host as callback only if none is set yet, so when both onAttach overloads run,
		// the first assignment stays.
		if (callback == null && context instanceof GameCallback) {
			callback = (GameCallback) context;
		}
	}


	@Override
	public void onClick(View v) {

		// After a round ends, only a visible prompt leads on to the failed screen; during play,
		// only card taps count.
		if (roundEnded) {
			if (tapToContinueShown) {
				tapToContinueShown = false;
				showFailedScreen();
			}
		} else if (awaitingTap) {
			if (v != rootView) {
				// timer is non-null here, because nextRound starts it right after
				// startBulbAnimations sets awaitingTap.
				timer.cancel();

				roundEnded = true;

				if (v.getId() == correctCardId) {
					// The score is the number of ticks taken, so a lower score is better in
					// calculateStars.
					roundScores.put(currentRound, elapsedTicks);
					if (currentRound == totalRounds) {
						calculateStars();
						callback.showSuccessScreen(getBeFasterMessage(), starCount);
					} else {
						// Goes straight on to the next round's setup and message.
						startRound();
					}
				} else {
					showWrongAnswer();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The root view is kept across calls, so scores, level settings and views are set up only
		// on the first inflation; later calls only reset the bar and reapply the arguments.
		if (rootView == null) {
			initScores();
			levelNumber = 194;
			totalRounds = 5;

			rootView = inflater.inflate(R.layout.fragment_level194, container, false);

			initViews();
		}

		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());


		return rootView;
	}

	public void clearAnimations() {
		try {
			// Clears both kinds of animation, since either path may have run; the list is emptied
			// so cancelled animators are not cancelled again.
			for (ImageView card : cards) {
				card.clearAnimation();
			}
			if (animators.size() > 0) {
				for (ObjectAnimator animation : animators) {
					animation.cancel();
				}
				animators.clear();
			}
		} catch (Throwable e) {
			Logger.logException(e, "clearAnimations Level75Fragment");
		}
	}


	ObjectAnimator createAlphaAnimator(long delay, View view) {
		// Animates the view's alpha property over the same range and duration as
		// createBlinkAnimation; the caller starts it and keeps it in animators.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", startAlpha, endAlpha);
		objectAnimator.setDuration(delay);
		objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
		objectAnimator.setInterpolator(new LinearInterpolator());

		return objectAnimator;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Same guarded assignment for the Activity overload.
		if (callback == null && activity instanceof GameCallback) {
			callback = (GameCallback) activity;
		}
	}

}
