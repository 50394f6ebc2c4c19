/*
 * Runs a four-round timed quiz level in which each question shows four arithmetic expressions on
 * cards and asks the player to tap the one with the largest or smallest value. startRound builds
 * five questions through setupRound and shows the round message; nextRound, once called, starts
 * the tick timer and slides in question 1. Each correct tap either animates to the next question
 * or, on the last one, stores the elapsed ticks as the round score and then starts the next round
 * or computes stars. A wrong tap or a timer that reaches maxTime ends the round through
 * animateWrongAnswer, after which a tap anywhere opens the failed screen. The flags roundEnded,
 * inputLocked, canTapContinue and timedOut, shared by the UI thread and the timer thread, decide
 * what a click does.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import androidx.core.util.Pair;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationBuilder;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Acts as the click listener for the four cards and the root view; onClick tells them apart by
 * view id.
 */
public class NumberChoiceFragment extends BaseLevelFragment implements View.OnClickListener {

	/**
	 * Questions of the current round keyed 1 to questionCount, matching questionIndex; setupRound
	 * clears and refills it.
	 */
	private SparseArray<Question> questions;

	/**
	 * Card background for a tapped wrong card and for revealing the right card after a failure;
	 * both are resolved once when the class loads.
	 */
	private static final int wrongColor = AppUtils.ColorUtils.getColor(R.color.red_dark);
	private static final int correctColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);

	/**
	 * Number of questions in the round; a correct tap on this question number ends the round.
	 */
	private int questionCount;
	/**
	 * One-based number of the question on screen; it is 0 after setupRound until nextRound shows
	 * the first question.
	 */
	private int questionIndex;

	private TextView questionView;

	/**
	 * Background timer that drives the progress bar; startTimer replaces it, and it is cancelled
	 * on a final or wrong answer and in onRelease.
	 */
	private Timer timer;

	/**
	 * Option text views by slot 0 to 3, slot n holding optionView n+1, so showNextQuestion can
	 * fill them in a loop.
	 */
	private SparseArray<TextView> optionViews;

	private CardView cardView1;
	private CardView cardView2;
	private CardView cardView3;
	private CardView cardView4;

	/**
	 * Advances questionIndex before reading, so the first call after setupRound shows question 1.
	 * Options arrive sorted ascending by value and are written in that order.
	 */
	private void showNextQuestion() {
		questionIndex++;

		Question question = questions.get(questionIndex);
		questionView.setText(question.text);

		for (int i = 0; i < 4; i++) {
			optionViews.get(i).setText(question.options[i]);
		}
		// Swaps slot 0, which holds the smallest option, with a random slot: a draw of 2 on
		// A<B<C<D shows C, B, A, D, and a draw of 0 leaves the order. The largest stays in slot 3
		// unless the draw is 3.
		int correctAnswerIndex = random.nextInt(4);
		if (correctAnswerIndex != 0) {
			optionViews.get(correctAnswerIndex).setText(question.options[0]);
			optionViews.get(0).setText(question.options[correctAnswerIndex]);
		}

	}

	/**
	 * Moves to the next round number and rebuilds its five questions. Rounds 1 to 3 use addition,
	 * subtraction and multiplication, with difficulty equal to the key; any later round mixes
	 * kinds at fixed higher difficulties. It also sets the message texts and maxTime in ticks.
	 * restartRound relies on the increment here and lowers currentRound first.
	 */
	private void setupRound() {
		currentRound++;
		questionIndex = 0;
		questions.clear();
		tapToContinueView.setVisibility(View.INVISIBLE);

		if (currentRound == 1) {
			questionCount = 5;
			headerText = getLevelTitle();
			ruleText = getString(R.string.choose_correct_answer);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = roundDuration1;

			// Each step of i raises the value band by 10, so question 3 of round 1 targets sums
			// from 22 to 33.
			for (int i = 1; i <= questionCount; i++) {
				questions.put(i, buildAdditionRound(i));
			}
		} else if (currentRound == 2) {
			questionCount = 5;
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.choose_correct_answer);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = roundDuration2;

			for (int i = 1; i <= questionCount; i++) {
				questions.put(i, buildSubtractionRound(i));
			}
		} else if (currentRound == 3) {
			questionCount = 5;
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.choose_correct_answer);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = roundDuration3;

			for (int i = 1; i <= questionCount; i++) {
				questions.put(i, buildMultiplicationRound(i));
			}
		} else {
			questionCount = 5;
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.choose_correct_answer);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = roundDuration4;

			// Difficulty 10 addition targets values 92 to 103, and difficulty 40 subtraction
			// targets 392 to 402.
			questions.put(1, buildMultiplicationRound(3));
			questions.put(2, buildAdditionRound(10));
			questions.put(3, buildSubtractionRound(20));
			questions.put(4, buildAdditionRound(30));
			questions.put(5, buildSubtractionRound(40));
		}

		roundText = getRoundText();
		wrongView.setVisibility(View.INVISIBLE);
		tapToContinueView.setText(null);

		// A failed round leaves inputLocked and possibly canTapContinue set. Clearing both lets
		// the new round's taps count as answers.
		inputLocked = false;
		canTapContinue = false;

	}

	/**
	 * Called after a correct tap that is not the round's last, with inputLocked still true from
	 * that tap. All five views slide out together with equal durations, but only the question's
	 * exit has a listener. The text swap in showNextQuestion therefore happens once the views are
	 * off screen, and then everything slides back in. Skipped once the fragment is detached.
	 */
	private void transitionToNextQuestion() {
		if (!isAdded()) {
			return;
		}

		cardView1.startAnimation(createExitAnimation());
		cardView2.startAnimation(createExitAnimation());
		cardView3.startAnimation(createExitAnimation());
		cardView4.startAnimation(createExitAnimation());

		Animation questionExitAnimation = createExitAnimation();
		questionExitAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				showNextQuestion();

				cardView1.startAnimation(createEnterAnimation());
				cardView2.startAnimation(createEnterAnimation());
				cardView3.startAnimation(createEnterAnimation());
				cardView4.startAnimation(createEnterAnimation());

				Animation questionEnterAnimation = createEnterAnimation();
				questionEnterAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// Only here is the lock lifted after a correct answer, so taps during the
						// 450 ms of sliding are dropped.
						inputLocked = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationStart(Animation animation) {

					}
				});
				questionView.startAnimation(questionEnterAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
		questionView.startAnimation(questionExitAnimation);
	}

	/**
	 * Slides a view left by one full parent width over 200 ms. fillAfter keeps it off screen until
	 * the enter animation replaces it, so the old text is not seen again.
	 */
	private Animation createExitAnimation() {
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, -1f,
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f);
		anim.setRepeatCount(0);
		anim.setDuration(200);
		anim.setFillAfter(true);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}

	/**
	 * Slides a view in from one parent width to the right back to its place over 250 ms, easing
	 * out, and keeps it there.
	 */
	private Animation createEnterAnimation() {
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 1f,
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f);
		anim.setDuration(250);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setFillAfter(true);
		return anim;
	}

	/**
	 * Uniform integer in [min, max], both inclusive: min 2 and max 13 give nextInt(12) + 2. It
	 * needs max >= min.
	 */
	private int randomInRange(int min, int max) {
		return random.nextInt(max - min + 1) + min;
	}

	/**
	 * Draws from the inclusive range and retries by recursion while the value equals any excluded
	 * one. Equal bounds are widened to min..min+1 and reversed bounds are swapped, so (20, 13)
	 * draws from 13 to 20. Callers must leave at least one value in range that is not excluded.
	 */
	private int randomExcluding(int minInclusive, int maxInclusive, int... excluded) {
		if (minInclusive == maxInclusive) {
			maxInclusive = minInclusive + 1;
		} else if (maxInclusive < minInclusive) {
			int temp = maxInclusive;
			maxInclusive = minInclusive;
			minInclusive = temp;
		}

		int value = randomInRange(minInclusive, maxInclusive);
		for (int e : excluded) {
			if (value == e) {
				return randomExcluding(minInclusive, maxInclusive, excluded);
			}
		}
		return value;
	}

	/**
	 * Picks a multiplier in the inclusive range whose product with number differs from every
	 * excluded product, retrying by recursion. It returns the multiplier, not the product: number
	 * 5 with 30 excluded redraws a multiplier of 6.
	 */
	private int randomMultiplierExcluding(int number, int minInclusive, int maxInclusive, int... excludedValues) {
		int multiplier = randomInRange(minInclusive, maxInclusive);
		int value = number * multiplier;
		for (int e : excludedValues) {
			if (value == e) {
				return randomMultiplierExcluding(number, minInclusive, maxInclusive, excludedValues);
			}
		}
		return multiplier;
	}

	/**
	 * Builds four sums with distinct values in [10(d-1)+2, 10(d)+3], each value v shown as (v - a)
	 * + a. For d 1, a value 7 with a 3 shows "4 + 3". The pairs are sorted by value, and a coin
	 * flip picks the smallest or the largest as the answer, together with the matching rule text.
	 */
	private Question buildAdditionRound(int difficulty) {
		int minTarget = (difficulty - 1) * 10 + 2;
		int maxTarget = difficulty * 10 + 3;
		int answer1 = randomExcluding(minTarget, maxTarget);
		int answer2 = randomExcluding(minTarget, maxTarget, answer1);
		int answer3 = randomExcluding(minTarget, maxTarget, answer1, answer2);
		int answer4 = randomExcluding(minTarget, maxTarget, answer1, answer2, answer3);

		// Every value is at least rangeMin + 2, so the addend range up to value - 1 holds at least
		// two numbers, and excluding the previous addend still leaves a choice.
		int rangeMin = (difficulty - 1) * 10;
		List<Pair<Integer, String>> optionList = new ArrayList<>(4);

		int a1 = randomExcluding(rangeMin, answer1 - 1);
		optionList.add(new Pair<>(answer1, (answer1 - a1) + " + " + a1));

		int a2 = randomExcluding(rangeMin, answer2 - 1, a1);
		optionList.add(new Pair<>(answer2, (answer2 - a2) + " + " + a2));

		int a3 = randomExcluding(rangeMin, answer3 - 1, a2);
		optionList.add(new Pair<>(answer3, (answer3 - a3) + " + " + a3));

		int a4 = randomExcluding(rangeMin, answer4 - 1, a3);
		optionList.add(new Pair<>(answer4, (answer4 - a4) + " + " + a4));

		// Sorting by numeric value rather than text puts the smallest expression at index 0 and
		// the largest at index 3.
		Collections.sort(optionList, new Comparator<Pair<Integer, String>>() {
			@Override
			public int compare(Pair<Integer, String> x, Pair<Integer, String> y) {
				return x.first < y.first ? -1 : (x.first == y.first ? 0 : 1);
			}
		});

		// The rule text and the answer come from the same flag, so the answer matches what the
		// player is told to tap. The answer is stored as expression text, which onClick compares
		// with the tapped card's text.
		boolean highestCorrect = random.nextBoolean();
		String rule = highestCorrect ? getString(R.string.level69_tap_largest) : getString(R.string.level69_tap_smallest);
		String answer = String.valueOf(highestCorrect ? optionList.get(optionList.size() - 1).second : optionList.get(0).second);
		return new Question(rule, new String[]{String.valueOf(optionList.get(0).second), String.valueOf(optionList.get(1).second), String.valueOf(optionList.get(2).second), String.valueOf(optionList.get(3).second)}, answer);
	}

	/**
	 * Builds four differences with distinct values in [10(d-1)+2, 10(d)+2], each value v shown as
	 * (v + a) - a. The upper bound of a is answer1 + 15; its lower bound is answer1 + 4 for the
	 * first draw and answer2 + 4 for the others. Bounds that cross are swapped by randomExcluding.
	 * With answer1 5 and answer2 9, a2 falls in 13..20, and a2 of 13 shows "22 - 13". Sorting and
	 * the answer then follow buildAdditionRound.
	 */
	private Question buildSubtractionRound(int difficulty) {
		int minTarget = (difficulty - 1) * 10 + 2;
		int maxTarget = difficulty * 10 + 2;
		int answer1 = randomExcluding(minTarget, maxTarget);
		int answer2 = randomExcluding(minTarget, maxTarget, answer1);
		int answer3 = randomExcluding(minTarget, maxTarget, answer1, answer2);
		int answer4 = randomExcluding(minTarget, maxTarget, answer1, answer2, answer3);

		int rangeMin = answer1 + 4;
		// Fixed from answer1 and used as the upper bound for all four subtrahends.
		int rangeMax = answer1 + 15;
		List<Pair<Integer, String>> optionList = new ArrayList<>(4);

		int a1 = randomExcluding(rangeMin, rangeMax);
		optionList.add(new Pair<>(answer1, (answer1 + a1) + " - " + a1));

		rangeMin = answer2 + 4;
		int a2 = randomExcluding(rangeMin, rangeMax);
		optionList.add(new Pair<>(answer2, (answer2 + a2) + " - " + a2));

		// Whatever a is drawn, the shown difference still equals answer3, so only the operands'
		// size depends on these bounds.
		rangeMin = answer2 + 4;
		int a3 = randomExcluding(rangeMin, rangeMax);
		optionList.add(new Pair<>(answer3, (answer3 + a3) + " - " + a3));

		rangeMin = answer2 + 4;
		int a4 = randomExcluding(rangeMin, rangeMax);
		optionList.add(new Pair<>(answer4, (answer4 + a4) + " - " + a4));

		Collections.sort(optionList, new Comparator<Pair<Integer, String>>() {
			@Override
			public int compare(Pair<Integer, String> x, Pair<Integer, String> y) {
				return x.first < y.first ? -1 : (x.first == y.first ? 0 : 1);
			}
		});

		boolean highestCorrect = random.nextBoolean();
		String rule = highestCorrect ? getString(R.string.level69_tap_largest) : getString(R.string.level69_tap_smallest);
		String answer = String.valueOf(highestCorrect ? optionList.get(optionList.size() - 1).second : optionList.get(0).second);
		return new Question(rule, new String[]{String.valueOf(optionList.get(0).second), String.valueOf(optionList.get(1).second), String.valueOf(optionList.get(2).second), String.valueOf(optionList.get(3).second)}, answer);
	}

	/**
	 * Builds four products m × v, where the v are distinct values in [10(d-1)+3, 10(d)+3] and each
	 * m lies in [2d, 2d+10]. Later multipliers are redrawn until their product differs from every
	 * earlier one, so the compared values are distinct. For d 1, "4 × 6" and "3 × 8" cannot both
	 * appear since both give 24. Pairs are keyed by product, and sorting and the answer follow
	 * buildAdditionRound.
	 */
	private Question buildMultiplicationRound(int difficulty) {
		int minTarget = (difficulty - 1) * 10 + 3;
		int maxTarget = difficulty * 10 + 3;
		int answer1 = randomExcluding(minTarget, maxTarget);
		int answer2 = randomExcluding(minTarget, maxTarget, answer1);
		int answer3 = randomExcluding(minTarget, maxTarget, answer1, answer2);
		int answer4 = randomExcluding(minTarget, maxTarget, answer1, answer2, answer3);

		int rangeMin = difficulty * 2;
		int rangeMax = rangeMin + 10;

		int correctMultiplier1 = randomInRange(rangeMin, rangeMax);
		int a1 = correctMultiplier1 * answer1;
		List<Pair<Integer, String>> optionList = new ArrayList<>(4);
		optionList.add(new Pair<>(a1, correctMultiplier1 + " × " + answer1));


		int correctMultiplier2 = randomMultiplierExcluding(answer2, rangeMin, rangeMax, a1);
		int a2 = correctMultiplier2 * answer2;
		optionList.add(new Pair<>(a2, correctMultiplier2 + " × " + answer2));


		int correctMultiplier3 = randomMultiplierExcluding(answer3, rangeMin, rangeMax, a1, a2);
		int a3 = correctMultiplier3 * answer3;
		optionList.add(new Pair<>(a3, correctMultiplier3 + " × " + answer3));


		int correctMultiplier4 = randomMultiplierExcluding(answer4, rangeMin, rangeMax, a1, a2, a3);
		int a4 = correctMultiplier4 * answer4;
		optionList.add(new Pair<>(a4, correctMultiplier4 + " × " + answer4));


		Collections.sort(optionList, new Comparator<Pair<Integer, String>>() {
			@Override
			public int compare(Pair<Integer, String> x, Pair<Integer, String> y) {
				return x.first < y.first ? -1 : (x.first == y.first ? 0 : 1);
			}
		});

		boolean highestCorrect = random.nextBoolean();
		String rule = highestCorrect ? getString(R.string.level69_tap_largest) : getString(R.string.level69_tap_smallest);
		String answer = String.valueOf(highestCorrect ? optionList.get(optionList.size() - 1).second : optionList.get(0).second);

		return new Question(rule, new String[]{String.valueOf(optionList.get(0).second), String.valueOf(optionList.get(1).second), String.valueOf(optionList.get(2).second), String.valueOf(optionList.get(3).second)}, answer);
	}


	/**
	 * Reached from a tap once animateWrongAnswer has enabled continuing. The message depends on
	 * whether the timer ran out. timedOut is then cleared so a later wrong tap is not reported as
	 * a time-out.
	 */
	private void showFailedScreen() {
		try {
			if (!isAdded()) {
				return;
			}
			if (timedOut) {
				callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
			} else {
				callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
			}
			timedOut = false;//reset it
		} catch (Throwable t) {
			Logger.logException(t, "Level32Fragment setFailedScreen");
		}
	}

	/**
	 * Counts ticks from initialTick on a Timer thread, one tick per tickInterval milliseconds (the
	 * period unit of scheduleAtFixedRate), with the first tick at once. A previous timer is
	 * cancelled first so only one task advances elapsedTicks. Clears roundEnded and the input lock
	 * because it begins play.
	 */
	private void startTimer(int initialTick) {
		inputLocked = false;
		roundEnded = false;
		elapsedTicks = initialTick;
		progressBar.setMax(maxTime);

		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// roundEnded is set by a final correct answer, by a failure and by onRelease; the
				// task stops itself on its next tick.
				if (roundEnded || isStopped) {
					cancel();
					return;
				}
				elapsedTicks += 1;

				progressBar.setProgress(elapsedTicks);
				// On time-up the bar is set to max 1 and emptied. The failure is then posted to
				// the UI thread, since animateWrongAnswer changes views, which Android allows only
				// on the main thread.
				if (elapsedTicks >= maxTime) {
					cancel();
					if (!roundEnded) {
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
									// Checked again on the UI thread because a correct last answer
									// may have ended the round between the tick and this run.
									// showFailedScreen reads timedOut later to choose its message.
									if (!roundEnded) {
										//GAME OVER 
										//ANIMATE THE WRONG VIEW
										animateWrongAnswer();
										timedOut = true;
									}
								}
							});
						}
					}
				}
			}
		}, 0, tickInterval);
	}


	private boolean timedOut;
	private boolean inputLocked;
	private boolean canTapContinue;

	/**
	 * currentRound is lowered because setupRound, run from startRound, raises it again. Retrying
	 * round 3 sets it to 2 and setup brings it back to 3, while a full restart from 0 leads to
	 * round 1.
	 */
	@Override
	public void restartRound(boolean tryAgain) {
		try {
			if (tryAgain) {
				currentRound--;// retry the current round
			} else {//Start Level from the beginning
				currentRound = 0;//set back to 0
			}
			roundEnded = false;
			startRound();
		} catch (Throwable ex) {
			Logger.logException(ex, "Exception in initForTryAgain:");
		}
	}

	/**
	 * Builds the round, then has the callback show its header, rule and round text after delay.
	 * The timer and first question wait for nextRound.
	 */
	@Override
	public void startRound() {
		setupRound();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	/**
	 * Begins play of the round setupRound prepared. It restores card colours a failure may have
	 * changed, starts the timer from tick 0 and shows question 1 with the entry slide. Unlike
	 * transitionToNextQuestion, input is unlocked at once rather than after the animation.
	 */
	@Override
	public void nextRound() {
		try {
			cardView1.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
			cardView2.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
			cardView3.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
			cardView4.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
			startTimer(0);

			showNextQuestion();
			canTapContinue = false;
			cardView1.startAnimation(createEnterAnimation());
			cardView2.startAnimation(createEnterAnimation());
			cardView3.startAnimation(createEnterAnimation());
			cardView4.startAnimation(createEnterAnimation());
			questionView.startAnimation(createEnterAnimation());
			inputLocked = false;
		} catch (Throwable t) {
			Logger.reportException(t, "Exception in nextRound in Level32Fragment", true);
		}
	}

	/**
	 * Records 56% of the current round's duration as its score; round numbers outside 1 to 4
	 * record nothing. If tickInterval is 100, the durations are 350, 550, 400 and 690 ticks and
	 * the scores 196, 308, 224 and 386. Their sum, 1114, is under 0.57 × 1990 = 1134.3, so
	 * calculateStars gives 5 stars.
	 */
	@Override
	public void passRoundWithMaximum() {
		try {
			if (roundScores != null) {
				if (currentRound == 1) {
					roundScores.put(1, (int) (0.56 * roundDuration1));
				} else if (currentRound == 2) {
					roundScores.put(2, (int) (0.56 * roundDuration2));
				} else if (currentRound == 3) {
					roundScores.put(3, (int) (0.56 * roundDuration3));
				} else if (currentRound == 4) {
					roundScores.put(4, (int) (0.56 * roundDuration4));
				}
			}
		} catch (Throwable t) {
			try {
				Logger.logException(t, "Exception in passRoundWithMaximum in Level69Fragment");
			} catch (Throwable ex) {
				Logger.logException(ex, "Exception in passRoundWithMaximum in Level69Fragment");
			}
		}
	}

	/**
	 * Scores are elapsed ticks, so a lower total means a faster level, and rounds 1 to 4 must all
	 * be recorded. Against the summed durations, a total under 57% gives 5 stars, under 69% 4,
	 * under 77% 3, under 89% 2 and otherwise 1.
	 */
	@Override
	public void calculateStars() {
		int totalViewableTime = roundDuration1 + roundDuration2 + roundDuration3 + roundDuration4;

		int userTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

		starCount = 1;
		if (userTime < totalViewableTime * 0.57) {
			starCount = 5;
		} else if (userTime < totalViewableTime * 0.69) {
			starCount = 4;
		} else if (userTime < totalViewableTime * 0.77) {
			starCount = 3;
		} else if (userTime < totalViewableTime * 0.89) {
			starCount = 2;
		}
	}

	/**
	 * Drops the views and callback and sets roundEnded so a tick already in progress stops itself.
	 * The timer is then cancelled and cleared, and any error from that is ignored.
	 */
	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		roundEnded = true;

		try {
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
		} catch (Throwable ignored) {

		}
	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
	}

	/**
	 * Takes the host as callback only if none is set yet and the host implements GameCallback; the
	 * Activity overload does the same.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (callback == null) {
			if (context instanceof GameCallback) {
				callback = (GameCallback) context;
			}
		}
	}

	/**
	 * Looks up the views, applies the app font to the text views and registers this fragment on
	 * the four cards. The option views go into optionViews in card order, matching onClick's check
	 * of card n against optionView n. Also creates the question store and the random generator
	 * used by the builders.
	 */
	private void bindViews() {
		tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
		if (tapToContinueView != null) {
			tapToContinueView.setTypeface(AppPreferences.font);
		}
		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);


		cardView1 = (CardView) rootView.findViewById(R.id.card1);
		cardView2 = (CardView) rootView.findViewById(R.id.card2);
		cardView3 = (CardView) rootView.findViewById(R.id.card3);
		cardView4 = (CardView) rootView.findViewById(R.id.card4);


		questions = new SparseArray<>();
		optionViews = new SparseArray<>();

		random = new Random();

		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

		questionView = (TextView) rootView.findViewById(R.id.text_textView);
		if (questionView != null) {
			questionView.setTypeface(AppPreferences.font);
		}

		optionView1 = (TextView) rootView.findViewById(R.id.textView1);
		if (optionView1 != null) {
			optionView1.setTypeface(AppPreferences.font);
		}

		optionView2 = (TextView) rootView.findViewById(R.id.textView2);
		if (optionView2 != null) {
			optionView2.setTypeface(AppPreferences.font);
		}
		optionView3 = (TextView) rootView.findViewById(R.id.textView3);
		if (optionView3 != null) {
			optionView3.setTypeface(AppPreferences.font);
		}
		optionView4 = (TextView) rootView.findViewById(R.id.textView4);
		if (optionView4 != null) {
			optionView4.setTypeface(AppPreferences.font);
		}

		tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
		if (tapToContinueView != null) {
			tapToContinueView.setTypeface(AppPreferences.font);
		}

		// Listeners sit on the card views, so onClick sees card ids, not text view ids.
		rootView.findViewById(R.id.card1).setOnClickListener(this);
		rootView.findViewById(R.id.card2).setOnClickListener(this);
		rootView.findViewById(R.id.card3).setOnClickListener(this);
		rootView.findViewById(R.id.card4).setOnClickListener(this);

		optionViews.put(0, optionView1);
		optionViews.put(1, optionView2);
		optionViews.put(2, optionView3);
		optionViews.put(3, optionView4);

	}


	/**
	 * Inflates and binds only on the first call; later calls reuse rootView and its state. The
	 * progress reset and argument handling run every time. The root view also gets this listener
	 * so a tap anywhere can continue after a failure.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			initScores();
			levelNumber = 69;
			totalRounds = 4;

			rootView = inflater.inflate(R.layout.fragment_level69, container, false);
			rootView.setOnClickListener(this);
			bindViews();
		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());
		return rootView;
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


	/**
	 * After a round ends, a tap counts only once the tap-to-continue prompt has appeared, and then
	 * opens the failed screen. During play ClickThrottle spaces taps apart, and inputLocked drops
	 * taps while an answer is handled. The lock is taken before judging and held until the next
	 * question slides in or a new round is set up.
	 */
	@Override
	public void onClick(View view) {
		try {
			if (roundEnded) {
				if (canTapContinue)
					showFailedScreen();
			} else if (ClickThrottle.isIntervalElapsed()) {

				if (inputLocked) return;
				inputLocked = true;

				boolean answered = false;
				if (view.getId() == R.id.card1) {
					// Compares the card's displayed text with the stored answer text, so the
					// result does not depend on which slot the shuffle used.
					answered = questions.get(questionIndex).answer.equals(optionView1.getText().toString());
					if (!answered) {
						cardView1.setCardBackgroundColor(wrongColor);
						AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);

						animationBuilder.duration(1000);
						animationBuilder.playOn(cardView1);
					}
				} else if (view.getId() == R.id.card2) {
					answered = questions.get(questionIndex).answer.equals(optionView2.getText().toString());
					if (!answered) {
						cardView2.setCardBackgroundColor(wrongColor);
						AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);

						animationBuilder.duration(1000);
						animationBuilder.playOn(cardView2);
					}
				} else if (view.getId() == R.id.card3) {
					answered = questions.get(questionIndex).answer.equals(optionView3.getText().toString());
					if (!answered) {
						cardView3.setCardBackgroundColor(wrongColor);
						AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);

						animationBuilder.duration(1000);
						animationBuilder.playOn(cardView3);
					}
				} else if (view.getId() == R.id.card4) {
					answered = questions.get(questionIndex).answer.equals(optionView4.getText().toString());
					if (!answered) {
						cardView4.setCardBackgroundColor(wrongColor);
						AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);

						animationBuilder.duration(1000);
						animationBuilder.playOn(cardView4);
					}
				} else {
					// A tap on anything but a card, such as the root view, releases the lock and
					// is ignored.
					inputLocked = false;
					return;
				}

				if (answered) {
					// questionIndex is one-based, so equality means the last question was just
					// answered. The elapsed ticks become this round's score. After the final round
					// stars are computed; otherwise startRound prepares and announces the next
					// round.
					if (questionIndex == questionCount) {
						roundEnded = true;
						timer.cancel();
						roundScores.put(currentRound, elapsedTicks);
						if (currentRound == totalRounds) {
							calculateStars();
							callback.showSuccessScreen(getBeFasterMessage(), starCount);
						} else {
							startRound();
						}
					} else {
						transitionToNextQuestion();
					}
				} else {
					// A wrong tap stops the clock and fails the round.
					timer.cancel();
					animateWrongAnswer();
				}
			}
		} catch (Throwable t) {
			Logger.logException(t, "onclickLevel69Fragment");
		}
	}


	/**
	 * Shared by a wrong tap and a time-out. Setting roundEnded stops the timer task and sends
	 * later taps to the continue path. The card whose text equals the answer turns green, so after
	 * a wrong tap both the red chosen card and the green right one show. When the showWithBounce
	 * animation ends, the tap-to-continue text drops in and canTapContinue is set; if the activity
	 * is gone, the flag stays false.
	 */
	private void animateWrongAnswer() {
		try {
			if (!isAdded()) {
				return;
			}
			roundEnded = true;
			wrongView.bringToFront();
			if (questions.get(questionIndex).answer.equals(optionView1.getText().toString())) {
				cardView1.setCardBackgroundColor(correctColor);
			} else if (questions.get(questionIndex).answer.equals(optionView2.getText().toString())) {
				cardView2.setCardBackgroundColor(correctColor);
			} else if (questions.get(questionIndex).answer.equals(optionView3.getText().toString())) {
				cardView3.setCardBackgroundColor(correctColor);
			} else if (questions.get(questionIndex).answer.equals(optionView4.getText().toString())) {
				cardView4.setCardBackgroundColor(correctColor);
			}
			AnimationEndListener animationListener = new AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator animator) {
					try {
						if (!isAdded()) {
							return;
						}
						Activity activity = getActivity();
						if (activity == null) {
							canTapContinue = false;
							return;
						}
						tapToContinueView.setVisibility(View.VISIBLE);
						tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
						AnimationBuilder slideInAnimationBuilder = AnimationHelper.with(AnimationType.DropOut);
						slideInAnimationBuilder.duration(1500);
						slideInAnimationBuilder.playOn(tapToContinueView);

						canTapContinue = true;
					} catch (Throwable t) {
						Logger.logException(t, "Exception in onAnimationEnd");
					}
				}
			};
			showWithBounce(null, animationListener);
		} catch (Throwable t) {
			Logger.logException(t, "Level69Fragment animateWrong");
		}

	}

	/**
	 * A pause during play fails the level at once with its own message.
	 */
	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
	}

	/**
	 * text is the largest-or-smallest rule, options are the four expressions sorted ascending by
	 * value, and answer is the text of the one to tap.
	 */
	public static class Question {
		private String text;
		private String[] options;
		private String answer;

		public Question(String text, String[] options, String answer) {
			this.text = text;
			this.options = options;
			this.answer = answer;
		}
	}

	/**
	 * Round lengths in ticks, milliseconds divided by the tick period; 35000 / 100 gives 350
	 * ticks. They are computed once per instance from tickInterval's value at construction, and
	 * setupRound copies the matching one into maxTime.
	 */
	private final int roundDuration1 = 35000 / tickInterval;
	private final int roundDuration2 = 55000 / tickInterval;
	private final int roundDuration3 = 40000 / tickInterval;
	private final int roundDuration4 = 69000 / tickInterval;

	/**
	 * Option text views for cards 1 to 4; onClick reads them directly, while showNextQuestion
	 * writes them through optionViews.
	 */
	private TextView optionView1;

	private TextView optionView2;

	private TextView optionView3;

	private TextView optionView4;
}
