/*
 * Runs a three-round timed word-problem level. Each round builds a question by substituting random
 * names and numbers into a string resource, and the player sets a number with plus and minus
 * buttons and confirms with OK. startRound prepares the round and shows its rule message.
 * nextRound starts a fixed-rate Timer whose ticks fill the progress bar and, at maxTime, reveal
 * the correct answer as a timeout. A correct answer records the round's elapsed ticks and moves
 * on, and after the last round the three tick counts become stars; a wrong answer or timeout shows
 * the correct answer, and once its animation ends a tap opens the failed screen. The flags
 * roundEnded, answerSubmitted, canContinue and timedOut are shared by the timer thread, the click
 * handler and the animation callbacks.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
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
import net.selvovex.mind.skillz.utils.Logger;

public class TimedCountFragment2 extends BaseLevelFragment implements View.OnClickListener {

	/**
	 * Background timer for the current round; replaced on each startTimer and cancelled on answer,
	 * timeout or release.
	 */
	private Timer roundTimer;

	/**
	 * Guards the OK button so only the first tap in a round is judged; cleared when a round is
	 * prepared or started.
	 */
	private boolean answerSubmitted;

	/**
	 * Set when the timer runs out so showFailedScreen picks the time-up message; reset once that
	 * screen is shown.
	 */
	private boolean timedOut = false;

	// Set once the wrong-answer animation has finished and a tap may show the failed screen
	private boolean canContinue;

	/**
	 * Holds the player's current count as text; plus, minus and OK parse it back to an int.
	 */
	private TextView countView;

	/**
	 * Question text shown to the player, with the integer the count must equal.
	 */
	private class Question{

		private String text;
		private int answer;

		public Question(String text, int answer){
			this.text = text;
			this.answer = answer;
		}
	}

	private Question currentItem;
	private TextView tapToContinueTextView;
	private TextView textView;
	private View bottomLayout;
	private TextView correctAnswerView;
	/**
	 * Names from the level43_names array, shuffled in place by each item builder so the picked
	 * names change each round.
	 */
	private List<String> names;
	/**
	 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on plus or minus; both buttons share
	 * it, and clearing it stops the repeat chain.
	 */
	private boolean buttonHeld;

	/**
	 * Each round's limit in ticks is 110000 ms divided by the tick length; it serves as maxTime
	 * and as the base for the star thresholds.
	 */
	private final int timeLimitOne = 110000 / tickInterval;
	private final int timeLimitTwo = 110000 /tickInterval;
	private final int timeLimitThree = 110000 /tickInterval;

	/**
	 * Inclusive on both ends: nextInt(max - min + 1) yields 0..max-min, shifted by min, so (9, 13)
	 * gives 9 to 13.
	 */
	private int randomInt(int min, int max){
		return random.nextInt((max - min ) + 1) + min;
	}

	/**
	 * Draws again recursively until the value matches none of args; with no args the first draw is
	 * returned.
	 */
	private int randomExcludingAny(int min, int max, int... args){
		int i =  randomInt(min, max);
		for(int arg : args) {
			if (i == arg) {
				return randomExcludingAny(min, max, args);
			}
		}
		return i;
	}

	private int randomExcludingList(int min, int max, int... args){
		int i =  randomInt(min, max);
		for(int arg : args) {
			if (i == arg) {
				return randomExcludingList(min, max, args);
			}
		}
		return i;
	}

	/**
	 * timedOut chooses the message: the time-up text quotes only the correct answer, the other
	 * quotes the player's count and then the correct answer. Resetting timedOut keeps a later
	 * wrong answer from reusing the time-up message.
	 */
	private void showFailedScreen(){
		try{
			if(!isAdded()) return;
			if(timedOut) {
				callback.showFailed(getString(R.string.you_failed_upper),
						String.format(getString(R.string.level44_time_is_up), currentItem.answer), "", getRoundText());
			}else
			{
				callback.showFailed(getString(R.string.you_failed_upper),
						String.format(getString(R.string.level44_failed), countView.getText().toString(), currentItem.answer), "", getRoundText());
			}

			timedOut = false;
		}catch(Throwable e){
			Logger.logException(e, "Level5Fragment setFailedScreen");
		}
	}

	/**
	 * Resets the round flags and counts from initialTicks. Any previous timer is cancelled first
	 * so two timers never tick the same round. The task runs on the Timer thread at once and then
	 * every tickInterval ms.
	 */
	private void startTimer(int initialTicks) {
		answerSubmitted = false;
		roundEnded = false;
		this.elapsedTicks = initialTicks;

		progressBar.setMax(maxTime);

		if (roundTimer != null) {
			roundTimer.cancel();
		}
		roundTimer = new Timer();
		roundTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// An ended round (answer, timeout, release) or a stopped level ends the task on
				// its next tick.
				if (roundEnded || isStopped) {
					cancel();
					return;
				}
				elapsedTicks++;
				progressBar.setProgress(elapsedTicks);
				if (elapsedTicks >= maxTime) {
					this.cancel();
					if (!roundEnded) {
						// Setting max to 1 and progress to 1 and then 0 empties the bar at
						// timeout.
						progressBar.setMax(1);
						progressBar.setProgress(1);
						progressBar.setProgress(0);
						Activity activity = getActivity();
						if (activity == null) {
							cancel();
						} else {
							// View work runs on the UI thread; roundEnded is checked again there
							// because an answer may have ended the round since the tick.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!roundEnded) {
										showCorrectAnswer();

										// showCorrectAnswer does not read this flag;
										// showFailedScreen reads it later, on the tap.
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
	 * Ends the round, brings the wrong mark to the front, slides in the correct answer and then
	 * bounces. canContinue becomes true only when the bounce ends and the fragment still has an
	 * activity, so earlier taps are ignored.
	 */
	private void showCorrectAnswer() {
		try {
			if(!isAdded()) return;
			roundEnded = true;
			wrongView.bringToFront();
			correctAnswerView.setText(String.format(getString(R.string.correct_answer_was), currentItem.answer));
			correctAnswerView.startAnimation(createSlideInAnimation());
			showWithBounce(null, new AnimationHelper.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						if (!isAdded()) return;

						postTapToContinue(0);

						Activity activity = getActivity();
						if (activity == null) {
							canContinue = false;
						} else {
							canContinue = true;
						}
					} catch (Throwable e) {
						Logger.logException(e, "Exception in onAnimationEnd");
					}
				}
			});
		} catch (Throwable e) {
			Logger.logException(e, "Exception in animatingWrong in Level44Fragment");
		}
	}

	/**
	 * The answer is (c - b) * 2 + b, that is 2c - b, with c even in 18..26 and b even in 2..8; for
	 * example c = 20 and b = 4 give 36. Returns null when the fragment is not attached.
	 */
	private Question createItemOne(){

		if(!isAdded()) return null;

		int c = randomInt(9, 13) * 2;
		int b = randomInt(1, 4) * 2;

		Collections.shuffle(names);
		String nameOne = names.get(0);
		String nameTwo = names.get(1);

		// replaceAll takes regular expressions and changes every match, one call after another in
		// the written order, so the resource must contain these names and numbers literally.
		String text = getString(R.string.level44_item_1).
				replaceAll("John", nameOne).
				replaceAll("Andrew", nameTwo).
				replaceAll("5", String.valueOf(b)).replaceAll("100", String.valueOf(c));

		int answer = (c-b)*2+b;

		return new Question(text, answer);
	}

	/**
	 * The answer is d - (a - b - c), with a in 16..22, b in 3..7, c in 8..10 and d in 22..30; for
	 * example a = 20, b = 5 and c = 9 give a total of 6, and d = 25 then gives 19.
	 */
	private Question createItemTwo(){
		if(!isAdded()) return null;

		Collections.shuffle(names);
		String nameOne = names.get(0);
		String nameTwo = names.get(1);
		String nameThree = names.get(2);

		int a = randomExcludingList(16, 22);
		int b = randomInt(3, 7);
		int c = randomInt(8, 10);
		int d = randomInt(22, 30);

		String text = getString(R.string.level44_item_2).
				replaceAll("Andrew", nameOne).replaceAll("John", nameTwo).replaceAll("George", nameThree).
				replaceAll("400", String.valueOf(a)).
				replaceAll("300", String.valueOf(b)).
				replaceAll("200", String.valueOf(c)).
				replaceAll("100", String.valueOf(d));

		int total = a - b - c;
		int answer = d - total;

		return new Question(text, answer);
	}

	/**
	 * Draws a in 7..9 and two distinct values b and c in 10..17; the text shows a, the sum b + c
	 * and the computed total.
	 */
	private Question createItemThree(){
		if(!isAdded()) return null;

		Collections.shuffle(names);
		String nameOne = names.get(0);
		String nameTwo = names.get(1);
		String nameThree = names.get(2);

		int a = randomInt(7, 9);
		int b = randomInt(10, 17);
		int c = randomExcludingAny(10, 17, b);

		String name;
		int answer;
		int total;

		// The question says nameOne has more than nameTwo, so nameOne holds max(b, c) and nameTwo
		// min(b, c); the one named as the giver had total + a, the answer. E.g. a = 8, b = 12, c
		// = 15 gives total 7 and answer 15 on the first branch, or total 4 and answer 12 on the
		// second. Since b != c, the two answers differ.
		if(random.nextBoolean()){
			total = Math.max(b, c) - a;
			name = nameOne;
			answer = Math.max(b, c);
		} else{
			total = Math.min(b, c) - a;
			name = nameTwo;
			answer = Math.min(b, c);
		}

		String text = getString(R.string.level44_item_3).replaceAll("Andrew", nameOne).replaceAll("John", nameTwo).replaceAll("George", nameThree).
				replaceAll("Ethan", name).
				replaceAll("200", String.valueOf(a)).
				replaceAll("100", String.valueOf(b + c)).
				replaceAll("300", String.valueOf(total));

		return new Question(text, answer);
	}

	/**
	 * Moves a view from one parent width to the right into its own place over 250 ms, slowing at
	 * the end; fillAfter keeps it at the end position.
	 */
	private Animation createSlideAnimation(){
		TranslateAnimation animate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		animate.setDuration(250);
		animate.setInterpolator(new DecelerateInterpolator());
		animate.setFillAfter(true);

		return animate;
	}

	/**
	 * Must run before any round, since it loads the names, wires the buttons and the OK card to
	 * this fragment, sets fonts and creates the Random every item builder uses.
	 */
	private void initViews(){
		names = new ArrayList<>();
		for(String name: getResources().getStringArray(R.array.level43_names)){
			names.add(name);
		}

		bottomLayout = rootView.findViewById(R.id.bottom_layout);

		// Holding plus/minus repeats the click after a short delay
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			private Runnable pendingRunnable;
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				try {
					// ACTION_DOWN clicks once at once; if the button is still held after 700 ms,
					// repeatClick fires onClick every 100 ms until buttonHeld is cleared.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						buttonHeld = true;
						onClick(v);
						v.postDelayed(pendingRunnable = new Runnable() {
							@Override
							public void run() {
								if (!buttonHeld) return;
								repeatClick(v);
							}
						}, 700);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						buttonHeld = false;
						// Removes only the first delayed runnable; the 100 ms repeats end because
						// repeatClick checks buttonHeld.
						v.removeCallbacks(pendingRunnable);
					}
				} catch (Throwable t) {
				}
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}

			private void repeatClick(final View v) {
				if (buttonHeld) {
					onClick(v);
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							repeatClick(v);
						}
					}, 100);
				}
			}
		};
		rootView.findViewById(R.id.plus_button).setOnTouchListener(touchListener);
		rootView.findViewById(R.id.minus_button).setOnTouchListener(touchListener);
		rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
		countView = (TextView) rootView.findViewById(R.id.counts_text_view);
		countView.setTypeface(AppPreferences.font);
		correctAnswerView = (TextView) rootView.findViewById(R.id.correct_answer_textView);
		correctAnswerView.setTypeface(AppPreferences.font);

		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
		random = new Random();

		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

		textView = (TextView) rootView.findViewById(R.id.text_textView);

		if(textView != null)
			textView.setTypeface(AppPreferences.font);

		tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);

		if(tapToContinueTextView != null)
			tapToContinueTextView.setTypeface(AppPreferences.font);
	}

	/**
	 * Each round starts the counter at 20 and shows the prepared question text.
	 */
	private void showNextItem(){

		try {
			if(!isAdded()) return;
			countView.setText("20");
			textView.setText(currentItem.text);
		}catch(Throwable e){
			Logger.logException(e, "Exception in nextItem() in Level44Fragment");
		}
	}

	/**
	 * Advances currentRound and sets its header, rule, tap text, time limit and question; round 1
	 * gets the level title and later rounds the congratulations header. A round outside 1..3
	 * leaves these values as they were. The previous round's wrong mark, answer text and flags are
	 * cleared.
	 */
	private void prepareNextRule(){
		try{
			if (!isAdded()) return;
			currentRound++;

			tapToContinueTextView.setVisibility(View.INVISIBLE);

			if (currentRound == 1) {
				headerText = getLevelTitle();
				ruleText = getString(R.string.choose_correct_answer);
				tapToContinueText = getString(R.string.level33_tap_to_continue);
				maxTime = timeLimitOne;

				currentItem = createItemOne();

			} else if (currentRound == 2) {
				headerText = getString(R.string.success_congrats);

				ruleText = getString(R.string.choose_correct_answer);
				tapToContinueText = getString(R.string.level33_tap_to_continue);

				maxTime = timeLimitTwo;
				currentItem = createItemTwo();

			} else if (currentRound == 3) {
				headerText = getString(R.string.success_congrats);

				ruleText = getString(R.string.choose_correct_answer);
				tapToContinueText = getString(R.string.level33_tap_to_continue);

				maxTime = timeLimitThree;
				currentItem = createItemThree();

			}

			roundText = getRoundText();

			wrongView.setVisibility(View.INVISIBLE);
			answerSubmitted = false;
			correctAnswerView.setText("");
			canContinue = false;
		}catch(Throwable e){
			Logger.logException(e, "nextRules() in Level44Fragment");
		}
	}



	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		callback.showFailed(getString(R.string.you_failed_upper),
				getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
	}

	@Override
	public void calculateStars() {
		int goodTimeTotal = timeLimitOne + timeLimitTwo + timeLimitThree;
		int actualTimeTotal = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

		starCount = 1;

		// Fewer total ticks give more stars. For example, with limits of 1100 ticks each (3300 in
		// all), 1485 or under gives 5, under 2475 gives 4, under 2805 gives 3, under 2970 gives 2,
		// and otherwise 1.
		if(actualTimeTotal <= goodTimeTotal * 0.45){
			starCount = 5;
		} else if(actualTimeTotal < goodTimeTotal * 0.75){
			starCount = 4;
		} else if(actualTimeTotal < goodTimeTotal * 0.85){
			starCount = 3;
		} else if(actualTimeTotal < goodTimeTotal * 0.9){
			starCount = 2;
		}
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			if (tryAgain) {
				currentRound--;
			} else{
				currentRound = 0;
			}

			roundEnded = false;

			startRound();
		} catch (Throwable e) {
			Logger.logException(e, "Exception in initForTryAgain:");
		}
	}

	@Override
	public void startRound(){
		prepareNextRule();

		callback.showMessage(headerText, ruleText,
				tapToContinueText, roundText, delay);
	}


	@Override
	public void nextRound() {
		try {
			if(!isAdded()) return;
			canContinue = false;

			startTimer(0);
			showNextItem();

			textView.startAnimation(createSlideAnimation());
			bottomLayout.startAnimation(createSlideAnimation());

			answerSubmitted = false;
			buttonHeld = false;
		}catch(Throwable e){
			Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
		}
	}

	@Override
	public void passRoundWithMaximum() {
		try {
			if (roundScores != null) {
				if(currentRound == 1){
					roundScores.put(1, (int) (timeLimitOne * 0.45));
				} else if(currentRound == 2){
					roundScores.put(2, (int) (timeLimitTwo * 0.45));
				} else if(currentRound == 3){
					roundScores.put(3, (int) (timeLimitThree * 0.45));
				}
			}
		} catch (Throwable t) {
			try {
				Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
			} catch (Throwable t2) {
				Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
			}
		}
	}

	@Override
	public void onRelease() {
		releaseViews();

		callback = null;
		roundEnded = true;

		try {
			if (roundTimer != null)
				roundTimer.cancel();
			roundTimer = null;
		} catch (Throwable t) {
		}
	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (callback == null) {
			if (context instanceof GameCallback) {
				callback = (GameCallback) context;
			}
		}
	}


	@Override
	public void onClick(View v) {
		try {
			if(!isAdded()) return;

			if (roundEnded) {
				if (canContinue) {
					showFailedScreen();
				}
			} else {
				if(v.getId() == R.id.minus_button){
					String text = countView.getText().toString();
					try {
						int count = Integer.parseInt(text);
						int newCount = count - 1;

						// The count never goes below zero; text that fails to parse is reset to 0.
						if (newCount >= 0)
							countView.setText(String.valueOf(newCount));
					} catch (Throwable t) {
						countView.setText(String.valueOf(0));
					}
				} else if(v.getId() == R.id.plus_button){
					String text = countView.getText().toString();

					try {
						int count = Integer.parseInt(text);

						int newCount = count + 1;
						countView.setText(String.valueOf(newCount));
					} catch (Throwable t) {
						countView.setText(String.valueOf(0));
					}
				} else if(v.getId() == R.id.ok_card_view) {
					// Judged once per round; a count that fails to parse leaves correct false and
					// counts as wrong.
					if(answerSubmitted){
						return;
					}
					answerSubmitted = true;

					boolean correct = false;
					try{
						int answer = Integer.parseInt(countView.getText().toString());

						correct = answer == currentItem.answer;
					}catch(Throwable e){
					}

					if(correct) {
						roundEnded = true;
						roundTimer.cancel();
						// The elapsed ticks become this round's score, so fewer ticks mean more
						// stars.
						roundScores.put(currentRound, elapsedTicks);

						if(currentRound == totalRounds){
							calculateStars();
							callback.showSuccessScreen(getBeFasterMessage(), starCount);
						}else{
							startRound();
						}

					} else{
						// timedOut stays false here, so the failed screen will quote the player's
						// count.
						roundTimer.cancel();
						showCorrectAnswer();
					}
				}
			}
		} catch (Throwable t) {
			Logger.reportException(t, "Level43Fragment onClick", true);
			// Any error while handling a click ends the level on the failed screen.
			showFailedScreen();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The view and rounds are set up once per fragment instance and rootView is reused
		// afterwards; the progress bar and arguments are handled on every call.
		if (rootView == null) {
			initScores();

			levelNumber = 44;
			totalRounds = 3;

			rootView = inflater.inflate(R.layout.fragment_level44, container, false);
			// Taps on the root reach onClick, which is how a tap continues after a wrong answer.
			rootView.setOnClickListener(this);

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

		if (callback == null) {
			if (activity instanceof GameCallback) {
				callback = (GameCallback) activity;
			}
		}
	}
}
