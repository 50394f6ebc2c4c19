/*
 * Runs a timed weekday-arithmetic quiz with three rounds of three questions each. Every question
 * asks which weekday falls some number of days before or after a given day, and the player picks
 * from four weekday cards. nextRules builds a round's questions into mCalculationItems under keys
 * 1 to 3 and sets its tick budget. nextRound then starts the timer and shows the first question,
 * and each correct tap moves on through nextItem until the last one, when the round's elapsed
 * ticks are stored in sparseTime. A wrong tap or the timer running out goes through
 * animatingWrong, which marks the correct card and waits for one more tap before showing the
 * failed screen.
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
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils;

/**
 * Acts as its own click listener for the four cards and for the root view; taps on the root only
 * matter once the game is over.
 */
public class Level19Fragment extends LevelFragment implements View.OnClickListener {

	/**
	 * Background for a wrongly tapped card; GREEN_COLOR marks the correct card after a loss.
	 */
	private static final int RED_COLOR = AppUtils.ColorUtils.getColor(R.color.red_bg);
	private static final int WHITE_COLOR = AppUtils.ColorUtils.white;
	private static final int GREEN_COLOR = AppUtils.ColorUtils.getColor(R.color.light_green_bg);

	private CardView card1 ;
	private CardView card2 ;
	private CardView card3 ;
	private CardView card4 ;
	/**
	 * Key of the question on screen, 1 to totalItems; it is 0 before a round's first nextItem
	 * call.
	 */
	private int currentItem ;
	private int totalItems ;
	/**
	 * Questions of the current round keyed 1 to 3, rebuilt by nextRules.
	 */
	private SparseArray<CalculationItem> mCalculationItems ;
	/**
	 * Answer views keyed 0 to 3 in card order, so nextItem can place answers by index.
	 */
	private SparseArray<TextView> mTextViews;
	private TextView textView1;
	private TextView textView2;
	private TextView textView3;
	private TextView textView4;
	private Timer timer;
	private TextView titleTextView ;
	/**
	 * Set by the timer when the budget runs out; setFailedScreen reads and clears it to choose the
	 * failure message.
	 */
	private boolean timeIsUp;
	/**
	 * True once the failure animation has ended and the tap-to-continue text is shown; only then
	 * does a tap open the failed screen.
	 */
	private boolean waitingForFinalViews;
	/**
	 * Weekday names indexed 0 for Monday through 6 for Sunday; all day arithmetic works modulo 7
	 * on these indexes.
	 */
	private SparseArray<String> sparseArrayDays;

	/**
	 * Round budgets in timer ticks: each tick lasts millis milliseconds, so dividing by millis
	 * gives the count the progress bar runs to.
	 */
	private final int durationTotalRound1 = 29000 / millis;
	private final int durationTotalRound2 = 31000 / millis;
	private final int durationTotalRound3 = 36000 / millis;

	/** Inflates view and configures it for user interaction **/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and wired only once; when the view is created again, the same
		// inflatedView is returned and only the progress bar is reset.
		if (inflatedView == null) {
			_init();
			level = 19;
			totalRounds = 3;
			// Inflate the layout for this fragment
			inflatedView = inflater.inflate(R.layout.fragment_level19, container, false);
			inflatedView.setOnClickListener(this);
			init();
		}

		timeProgressBar.setProgress(0);
		timeProgressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());

		return inflatedView;
	}

	/**
	 * nextItem writes answers through mTextViews, while onClick and animatingWrong read textView1
	 * to textView4 directly, so both must refer to the same views in card order.
	 */
	private void init(){
		viewWrong = (ImageView)inflatedView.findViewById(R.id.viewWrong);
		viewTapToContinue = inflatedView.findViewById(R.id.tap_to_continue_text_view);
		if(viewTapToContinue != null)
			((TextView)viewTapToContinue).setTypeface(AppPreferences.font);

		card1 = inflatedView.findViewById(R.id.card1);
		card2 = inflatedView.findViewById(R.id.card2);
		card3 = inflatedView.findViewById(R.id.card3);
		card4 = inflatedView.findViewById(R.id.card4);
		mCalculationItems = new SparseArray<>();
		mTextViews = new SparseArray<>();
		// r drives both question generation and the placement of the correct card.
		r = new Random();

		timeProgressBar = inflatedView.findViewById(R.id.timeProgressBar);
		titleTextView = inflatedView.findViewById(R.id.text_textView);

		if(titleTextView != null)
			titleTextView.setTypeface(AppPreferences.font);

		textView1 = inflatedView.findViewById(R.id.textView1);
		if(textView1 != null)
			textView1.setTypeface(AppPreferences.font);

		textView2 = inflatedView.findViewById(R.id.textView2);
		if(textView2 != null)
			textView2.setTypeface(AppPreferences.font);

		textView3 = inflatedView.findViewById(R.id.textView3);
		if(textView3 != null)
			textView3.setTypeface(AppPreferences.font);

		textView4 = inflatedView.findViewById(R.id.textView4);
		if(textView4 != null)
			textView4.setTypeface(AppPreferences.font);


		inflatedView.findViewById(R.id.card1).setOnClickListener(this);
		inflatedView.findViewById(R.id.card2).setOnClickListener(this);
		inflatedView.findViewById(R.id.card3).setOnClickListener(this);
		inflatedView.findViewById(R.id.card4).setOnClickListener(this);

		mTextViews.put(0, textView1);
		mTextViews.put(1, textView2);
		mTextViews.put(2, textView3);
		mTextViews.put(3, textView4);

		sparseArrayDays = new SparseArray<>(7);
		sparseArrayDays.put(0, getString(R.string.monday));
		sparseArrayDays.put(1, getString(R.string.tuesday));
		sparseArrayDays.put(2, getString(R.string.wednesday));
		sparseArrayDays.put(3, getString(R.string.thursday));
		sparseArrayDays.put(4, getString(R.string.friday));
		sparseArrayDays.put(5, getString(R.string.saturday));
		sparseArrayDays.put(6, getString(R.string.sunday));


	}

	@Override
	public void calculateStars(){
		// Both sums are in ticks. For a 960-tick total, 500 spent is below 0.57 × 960 = 547.2 and
		// earns 5 stars, while 900 is above 0.92 × 960 = 883.2 and keeps 1 star.
		int totalDuration = durationTotalRound1 + durationTotalRound2 + durationTotalRound3;
		int totalSpent = sparseTime.get(1) + sparseTime.get(2) + sparseTime.get(3);
		stars = 1;
		if (totalSpent < totalDuration * 0.57){
			stars = 5;
		}
		else if (totalSpent < totalDuration * 0.73){
			stars = 4;
		}
		else if (totalSpent < totalDuration * 0.85){
			stars = 3;
		}
		else if (totalSpent < totalDuration * 0.92){
			stars = 2;
		}
	}

	@Override
	public void nextRound() {
		try {
			// Cards may still be red or green from an earlier loss, so each round starts from the
			// accent color.
			card1.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
			card2.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
			card3.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
			card4.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
			gameOver = false;
			// One timer covers the whole round and is not restarted between questions, so the
			// stored time is the round total.
			startTimer(0);
			nextItem();
			card1.startAnimation(inFromRightAnimation());
			card2.startAnimation(inFromRightAnimation());
			card3.startAnimation(inFromRightAnimation());
			card4.startAnimation(inFromRightAnimation());
			titleTextView.startAnimation(inFromRightAnimation());

		} catch (Throwable e) {
			Logger.reportException(e, "Exception in nextRound in Level19Fragment", true);
		}
	}

	private void nextItem() {
		try{
			if(!isAdded())
				return;

			// Items are keyed from 1, so incrementing before the lookup moves from 0 to the first
			// question.
			currentItem++;
			CalculationItem calculationItem = mCalculationItems.get(currentItem);
			titleTextView.setText(calculationItem.title);
			for(int i = 0 ; i < 4 ; i++){
				mTextViews.get(i).setText(calculationItem.answerItems[i]);
			}
			// Swaps the correct answer on the first card with a random card, and index 0 leaves it
			// in place. Example: randomIndex 2 puts the correct day on the third card and the
			// third option on the first.
			int randomIndex = r.nextInt(4);
			if(randomIndex != 0) {
				mTextViews.get(randomIndex).setText(calculationItem.answerItems[0]);
				mTextViews.get(0).setText(calculationItem.answerItems[randomIndex]);
			}

		}
		catch (Throwable t){
			Logger.reportException(t, "nextItem() Level19Fragment", true);
		}

	}

	@Override
	public float getStars() {
		return stars;
	}

	@Override
	public void makeRules() {
		// nextRules must run first because it fills the texts and round label that the message
		// shows.
		nextRules();
		mListener.showMessage(viewUp, viewMiddle, viewDown, viewRound, delay);

	}

	private void nextRules() {
		// round is advanced here, so restartRound lowers it first to repeat a round and sets it to
		// 0 to restart at round 1.
		round++;
		currentItem = 0;
		mCalculationItems.clear();
		if(round == 1){
			// onClick ends the round when currentItem reaches totalItems, which matches the three
			// items generated below.
			totalItems = 3 ;
			viewUp = getLevelTitle();
			viewMiddle = getString(R.string.choose_correct_answer);
			viewDown = getString(R.string.level5_tap_to_continue);


			// durationListening becomes the progress bar maximum and the expiry point in
			// startTimer.
			durationListening = durationTotalRound1;

			for(int i = 1 ; i < 4 ; i++)
				mCalculationItems.put(i, generateRound1(i));
		}

		else if(round == 2){
			totalItems = 3 ;
			viewUp = getString(R.string.success_congrats);
			viewMiddle = getString(R.string.choose_correct_answer);
			viewDown = getString(R.string.level5_tap_to_continue);

			durationListening = durationTotalRound2;

			for(int i = 1 ; i < 4 ; i++)
				mCalculationItems.put(i, generateRound2(i));
		}

		else if(round == 3){
			totalItems = 3 ;
			viewUp = getString(R.string.success_congrats);
			viewMiddle = getString(R.string.choose_correct_answer);
			viewDown = getString(R.string.level5_tap_to_continue);

			durationListening = durationTotalRound3;

			for(int i = 1 ; i < 4 ; i++)
				mCalculationItems.put(i, generateRound3(i));
		}

		viewRound = getRoundText();
		// Clears the failure marker and tap text left from an earlier loss; waitingForFinalViews
		// is reset so game-over taps stop opening the failed screen.
		viewWrong.setVisibility(View.INVISIBLE);
		((TextView)viewTapToContinue).setText(null);
		waitingForFinalViews = false;

	}


	/**
	 * This method initializes variables to allow play to occur
	 *
	 * @param tryAgain
	 *            true to retry the current round, false to start again from
	 *            the first round.
	 */
	@Override
	public void restartRound(boolean tryAgain) {
		try {
			// Lowering round offsets the increment in nextRules, so the same round is generated
			// again with fresh questions.
			if(tryAgain)
				round--;
			else
				round = 0;
			gameOver = false;
			makeRules();
		} catch (Throwable e) {
			Logger.logException(e, "Exception in initForTryAgain:");
		}

	}

	@Override
	public void passRoundWithMaximum() {
		try {
			if(sparseTime != null){
				// Stores 56% of the round's budget, truncated, which is below the 57% line in
				// calculateStars; a 310-tick round is stored as 173.
				if(round == 1){
					sparseTime
							.put(1, (int) (durationTotalRound1 * 0.56));
				}
				else if(round == 2){
					sparseTime
							.put(2, (int) (durationTotalRound2 * 0.56));
				}
				else if(round == 3){
					sparseTime
							.put(3, (int) (durationTotalRound3 * 0.56));
				}

			}
		} catch (Throwable t) {
			try {
				Logger.logException(t,
						"Exception in passRoundWithMaximum in Level5Fragment");
			} catch (Throwable t2) {
				Logger.logException(t2,
						"Exception in passRoundWithMaximum in Level5Fragment");
			}
		}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The null check keeps a listener set earlier, whichever onAttach overload ran first.
		if (mListener == null) {
			if (context instanceof GameCallback) {
				mListener = (GameCallback) context;
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (mListener == null) {
			if (activity instanceof GameCallback) {
				mListener = (GameCallback) activity;
			}
		}
	}

	@Override
	public void onRelease() {
		// gameOver is set so a timer task still running cancels itself on its next tick.
		releaseViews();
		mListener = null;
		gameOver = true;
		if(mCalculationItems != null)
			mCalculationItems.clear();
		mCalculationItems = null;
		if(mTextViews != null)
			mTextViews.clear();
		mTextViews = null;
		if(sparseArrayDays != null)
			sparseArrayDays.clear();
		sparseArrayDays = null;
		if(sparseTime != null)
			sparseTime.clear();
		sparseTime = null;

		try{

			// Cancel errors are ignored so the timer reference is cleared in every case.
			if(timer != null)
				timer.cancel();
		} catch (Throwable t){
			;
		}

		timer = null;

	}

	@Override
	public void pauseGame() {
		super.pauseGame();
	}

	/**
	 * The level cannot be paused, so resuming shows the failed screen.
	 */

	@Override
	public void resumeGame() {
		super.resumeGame();

		mListener.showFailed(getString(R.string.you_failed_upper),
				getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
	}


	/**
	 * Ticks on a Timer thread every millis ms, starting at once, adding 1 to currentProgressValue
	 * each time. Any earlier timer is cancelled first so two never count at once.
	 */
	private void startTimer(final int currentProgressValue) {
		this.currentProgressValue = currentProgressValue;
		timeProgressBar.setMax(durationListening);
		if(timer != null)
			timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// A finished or paused game stops the task from within, leaving
				// currentProgressValue at its last value.
				if(gameOver || isPaused) {
					this.cancel();
					return;
				}

				Level19Fragment.this.currentProgressValue++;

				timeProgressBar.setProgress(Level19Fragment.this.currentProgressValue);
				// Reaching the budget is the time-out: the bar is emptied and the failure is
				// posted to the UI thread, because animatingWrong changes views.
				if(Level19Fragment.this.currentProgressValue >= durationListening){
					this.cancel();

					if (!gameOver) {
						timeProgressBar.setMax(1);
						timeProgressBar.setProgress(1);
						timeProgressBar.setProgress(0);
						Activity activity = getActivity();
						if(activity == null)
							this.cancel();
						else
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// gameOver is checked again here because a correct last tap
									// may have ended the round between the post and this run.
									if(!gameOver) {
										timeIsUp = true;
										animatingWrong();
									}
								}
							});
					}
				}
			}
		}, 0, millis);
	}

	@Override
	public void onClick(View view) {
		try{

			// After a loss, taps are ignored until the failure animation ends; after that, one tap
			// anywhere opens the failed screen.
			if(gameOver) {
				if(waitingForFinalViews)
					setFailedScreen();
				return;
			}

			// Taps arriving before ClickThrottle reports the interval elapsed are dropped.
			if (!ClickThrottle.isIntervalElapsed())
				return;

			boolean goodAnswer;
			// Each card is judged by the text it shows, since nextItem moves the correct day; a
			// wrong card turns red and shakes.
			if(view.getId() == R.id.card1){

				goodAnswer = mCalculationItems.get(currentItem).goodAnswer.equals(textView1.getText().toString());
				if(!goodAnswer) {
					card1.setCardBackgroundColor(RED_COLOR);
					AnimationHelper.with(AnimationType.Shake).duration(1000).playOn(card1);
				}
			}
			else if(view.getId() == R.id.card2){
				goodAnswer = mCalculationItems.get(currentItem).goodAnswer.equals(textView2.getText().toString());
				if(!goodAnswer) {
					card2.setCardBackgroundColor(RED_COLOR);
					AnimationHelper.with(AnimationType.Shake).duration(1000).playOn(card2);
				}
			}


			else if(view.getId() == R.id.card3){
				goodAnswer = mCalculationItems.get(currentItem).goodAnswer.equals(textView3.getText().toString());
				if(!goodAnswer){
					card3.setCardBackgroundColor(RED_COLOR);
					AnimationHelper.with(AnimationType.Shake).duration(1000).playOn(card3);
				}
			}
			else if(view.getId() == R.id.card4){
				goodAnswer = mCalculationItems.get(currentItem).goodAnswer.equals(textView4.getText().toString());
				if(!goodAnswer){
					card4.setCardBackgroundColor(RED_COLOR);
					AnimationHelper.with(AnimationType.Shake).duration(1000).playOn(card4);
				}
			}

			else return;

			if(goodAnswer){

				// On the last question, the round's ticks are recorded under its round number
				// before the level is scored or the next round is prepared.
				if(currentItem == totalItems){
					gameOver = true;
					timer.cancel();

					sparseTime
							.put(round, currentProgressValue);
					if(round == totalRounds) {
						calculateStars();
						mListener.showSuccessScreen(getBeFasterMessage(), stars);
					}
					else {
						// makeRules advances round and shows the between-rounds message; the timer
						// stays cancelled, and nextRound starts a new one.
						makeRules();
					}

				}
				else{
					// A correct answer that is not the last slides to the next question while the
					// round timer keeps running.
					startAnimation();
				}

			}
			else{
				// Stopping the timer keeps it from also reporting a time-out during the failure
				// animation.
				timer.cancel();
				animatingWrong();
			}

		}
		catch (Throwable t){
			Logger.reportException(t, "Error on click in Level19Fragment", true);
			// An error during a tap is handled as a wrong answer, so the round ends through the
			// failure flow.
			animatingWrong();
		}


	}

	/**
	 * Only the title's slide-out carries the listener, and the cards run their own copies of the
	 * same 200 ms animation. All views therefore leave together, and the next question is filled
	 * in while they are off screen.
	 */
	private void startAnimation() {
		try{
			if(!isAdded())
				return;

			card1.startAnimation(outToLeftAnimation());
			card2.startAnimation(outToLeftAnimation());
			card3.startAnimation(outToLeftAnimation());
			card4.startAnimation(outToLeftAnimation());
			Animation animation = outToLeftAnimation();
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					nextItem();
					card1.startAnimation(inFromRightAnimation());
					card2.startAnimation(inFromRightAnimation());
					card3.startAnimation(inFromRightAnimation());
					card4.startAnimation(inFromRightAnimation());
					titleTextView.startAnimation(inFromRightAnimation());
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			titleTextView.startAnimation(animation);
		}
		catch (Throwable t){
			Logger.logException(t, "Exception in startAnimation in Level19Fragment");
		}

	}


	private void setFailedScreen() {
		try {
			if(!isAdded())
				return;

			if(timeIsUp)
				mListener.showFailed(getString(R.string.you_failed_upper),
						getString(R.string.time_is_up), "", getRoundText());
			else {
				mListener.showFailed(getString(R.string.you_failed_upper),
						getString(R.string.level17_failed), "", getRoundText());

			}
			// Reset so a later loss from a wrong tap gets the wrong-answer message.
			timeIsUp = false;
		} catch (Throwable throwable) {
			Logger.logException(throwable, "Level19Fragment setFailedScreen");
		}
	}

	/**
	 * Asks for the weekday daysFuture days after a random today, with the shift growing by item: 4
	 * to 12, 7 to 16, then 10 to 20. Example: index 2 and 10 days gives 12 % 7 = 5.
	 */
	private CalculationItem generateRound1(int item){
		// sum

		int randomDay = randInt(0, 6);
		int daysFuture;
		if (item == 1){
			daysFuture = randInt(4, 12);
		} else if (item == 2){
			daysFuture = randInt(7, 16);
		} else {
			daysFuture = randInt(10, 20);
		}

		int importantDay = randomDay + daysFuture;
		if (importantDay > 6) {
			importantDay = importantDay % 7;
		}

		// Each distractor excludes the correct day and those already drawn, so the four options
		// are different days.
		int secondDay = randomInt(importantDay);

		int thirdRandomDay = randomInt(importantDay, secondDay);

		int fourthRandomDay = randomInt(importantDay, secondDay , thirdRandomDay);


		String title = String.format(getString(R.string.level19_if_today_is_what_will_be_after_format),
				sparseArrayDays.get(randomDay),
				daysFuture);

		// The correct day is always first, and nextItem moves it to a random card.
		String[] items = new String[4];

		items[0] = sparseArrayDays.get(importantDay);
		items[1] = sparseArrayDays.get(secondDay);
		items[2] = sparseArrayDays.get(thirdRandomDay);
		items[3] = sparseArrayDays.get(fourthRandomDay);

		String goodAnswer = sparseArrayDays.get(importantDay);

		return new CalculationItem(title, items, goodAnswer);
	}

	/**
	 * Computes the answer as in round 1, counted from randomDay, but the question names the day
	 * before or after randomDay.
	 */
	private CalculationItem generateRound2(int item){
		// sum

		int randomDay = randInt(0, 6);
		int daysFuture;
		if (item == 1){
			daysFuture = randInt(4, 12);
		} else if (item == 2){
			daysFuture = randInt(7, 16);
		} else {
			daysFuture = randInt(10, 20);
		}

		int importantDay = randomDay + daysFuture;
		if (importantDay > 6) {
			importantDay = importantDay % 7;
		}

		int secondDay = randomInt(importantDay);

		int thirdRandomDay = randomInt(importantDay, secondDay);

		int fourthRandomDay = randomInt(importantDay, secondDay , thirdRandomDay);

		String title;


		// The second item names tomorrow as randomDay + 1, and 6 first becomes -1 so Sunday's next
		// day is Monday at index 0. importantDay is already computed, so this change does not
		// affect it.
		if(item == 2) {

			if (randomDay == 6)
				randomDay = -1;

			title = String.format(getString(R.string.level19_if_tommorow_is_what_will_be_after_format),
					sparseArrayDays.get(randomDay + 1),
					daysFuture);
		}
		else{
			// The other items name yesterday as randomDay - 1, and 0 first becomes 7 so Monday's
			// previous day is index 6.
			if (randomDay == 0)
				randomDay = 7;

			title = String.format(getString(R.string.level19_if_yesterday_was_what_will_be_after_format),
					sparseArrayDays.get(randomDay -1),
					daysFuture);
		}



		String[] items = new String[4];

		items[0] = sparseArrayDays.get(importantDay);
		items[1] = sparseArrayDays.get(secondDay);
		items[2] = sparseArrayDays.get(thirdRandomDay);
		items[3] = sparseArrayDays.get(fourthRandomDay);

		String goodAnswer = sparseArrayDays.get(importantDay);

		return new CalculationItem(title, items, goodAnswer);
	}

	private CalculationItem generateRound3(int item){
		int randomDay = randInt(0, 6);
		int daysFuture;
		int importantDay;
		if (item == 1){
			daysFuture = randInt(4, 12);
			importantDay = randomDay + daysFuture;
			if(importantDay > 6)
				importantDay %= 7;
		} else if (item == 2){
			// daysFuture is at least 7 and randomDay at most 6, so the difference is negative and
			// the loop adds 7 until it lands in 0 to 6. Example: 3 - 10 = -7, which becomes 0.
			daysFuture = randInt(7, 16);
			importantDay = randomDay - daysFuture;
			if(importantDay < 6){
				while(importantDay < 0)
					importantDay += 7;
			}
			else if(importantDay > 6){
				importantDay %= 7;
			}
		} else {
			// Uses a larger shift of 30 to 50 days; for example, 4 + 45 = 49 and 49 % 7 = 0.
			daysFuture = randInt(30, 50);
			importantDay = (randomDay + daysFuture) % 7;
		}

		int secondDay = randomInt(importantDay);

		int thirdRandomDay = randomInt(importantDay, secondDay);
		int fourthRandomDay = randomInt(importantDay, secondDay, thirdRandomDay);

		String title;
		// Names the day randomDaysPast days before randomDay, adding 7 first when needed. Example:
		// randomDay 1 with 3 days past becomes 8 - 3 = 5.
		if(item == 1){
			int randomDaysPast = randInt(2, 4);

			if (randomDay - randomDaysPast < 0)
				randomDay = randomDay + 7;


			title = String.format(getString(R.string.level19_if_about_x_days_was_what_will_be_after_format),
					randomDaysPast,
					sparseArrayDays.get(randomDay - randomDaysPast),
					daysFuture);
		}
		else if(item == 2){
			// Names the day randomDaysPast days after randomDay, subtracting 7 first when needed.
			// Example: randomDay 5 with 3 days becomes -2 + 3 = 1.
			int randomDaysPast = randInt(2, 4);

			if (randomDay + randomDaysPast > 6)
				randomDay = randomDay - 7;

			title = String.format(getString(R.string.level19_if_after_will_be_after_what_was_format),
					randomDaysPast,
					sparseArrayDays.get(randomDay + randomDaysPast),
					daysFuture);
		}
		else{
			title = String.format(getString(R.string.level19_if_today_is_what_will_be_after_format),
					sparseArrayDays.get(randomDay),
					daysFuture);

		}
		String[] items = new String[4];

		items[0] = sparseArrayDays.get(importantDay);
		items[1] = sparseArrayDays.get(secondDay);
		items[2] = sparseArrayDays.get(thirdRandomDay);
		items[3] = sparseArrayDays.get(fourthRandomDay);

		String goodAnswer = sparseArrayDays.get(importantDay);

		return new CalculationItem(title, items, goodAnswer);
	}


	/**
	 * Draws an index from 0 to 6 and draws again by recursion while it equals any exclusion; it
	 * needs fewer than seven distinct exclusions to return, and the callers pass at most three.
	 */
	private int randomInt(int... exclusions ){
		int randomDay = randInt(0, 6);
		for(int exclusion : exclusions){
			if(randomDay == exclusion)
				return randomInt(exclusions);
		}
		return randomDay;
	}

	/**
	 * One question: its text, four answers with the correct one first, and the correct string that
	 * taps are compared with.
	 */
	private class CalculationItem{
		private String title;
		private String[] answerItems;
		private String goodAnswer;

		public CalculationItem(String title, String[] answerItems, String goodAnswer) {
			this.title = title;
			this.answerItems = answerItems;
			this.goodAnswer = goodAnswer;
		}
	}


	/**
	 * Slides a view in from one parent width to the right over 250 ms, easing out; fill-after
	 * holds the end position.
	 */
	private Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation( Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f	);
		inFromRight.setDuration(250);
		inFromRight.setInterpolator(new DecelerateInterpolator());
		inFromRight.setFillAfter(true);
		return inFromRight;
	}

	/**
	 * Slides a view one parent width to the left over 200 ms, speeding up; fill-after keeps it off
	 * screen until the slide-in replaces the animation.
	 */
	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation( Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f  );
		outtoLeft.setRepeatCount(0);
		outtoLeft.setDuration(200);
		outtoLeft.setFillAfter(true);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}



	/**
	 * Ends the round as lost: gameOver blocks further answers and stops the timer task, the
	 * correct card turns green, and the tap-to-continue text drops in after the marker's bounce.
	 */
	private void animatingWrong() {
		try{
			if(!isAdded())
				return;

			gameOver = true;
			viewWrong.bringToFront();

			// Cards are checked in order, and only the first one whose text matches is colored.
			if(mCalculationItems.get(currentItem).goodAnswer.equals(textView1.getText().toString())){
				card1.setCardBackgroundColor(GREEN_COLOR);
			}
			else if(mCalculationItems.get(currentItem).goodAnswer.equals(textView2.getText().toString())){
				card2.setCardBackgroundColor(GREEN_COLOR);
			}
			else if(mCalculationItems.get(currentItem).goodAnswer.equals(textView3.getText().toString())){
				card3.setCardBackgroundColor(GREEN_COLOR);
			}
			else if(mCalculationItems.get(currentItem).goodAnswer.equals(textView4.getText().toString())){
				card4.setCardBackgroundColor(GREEN_COLOR);
			}

			showWithBounce(null, new AnimationHelper.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator animator) {
					try{
						if(!isAdded())
							return;

						if(getActivity() == null)
						{
							waitingForFinalViews = false;
							return;
						}


						viewTapToContinue.setVisibility(View.VISIBLE);
						((TextView)viewTapToContinue).setText(getString(R.string.level5_tap_to_continue));

						AnimationHelper.with(AnimationType.DropOut)
								.duration(1500)
								.playOn(viewTapToContinue);

						// Set only once the text is shown, so taps during the animation do nothing
						// and the next tap opens the failed screen.
						waitingForFinalViews = true;
					} catch (Throwable t){
						Logger.logException(t, "Exception in onAnimationEnd");
					}
				}
			});

		} catch (Throwable t){
			Logger.logException(t, "Exception in animatingWrong in Level19Fragment");
		}
	}


	/**
	 * Inclusive at both ends: randInt(4, 12) calls nextInt(9) and adds 4, giving 4 to 12.
	 */
	private int randInt(int min, int max) {
		return r.nextInt((max - min) + 1) + min;
	}
}
