/*
 * Runs a three-round timed arithmetic quiz in which each question shows four answer cards and one
 * tap on a wrong card ends the attempt. setupRound fills `questions` with three generated
 * questions for the current round, and nextRound starts the tick timer and shows the first one.
 * showNextQuestion advances `currentQuestionIndex` and randomizes which card holds the answer, and
 * onClick checks the tapped card's text, then either moves to the next question, records the
 * round's elapsed ticks, or calls showWrongAnswer. A wrong tap or timeout sets `roundEnded`, which
 * both the timer task and onClick read, and a later tap once `canContinue` is set opens the
 * failure screen.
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
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class FourChoiceFragment extends BaseLevelFragment implements View.OnClickListener {

	/**
	 * Tint for a card tapped with a wrong option; the card is shaken as well.
	 */
	private static final int wrongAnswerColor = AppUtils.ColorUtils.getColor(R.color.red_dark);
	/**
	 * Tint for the card that held the right answer, shown after a wrong tap or a timeout.
	 */
	private static final int correctAnswerColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);

	/**
	 * Round time limits in timer ticks rather than milliseconds, so they can be compared directly
	 * with `elapsedTicks` and used as the progress bar maximum.
	 */
	private final int roundTime1 = 55000 / tickInterval;
	private final int roundTime2 = 80000 / tickInterval;
	private final int roundTime3 = 100000 / tickInterval;

	private Timer timer;
	/**
	 * Set only once the tap-to-continue prompt has finished animating after a failure; until then,
	 * taps on an ended round are ignored.
	 */
	private boolean canContinue;

	private CardView card1;
	private CardView card2;
	private CardView card3;
	private CardView card4;

	private TextView questionTextView;
	private TextView option1View;
	private TextView option2View;
	private TextView option3View;
	private TextView option4View;

	/**
	 * Keyed 1 to 3, matching `currentQuestionIndex` after showNextQuestion's pre-increment; key 0
	 * is never filled.
	 */
	private SparseArray<Question> questions;
	/**
	 * Keyed 0 to 3, so a random slot index can pick the text view directly.
	 */
	private SparseArray<TextView> optionViews;

	private int currentQuestionIndex;
	private int questionsPerRound;
	/**
	 * Set when the timer runs out, so showFailedScreen can pick the time-up message instead of the
	 * wrong-answer one.
	 */
	private boolean timedOut;

	private void bindViews() {
		tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
		if (tapToContinueView != null) {
			tapToContinueView.setTypeface(AppPreferences.font);
		}

		wrongView = rootView.findViewById(R.id.viewWrong);
		card1 = rootView.findViewById(R.id.card1);
		card2 = rootView.findViewById(R.id.card2);
		card3 = rootView.findViewById(R.id.card3);
		card4 = rootView.findViewById(R.id.card4);

		questions = new SparseArray<>();
		optionViews = new SparseArray<>();

		random = new Random();

		progressBar = rootView.findViewById(R.id.timeProgressBar);
		questionTextView = rootView.findViewById(R.id.text_textView);
		if (questionTextView != null) questionTextView.setTypeface(AppPreferences.font);
		option1View = rootView.findViewById(R.id.textView1);
		if (option1View != null) option1View.setTypeface(AppPreferences.font);
		option2View = rootView.findViewById(R.id.textView2);
		if (option2View != null) option2View.setTypeface(AppPreferences.font);
		option3View = rootView.findViewById(R.id.textView3);
		if (option3View != null) option3View.setTypeface(AppPreferences.font);
		option4View = rootView.findViewById(R.id.textView4);
		if (option4View != null) option4View.setTypeface(AppPreferences.font);
		tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
		if (tapToContinueView != null) tapToContinueView.setTypeface(AppPreferences.font);

		// The cards, not the inner text views, receive taps; onClick tells them apart by view id.
		rootView.findViewById(R.id.card1).setOnClickListener(this);
		rootView.findViewById(R.id.card2).setOnClickListener(this);
		rootView.findViewById(R.id.card3).setOnClickListener(this);
		rootView.findViewById(R.id.card4).setOnClickListener(this);

		optionViews.put(0, option1View);
		optionViews.put(1, option2View);
		optionViews.put(2, option3View);
		optionViews.put(3, option4View);
	}

	/**
	 * Returns early when the fragment is detached, because the animation callback that calls it
	 * can fire after removal.
	 */
	private void showNextQuestion() {
		if (!isAdded())
			return;

		// Incrementing before reading makes the first call after setupRound (index 0) show
		// question 1.
		currentQuestionIndex++;
		Question question = questions.get(currentQuestionIndex);
		questionTextView.setText(question.prompt);
		for (int i = 0; i < 4; i++) {
			optionViews.get(i).setText(question.options[i]);
		}
		// the correct answer is always options[0]; swap it into a random slot
		int answerPosition = random.nextInt(4);
		if (answerPosition != 0) {
			optionViews.get(answerPosition).setText(question.options[0]);
			optionViews.get(0).setText(question.options[answerPosition]);
		}
	}

	/**
	 * Incrementing `currentRound` here is why restartRound decrements it first to replay the same
	 * round.
	 */
	private void setupRound() {
		currentRound++;
		currentQuestionIndex = 0;
		questions.clear();
		tapToContinueView.setVisibility(View.INVISIBLE);
		// Round 1 uses addition chains, round 2 subtraction sequences and round 3 bracket
		// expressions; the index 1 to 3 passed to each builder selects that question's difficulty
		// inside the builder.
		if (currentRound == 1) {
			questionsPerRound = 3;
			headerText = getLevelTitle();
			ruleText = getString(R.string.choose_correct_answer);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = roundTime1;
			for (int i = 1; i < 4; i++) {
				questions.put(i, buildAdditionQuestion(i));
			}
		} else if (currentRound == 2) {
			questionsPerRound = 3;
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.choose_correct_answer);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = roundTime2;
			for (int i = 1; i < 4; i++) {
				questions.put(i, buildSequenceQuestion(i));
			}
		} else if (currentRound == 3) {
			questionsPerRound = 3;
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.choose_correct_answer);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = roundTime3;
			for (int i = 1; i < 4; i++) {
				questions.put(i, buildBracketQuestion(i));
			}
		}

		// The header, rule and round texts set here are read by startRound and passed to the
		// callback's message.
		roundText = getRoundText();
		wrongView.setVisibility(View.INVISIBLE);
		tapToContinueView.setText(null);
		canContinue = false;
	}

	/**
	 * Inclusive on both ends: randomInRange(1, 3) returns 1, 2 or 3.
	 */
	private int randomInRange(int minimum, int maximum) {
		return random.nextInt(maximum - minimum + 1) + minimum;
	}

	// retries until the value is none of the excluded ones
	private int randomExcluding(int minimum, int maximum, int... excluding) {
		int value = randomInRange(minimum, maximum);
		for (int i : excluding) {
			if (value == i) {
				return randomExcluding(minimum, maximum, excluding);
			}
		}
		return value;
	}

	// like randomExcluding, but shifts the value so it ends in lastDigit (unless lastDigit is 0)
	private int randomWithLastDigit(int minimum, int maximum, int lastDigit, int... excluding) {
		int value = randomInRange(minimum, maximum);

		// Java's remainder keeps the sign, so negative values give negative digits, which matches
		// the negative results the sequence builder passes in.
		int digit = value % 10;
		if (lastDigit != 0 && lastDigit != digit) {
			value = value + (lastDigit - digit);
		}

		for (int i : excluding) {
			if (value == i) {
				return randomWithLastDigit(minimum, maximum, lastDigit, excluding);
			}
		}
		return value;
	}

	private void showFailedScreen() {
		try {
			if (!isAdded())
				return;

			// The message depends on `timedOut`, which is reset afterwards so the next attempt
			// starts with the wrong-answer message.
			if (timedOut)
				callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
			else
				callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
			timedOut = false;
		} catch (Throwable t) {
			Logger.logException(t, "Level17Fragment setFailedScreen");
		}
	}

	/**
	 * All four cards and the question slide out; only the question's animation carries the
	 * listener, so the new question is filled in once, when that animation ends, and then
	 * everything slides back in.
	 */
	private void animateCardsThenNext() {
		try {
			if (!isAdded())
				return;

			card1.startAnimation(AnimationFactory.slideOutToLeft());
			card2.startAnimation(AnimationFactory.slideOutToLeft());
			card3.startAnimation(AnimationFactory.slideOutToLeft());
			card4.startAnimation(AnimationFactory.slideOutToLeft());
			Animation animation = AnimationFactory.slideOutToLeft();
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					showNextQuestion();
					card1.startAnimation(AnimationFactory.slideInFromRight());
					card2.startAnimation(AnimationFactory.slideInFromRight());
					card3.startAnimation(AnimationFactory.slideInFromRight());
					card4.startAnimation(AnimationFactory.slideInFromRight());
					questionTextView.startAnimation(AnimationFactory.slideInFromRight());
				}
			});
			questionTextView.startAnimation(animation);
		} catch (Throwable t) {
			Logger.logException(t, "Exception in startAnimation in Level17Fragment");
		}
	}

	/**
	 * Each tick adds one to `elapsedTicks`; the count reaching `maxTime` counts as a timeout, and
	 * the final count on success becomes the round score.
	 */
	private void startTimer(int startingTicks) {
		elapsedTicks = startingTicks;
		progressBar.setMax(maxTime);
		timer = new Timer();
		// The timer and round are captured so a task from an earlier round cancels itself and
		// cannot fail a newer round.
		final Timer roundTimer = timer;
		final int round = currentRound;
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// onRelease or a finished round sets these flags, and the task stops on its next
				// tick.
				if (roundEnded || isStopped) {
					roundTimer.cancel();
					return;
				}
				elapsedTicks++;
				progressBar.setProgress(elapsedTicks);
				if (elapsedTicks >= maxTime) {
					roundTimer.cancel();
					if (!roundEnded) {
						// Forces the bar to an empty state once the limit is reached, independent
						// of the previous maximum.
						progressBar.setMax(1);
						progressBar.setProgress(1);
						progressBar.setProgress(0);
						Activity activity = getActivity();
						if (activity == null) {
							// Cancels this task only when there is no activity to post the timeout
							// to.
							cancel();
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Rechecked on the UI thread because a correct final tap may
									// have ended or advanced the round after the tick was posted.
									if (!roundEnded && round == currentRound) {
										showWrongAnswer();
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

	/**
	 * Ends the round, tints whichever card's text equals the stored answer, then plays the base
	 * class bounce; only when that finishes is the tap-to-continue prompt shown and `canContinue`
	 * set.
	 */
	private void showWrongAnswer() {
		try {
			if (!isAdded())
				return;

			roundEnded = true;

			wrongView.bringToFront();

			// The answer slot is not stored after shuffling, so the matching card is found by
			// comparing displayed text with the answer string.
			if (questions.get(currentQuestionIndex).answer.equals(option1View.getText().toString())) {
				card1.setCardBackgroundColor(correctAnswerColor);
			} else if (questions.get(currentQuestionIndex).answer.equals(option2View.getText().toString())) {
				card2.setCardBackgroundColor(correctAnswerColor);
			} else if (questions.get(currentQuestionIndex).answer.equals(option3View.getText().toString())) {
				card3.setCardBackgroundColor(correctAnswerColor);
			} else if (questions.get(currentQuestionIndex).answer.equals(option4View.getText().toString())) {
				card4.setCardBackgroundColor(correctAnswerColor);
			}

			showWithBounce(null, new AnimationHelper.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						if (!isAdded())
							return;

						if (getActivity() == null) {
							canContinue = false;
							return;
						}

						tapToContinueView.setVisibility(View.VISIBLE);
						tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
						AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
						builder.duration(1500L);
						builder.playOn(tapToContinueView);
						canContinue = true;
					} catch (Throwable t) {
						Logger.logException(t, "Exception in onAnimationEnd");
					}
				}
			});
		} catch (Throwable t) {
			Logger.logException(t, "Animating wrong in Level49Fragment");
		}
	}

	/**
	 * The `round` argument is the question index from setupRound, so question 1 uses single-digit
	 * terms and questions 2 and 3 use terms from 10 to 19.
	 */
	private Question buildAdditionQuestion(int round) {
		String question;
		int result;
		int answer1;
		int answer2;
		int answer3;
		if (round == 1) {
			int a = randomInRange(1, 9);
			int b = randomInRange(1, 9);
			int c = randomInRange(1, 9);
			int d = randomInRange(1, 9);
			int e = randomInRange(1, 9);
			int f = randomInRange(1, 9);

			question = a + " + " + b + " - " + c + " + " + d + " - " + e + " + " + f;

			// For example, 3 + 5 - 2 + 7 - 4 + 1 gives 10, with wrong options in 11..13, 7..9 and
			// 14..16, ranges that do not overlap.
			result = a + b - c + d - e + f;

			int answer1Diff = randomInRange(1, 3);
			answer1 = result + answer1Diff;

			int answer2Diff = randomInRange(1, 3);
			answer2 = result - answer2Diff;

			int answer3Diff = randomInRange(4, 6);
			answer3 = result + answer3Diff;
		} else if (round == 2) {
			int a = randomInRange(10, 19);
			int b = randomInRange(10, 19);
			int c = randomInRange(10, 19);
			int d = randomInRange(10, 19);
			int e = randomInRange(10, 19);
			int f = randomInRange(10, 19);

			question = a + " + " + b + " - " + c + " + " + d + " - " + e + " + " + f;

			result = a + b - c + d - e + f;

			int answer1Diff = randomInRange(1, 13);
			answer1 = result + answer1Diff;

			int answer2Diff = randomInRange(1, 13);
			answer2 = result - answer2Diff;

			int answer3Diff = randomInRange(1, 13);
			answer3 = result + answer3Diff;
			// The three distractor ranges overlap here, so a match with an earlier option is moved
			// up by one.
			if (answer3 == answer1 || answer3 == answer2) {
				answer3 += 1;
			}
		} else {
			int a = randomInRange(10, 19);
			int b = randomInRange(10, 19);
			int c = randomInRange(10, 19);
			int d = randomInRange(10, 19);
			int e = randomInRange(10, 19);
			int f = randomInRange(10, 19);

			question = a + " + " + b + " - " + c + " + " + d + " - " + e + " + " + f;

			result = a + b - c + d - e + f;

			int answer1Diff = randomInRange(1, 13);
			answer1 = result + answer1Diff;

			int answer2Diff = randomInRange(1, 13);
			answer2 = result - answer2Diff;

			int answer3Diff = randomInRange(1, 13);
			answer3 = result + answer3Diff;
			if (answer3 == answer1 || answer3 == answer2) {
				answer3 += 1;
			}
		}

		// The correct value goes first because showNextQuestion assumes options[0] is the answer.
		return new Question(question, new String[]{String.valueOf(result), String.valueOf(answer1), String.valueOf(answer2), String.valueOf(answer3)}, String.valueOf(result));
	}

	/**
	 * Builds subtraction questions whose wrong options mostly share the result's last digit, so
	 * they cannot be ruled out by checking only the units.
	 */
	private Question buildSequenceQuestion(int round) {
		String question;
		String answer1;
		String answer2;
		String answer3;
		String answer4;
		if (round == 1) {
			int number1 = randomInRange(10, 90);
			int number2 = randomInRange(200, 400);
			int number3 = randomInRange(5, 22);

			question = number1 + " - " + number2 + " - " + number3 + " = ?";

			// For example, 50 - 330 - 16 gives -296, so the distractors are drawn near it and
			// shifted to end in 6.
			int result = number1 - number2 - number3;
			answer1 = String.valueOf(result);

			int resultLastDigit = result % 10;
			answer2 = String.valueOf(randomWithLastDigit(result - 14, result + 20, resultLastDigit, result));

			answer3 = String.valueOf(randomWithLastDigit(result - 20, result + 20, resultLastDigit, result, Integer.valueOf(answer2)));

			answer4 = String.valueOf(randomWithLastDigit(result - 20, result + 20, resultLastDigit, result, Integer.valueOf(answer2), Integer.valueOf(answer3)));
		} else if (round == 2) {
			int number1 = randomInRange(40, 100);
			int number2 = randomInRange(10, 90);
			int number3 = randomInRange(7, 49);
			int number4 = randomInRange(7, 49);

			question = number1 + " - " + number2 + " + " + number3 + " - " + number4 + " = ?";

			int result = number1 - number2 + number3 - number4;
			answer1 = String.valueOf(result);

			int resultLastDigit = result % 10;
			answer2 = String.valueOf(randomWithLastDigit(result - 40, result + 50, resultLastDigit, result));

			answer3 = String.valueOf(randomWithLastDigit(result - 40, result + 50, resultLastDigit, result, Integer.valueOf(answer2)));

			answer4 = String.valueOf(randomWithLastDigit(result - 40, result + 50, resultLastDigit, result, Integer.valueOf(answer2), Integer.valueOf(answer3)));
		} else {
			// Builds the chain 0 - 1 - ... - (number1 - 1) with a line break after the middle
			// term; for number1 7 it reads "0 - 1 - 2 - 3", then " - 4 - 5 - 6", and the result is
			// -21.
			int number1 = randomInRange(7, 12);

			StringBuilder randomInput = new StringBuilder();
			int result = 0;
			for (int i = 0; i < number1; i++) {
				randomInput.append(i);
				if (i == number1 / 2) {
					randomInput.append("\n");
				}
				result -= i;
				if (i < number1 - 1)
					randomInput.append(" - ");
			}

			question = randomInput + " = ?";

			answer1 = String.valueOf(result);

			// The range result-3..result+3 holds six values besides the result, enough for three
			// distinct distractors.
			answer2 = String.valueOf(randomExcluding(result - 3, result + 3, result));

			answer3 = String.valueOf(randomExcluding(result - 3, result + 3, result, Integer.valueOf(answer2)));

			answer4 = String.valueOf(randomExcluding(result - 3, result + 3, result, Integer.valueOf(answer2), Integer.valueOf(answer3)));
		}
		return new Question(question, new String[]{answer1, answer2, answer3, answer4}, answer1);
	}

	/**
	 * Each division in these questions uses a dividend built as c1 * d2, so dividing by d2 always
	 * gives the whole number c1.
	 */
	private Question buildBracketQuestion(int round) {
		String question;
		String answer1;
		String answer2;
		String answer3;
		String answer4;
		if (round == 1) {
			int d1 = randomInRange(9, 98);
			int c1 = randomInRange(1, 9);
			int d2 = randomInRange(2, 8);
			int c2 = randomInRange(1, 9);

			question = d1 + " - (" + (c1 * d2) + " \u00f7 " + d2 + ") - " + c2 + " = ?";

			// For example, d1 40, c1 6, d2 3, c2 5 shows "40 - (18 ÷ 3) - 5 = ?" with answer 29.
			answer1 = String.valueOf(d1 - c1 - c2);

			// Zero is excluded from the distractors, as are the correct value and the earlier
			// ones.
			answer2 = String.valueOf(randomExcluding(d1 - c1 - c2 - 30, d1 - c1 - c2 + 30, 0, Integer.valueOf(answer1)));

			answer3 = String.valueOf(randomExcluding(d1 - c1 - c2 - 30, d1 - c1 - c2 + 30, 0, Integer.valueOf(answer1), Integer.valueOf(answer2)));

			answer4 = String.valueOf(randomExcluding(d1 - c1 - c2 - 30, d1 - c1 - c2 + 30, 0, Integer.valueOf(answer1), Integer.valueOf(answer2), Integer.valueOf(answer3)));
		} else if (round == 2) {
			int d1 = randomInRange(50, 120);
			int c1 = randomInRange(3, 10);
			int d2 = randomInRange(3, 8);
			int c2 = randomInRange(3, 9);
			int c3 = randomInRange(3, 9);

			question = d1 + " - " + (c1 * c3) + " + (" + (c1 * d2) + " \u00f7 " + d2 + ") - " + c2 + " = ?";

			// Evaluates d1 - c1*c3 + c1 - c2, since the bracket term equals c1.
			answer1 = String.valueOf(d1 - (c1 * c3) + c1 - c2);

			answer2 = String.valueOf(randomExcluding(d1 - (c1 * c3) + c1 - c2 - 10, d1 - (c1 * c3) + c1 - c2 + 10, 0, Integer.valueOf(answer1)));

			answer3 = String.valueOf(randomExcluding(d1 - (c1 * c3) + c1 - c2 - 10, d1 - (c1 * c3) + c1 - c2 + 10, 0, Integer.valueOf(answer1), Integer.valueOf(answer2)));

			answer4 = String.valueOf(randomExcluding(d1 - (c1 * c3) + c1 - c2 - 10, d1 - (c1 * c3) + c1 - c2 + 10, 0, Integer.valueOf(answer1), Integer.valueOf(answer2), Integer.valueOf(answer3)));
		} else {
			int c1 = randomInRange(6, 15);
			int c2 = randomInRange(6, 15);
			int c3 = randomInRange(10, 30);
			int c4 = randomInRange(7, 11);
			int b1 = randomInRange(3, 9);

			// For example, 8 + (-10) - (-20) - (9 × 4) gives 8 - 10 + 20 - 36 = -18.
			question = c1 + " + (-" + c2 + ") - (-" + c3 + ") - (" + c4 + " \u00d7 " + b1 + ") = ?";

			answer1 = String.valueOf(c1 - c2 + c3 - (c4 * b1));

			answer2 = String.valueOf(randomExcluding(c1 - c2 + c3 - (c4 * b1) - 10, c1 - c2 + c3 - (c4 * b1) + 10, 0, Integer.valueOf(answer1)));

			answer3 = String.valueOf(randomExcluding(c1 - c2 + c3 - (c4 * b1) - 10, c1 - c2 + c3 - (c4 * b1) + 10, 0, Integer.valueOf(answer1), Integer.valueOf(answer2)));

			answer4 = String.valueOf(randomExcluding(c1 - c2 + c3 - (c4 * b1) - 10, c1 - c2 + c3 - (c4 * b1) + 10, 0, Integer.valueOf(answer1), Integer.valueOf(answer2), Integer.valueOf(answer3)));
		}
		return new Question(question, new String[]{answer1, answer2, answer3, answer4}, answer1);
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();

		// The level cannot be paused, so pausing counts as a failed attempt.
		callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
	}

	@Override
	public void calculateStars() {
		// Lower scores are better: each round scores its elapsed ticks, and the stars depend on
		// the fraction of the summed limits used. For example, with a 100 ms tick the limits are
		// 550, 800 and 1000, so five stars need fewer than 0.57 × 2350 = 1339.5 ticks in total.
		int maxScore = roundTime1 + roundTime2 + roundTime3;
		int usersScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
		starCount = 1;
		if (usersScore < maxScore * 0.57) {
			starCount = 5;
		} else if (usersScore < maxScore * 0.69) {
			starCount = 4;
		} else if (usersScore < maxScore * 0.77) {
			starCount = 3;
		} else if (usersScore < maxScore * 0.89) {
			starCount = 2;
		}
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			// setupRound increments `currentRound`, so decrementing first replays the same round,
			// while 0 restarts from round 1.
			if (tryAgain)
				currentRound--;
			else currentRound = 0;

			// Cleared before startRound so onClick and the next timer accept input again.
			roundEnded = false;

			startRound();
		} catch (Throwable t) {
			Logger.logException(t, "Exception in initForTryAgain:");
		}
	}

	@Override
	public void startRound() {
		setupRound();

		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	@Override
	public void nextRound() {
		try {
			// Clears any correct or wrong tint left on the cards.
			card1.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
			card2.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
			card3.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
			card4.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);

			// The timer starts before the first question is shown, counting from zero.
			startTimer(0);
			showNextQuestion();
			card1.startAnimation(AnimationFactory.slideInFromRight());
			card2.startAnimation(AnimationFactory.slideInFromRight());
			card3.startAnimation(AnimationFactory.slideInFromRight());
			card4.startAnimation(AnimationFactory.slideInFromRight());
			questionTextView.startAnimation(AnimationFactory.slideInFromRight());
		} catch (Throwable t) {
			Logger.reportException(t, "Exception in nextRound in Level17Fragment: ", true);
		}
	}

	@Override
	public void passRoundWithMaximum() {
		try {
			if (roundScores != null) {
				if (currentRound == 1) {
					// Scoring 56% of each limit keeps the total just under the 57% five-star
					// threshold in calculateStars.
					roundScores.put(1, (int) (roundTime1 * 0.56));
				} else if (currentRound == 2) {
					roundScores.put(2, (int) (roundTime2 * 0.56));
				} else if (currentRound == 3) {
					roundScores.put(3, (int) (roundTime3 * 0.56));
				}
			}
		} catch (Throwable t) {
			try {
				Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
			} catch (Throwable t1) {
				Logger.logException(t1, "Exception in passRoundWithMaximum in Level5Fragment");
			}
		}
	}

	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		// Setting this makes any pending timer task cancel itself on its next tick, even before
		// the explicit cancel below.
		roundEnded = true;

		try {
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
		} catch (Throwable t) {
			//ignore
		}
	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Keeps a callback already set instead of replacing it.
		if (callback == null && context instanceof GameCallback)
			callback = (GameCallback) context;
	}

	@Override
	public void onClick(View view) {
		try {
			if (!isAdded())
				return;

			// Once a round has ended, any tap, including one on the root view, opens the failure
			// screen, but only after the prompt has appeared.
			if (roundEnded) {
				if (canContinue) {
					showFailedScreen();
				}
				return;
			}

			// Taps arriving too soon after the last accepted tap are dropped.
			if (!ClickThrottle.isIntervalElapsed()) return;

			boolean correctAnswer;
			if (view.getId() == R.id.card1) {
				correctAnswer = questions.get(currentQuestionIndex).answer.equals(option1View.getText().toString());
				if (!correctAnswer) {
					card1.setCardBackgroundColor(wrongAnswerColor);
					AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
					builder.duration(1000L);
					builder.playOn(card1);
				}
			} else if (view.getId() == R.id.card2) {
				correctAnswer = questions.get(currentQuestionIndex).answer.equals(option2View.getText().toString());
				if (!correctAnswer) {
					card2.setCardBackgroundColor(wrongAnswerColor);
					AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
					builder.duration(1000L);
					builder.playOn(card2);
				}
			} else if (view.getId() == R.id.card3) {
				correctAnswer = questions.get(currentQuestionIndex).answer.equals(option3View.getText().toString());
				if (!correctAnswer) {
					card3.setCardBackgroundColor(wrongAnswerColor);
					AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
					builder.duration(1000L);
					builder.playOn(card3);
				}
			} else if (view.getId() == R.id.card4) {
				correctAnswer = questions.get(currentQuestionIndex).answer.equals(option4View.getText().toString());
				if (!correctAnswer) {
					card4.setCardBackgroundColor(wrongAnswerColor);
					AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
					builder.duration(1000L);
					builder.playOn(card4);
				}
			} else return;

			if (correctAnswer) {
				// Reaching the round's last question records its elapsed ticks as the score and
				// then finishes the level or starts the next round.
				if (currentQuestionIndex == questionsPerRound) {
					timer.cancel();
					roundScores.put(currentRound, elapsedTicks);
					if (currentRound == totalRounds) {
						calculateStars();
						callback.showSuccessScreen(getBeFasterMessage(), starCount);
					} else {
						startRound();
					}
				} else {
					animateCardsThenNext();
				}
			} else {
				// The timer is stopped before the failure display so a timeout cannot fire on top
				// of it.
				timer.cancel();
				showWrongAnswer();
			}
		} catch (Throwable t) {
			Logger.reportException(t, "onClick() Level17Fragment", true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is kept across view recreation, so scores, level settings and view binding
		// happen only once.
		if (rootView == null) {
			initScores();
			levelNumber = 323;
			totalRounds = 3;
			rootView = inflater.inflate(R.layout.fragment_level135, container, false);
			// The root view also listens for taps, so tapping anywhere can continue after a
			// failure.
			rootView.setOnClickListener(this);
			bindViews();
		}

		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());
		return rootView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (callback == null && activity instanceof GameCallback)
			callback = (GameCallback) activity;
	}

	/**
	 * Holds one question: its prompt text, four options with the correct value always first, and
	 * the answer string that onClick compares against the tapped card's text.
	 */
	private class Question {
		private String prompt;
		private String[] options;
		private String answer;

		public Question(String prompt, String[] options, String answer) {
			this.prompt = prompt;
			this.options = options;
			this.answer = answer;
		}
	}
}
