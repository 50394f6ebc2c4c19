/*
 * Runs a timed tapping level: over five rounds an 18-cell grid shows a run of consecutive numbers,
 * and the player must tap the largest one before a countdown runs out. startRound sets the round
 * texts and hands them to the callback, and nextRound fills the shuffled cells and starts a Timer
 * whose ticks drive the progress bar and become the round's score. A correct tap stores the
 * elapsed ticks and moves on, and after the last round calculateStars turns the five-round total
 * into a star count. A wrong tap or an expired timer highlights the target, and once the bounce
 * animation ends the next tap opens the failed screen. The flags canTap, busy, roundEnded and
 * readyForNext are shared by the click handler, the timer thread and the animation callbacks to
 * decide which taps count.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class NumberTapFragment extends BaseLevelFragment implements View.OnClickListener {


	/**
	 * These listeners are called directly with a null animation rather than attached to
	 * animations, so each one acts as a named step of the round flow.
	 */
	private Animation.AnimationListener roundStartListener, roundEndListener, failAnimationListener;

	private int targetNumber;
	private ArrayList<TextView> cells;
	private boolean canTap;
	/**
	 * Set only after the wrong-answer bounce animation has finished; the next tap then opens the
	 * failed screen.
	 */
	private boolean readyForNext = false;
	/**
	 * True while a round is being set up or a wrong-answer animation is playing; onClick ignores
	 * cell taps and onPauseBlocked does not restart the timer while it is set.
	 */
	private boolean busy = false;
	private Timer countdownTimer;
	/**
	 * Set by the timer when it runs out so that showFailedScreen picks the time-out message; it is
	 * cleared there.
	 */
	private boolean timeUp;

	/**
	 * Round length in ticks: 26 seconds divided by the tick period in milliseconds, so a 100 ms
	 * tick gives 260 ticks.
	 */
	private final int roundDuration = 26000 / tickInterval;

	private final int highlightColor = Color.parseColor("#64DD17");


	/**
	 * The header is the level title for round 1 and a congratulation for later rounds, because
	 * reaching a later round means the previous one was won.
	 */
	private void beginRound(){
		currentRound++;
		busy = true;
		canTap = true;
		if(currentRound == 1){
			headerText = getLevelTitle();
		}else{
			headerText = getString(R.string.success_congrats);
		}
		ruleText = getString(R.string.level32_rule_round_2_longest);
		tapToContinueText = getString(R.string.level33_tap_to_continue);
		maxTime = roundDuration;
		roundText = getRoundText();
		tapToContinueView.setText("");
		wrongView.setVisibility(View.INVISIBLE);
		readyForNext = false;
	}

	/**
	 * Undoes the red colour of a wrong tap and the highlight and rotation of the target before the
	 * cells are reused.
	 */
	private void restoreCells(){
		try {
			for(TextView cell : cells){
				cell.setTextColor(AppUtils.ColorUtils.textColorPrimary);
				cell.clearAnimation();
			}
		}catch(Throwable e){
			Logger.logException(e, "Exception in restoreSelectedAnimation:");
		}
	}


	private void setCellsVisibility(int visibility){
		for(TextView cell : cells){
			cell.setVisibility(visibility);
		}
	}

	/**
	 * Chooses the failure reason from timeUp and resets it, so a later wrong tap is not reported
	 * as a time-out.
	 */
	private void showFailedScreen(){
		try{
			if(!isAdded()) return;
			tapToContinueView.setText("");
			
			if(timeUp){
				ruleText = getString(R.string.time_is_up);
				timeUp = false;
			}else{
				ruleText = getString(R.string.level1_you_tapped_the_wrong_number);
			}
			tapToContinueText = "";
			headerText = getString(R.string.you_failed_upper);
			roundText = getRoundText();

			callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
		}catch(Throwable e){
			Logger.logException(e, "Level82Fragment setFailedScreen");
		}
	}

	/**
	 * Restarts the countdown from the given tick count: 0 for a new round, or the saved count when
	 * resuming after a pause. Any earlier Timer is cancelled first so that two never tick at once.
	 */
	private void startTimer(int elapsedTicks){
		this.elapsedTicks = elapsedTicks;
		progressBar.setMax(maxTime);

		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread; ending the round or stopping the level makes the task
				// cancel itself on its next tick.
				if(roundEnded || isStopped) {
					this.cancel();
					return;
				}
				// The first tick runs at once because the delay is 0, so the bar shows 1 right
				// after the start.
				NumberTapFragment.this.elapsedTicks++;
				progressBar.setProgress(NumberTapFragment.this.elapsedTicks);
				if(NumberTapFragment.this.elapsedTicks >= maxTime){
					this.cancel();
					if(roundEnded) return;
					Activity activity = NumberTapFragment.this.getActivity();
					if(activity == null){
						this.cancel();
						return;
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread because a correct tap may end the
							// round between posting this and running it.
							if(roundEnded){
								return;
							}

							timeUp = true;
							showWrongAnswer();

						}
					});
				}

			}
		};
		countdownTimer.scheduleAtFixedRate(timerTask, 0, tickInterval);

	}


	/**
	 * Builds a 6 by 3 grid of equally weighted TextViews, 18 cells in all. This fragment is the
	 * click listener for every cell and for the background layout, so a tap outside the cells can
	 * still continue after a failure.
	 */
	private void initViews(){
		// Keyed by round number 1 to 5, each entry holding the ticks that round used.
		roundScores = new SparseArray<Integer>(5);
		progressBar = rootView.findViewById(R.id.timeProgressBar);
		wrongView = rootView.findViewById(R.id.viewWrong);
		tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
		tapToContinueView.setTypeface(AppPreferences.font);

		totalRounds = 5;
		delay = 10000;

		LinearLayout contentView = rootView.findViewById(R.id.linearLayout1);
		contentView.setOrientation(LinearLayout.VERTICAL);

		cells = new ArrayList<>(18);

		Activity activity = getActivity();
		int textColor = AppUtils.ColorUtils.textColorPrimary;
		float textSize = AppUtils.ViewUtils.dpToPx(10);
		int color = AppUtils.ColorUtils.white;
		int cardMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
		LinearLayout.LayoutParams params, rowParams;
		LinearLayout linearLayout;
		TextView newCell;
		for(int i = 0; i < 6; i++) {
			linearLayout = new LinearLayout(activity);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			rowParams.weight = 1;

			linearLayout.setLayoutParams(rowParams);

			for(int j = 0; j < 3; j++) {
				newCell = new TextView(activity);
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.weight = 1;
				params.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
				params.gravity = Gravity.CENTER;

				newCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				newCell.setTextColor(textColor);
				newCell.setGravity(Gravity.CENTER);
				newCell.setIncludeFontPadding(false);
				newCell.setOnClickListener(this);
				cells.add(newCell);
				linearLayout.addView(newCell, params);

			}
			contentView.addView(linearLayout);
		}

		random = new Random();

		rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

		createListeners();
	}


	private void createListeners(){
		failAnimationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				tapToContinueView.setText("");

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Runs for the first tap after the wrong-answer animation: it hides the grid and shows
			// the failed screen.
			@Override
			public void onAnimationEnd(Animation animation) {
				if (getActivity() != null) {
					try {
						setCellsVisibility(View.INVISIBLE);
						restoreCells();
						showFailedScreen();
					}catch(Throwable e){
						Logger.logException(e, "onAnimationEnd Level82Fragment");
					}
				}
			}
		};

		roundStartListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Clears busy and starts counting from zero; nextRound calls this once the cells
				// are filled.
				try {
					busy = false;
					canTap = true;
					roundEnded = false;
					startTimer(0);
				}catch(Throwable e){
					Logger.logException(e, "onAnimationEnd2 Level82Fragment");
				}
			}
		};

		roundEndListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				try{
					onRoundFinished();
				}catch(Throwable e){
					Logger.logException(e, "onAnimationEnd3 Level82Fragment");
				}
			}
		};
	}


	/**
	 * After round 5 the stars are computed and the success screen is shown; otherwise the next
	 * round starts.
	 */
	private void onRoundFinished(){
		setCellsVisibility(View.INVISIBLE);
		if(currentRound == totalRounds){
			calculateStars();
			callback.showSuccessScreen(getExtraMessage(), starCount);
		}else{
			busy = false;
			startRound();
		}
	}


	@Override
	public void onPauseBlocked(){
		super.onPauseBlocked();

		// Resume the countdown from the saved tick count, unless the failed round is only waiting
		// for the continue tap or no round is being played.
		if(countdownTimer != null && !readyForNext && !busy){
			startTimer(elapsedTicks);
		}
	}


	public int randomInRange(int min, int max) {

		// Inclusive at both ends: for 20 and 30, nextInt(11) gives 0 to 10, so the result is 20 to
		// 30.
		return random.nextInt((max - min) + 1) + min;
	}

	@Override
	public void calculateStars() {
		// Fewer ticks give more stars, measured against fractions of the five-round maximum. With
		// 260-tick rounds the maximum is 1300: a total of 700 is under 780 (60%) and gives 5
		// stars, 1000 is under 1040 (80%) and gives 3, and 1200 gives 1.
		int total = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
		starCount = 1;
		double maxTime = 5 * roundDuration;
		if(total < maxTime * 0.6) starCount = 5;
		else if(total < maxTime * 0.7) starCount = 4;
		else if(total < maxTime * 0.8) starCount = 3;
		else if(total < maxTime * 0.9) starCount = 2;
	}

    @Override
    public String getExtraMessage() {
        if(starCount == 5){
            return getString(R.string.you_have_good_eye);
        }else{
			return getBeFasterMessage();
		}
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try{
			if(tryAgain){
				currentRound--;
			}else{
				currentRound = 0;
			}
			roundEnded = false;
			startRound();
        }catch(Throwable e){
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }


	@Override
	public void startRound(){
		beginRound();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	@Override
	public void nextRound() {
		// Shuffling the list rather than the layout means index 0, which gets the target, lands on
		// a random grid position. The other cells show the target minus 1 down to the target minus
		// 17, so the target is always the largest number; a round-1 target of 25 shows 25 and 8 to
		// 24.
		restoreCells();
		Collections.shuffle(cells);
		if(currentRound == 1){
			targetNumber = randomInRange(20, 30);
		}else if(currentRound == 2){
			targetNumber = randomInRange(50, 60);
		}else if(currentRound == 3){
			targetNumber = randomInRange(80, 90);
		}else if(currentRound == 4){
			targetNumber = randomInRange(100, 120);
		}else{
			targetNumber = randomInRange(125, 160);
		}

		for(int i = 1; i < cells.size(); i++){
			cells.get(i).setTextColor(AppUtils.ColorUtils.textColorPrimary);
			String number = (targetNumber - i) + "";
			cells.get(i).setText(number);
			Logger.logTrace("text: " + number + ", " + targetNumber);
		}

		cells.get(0).setTextColor(AppUtils.ColorUtils.textColorPrimary);
		cells.get(0).setText(targetNumber + "");

		setCellsVisibility(View.VISIBLE);
		// Starts the timer at once instead of waiting for an animation.
		roundStartListener.onAnimationEnd(null);
	}

	@Override
	public void passRoundWithMaximum() {
		try{
			if(roundScores != null){
				if(currentRound == 1){
					roundScores.put(1, (int)(roundDuration *0.4));
				}else if(currentRound == 2){
					roundScores.put(2, (int)(roundDuration *0.4));
				}else if(currentRound == 3){
					roundScores.put(3,(int)(roundDuration *0.4));
				}else if(currentRound == 4){
					roundScores.put(4, (int)(roundDuration *0.4));
				}else if(currentRound == 5){
					roundScores.put(5, (int)(roundDuration *0.4));
				}
			}
		}catch(Throwable e){
			Logger.logException(e, "Exception in passRoundWithMaximum in Level82Fragment");
		}
	}


	@Override
	public void onRelease(){
		releaseViews();
		callback = null;
		// Setting roundEnded as well as cancelling the timer makes any task still running stop
		// itself.
		roundEnded = true;
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		wrongView = null;

		if(cells != null){
			cells.clear();
			cells = null;
		}
	}


	@Override
	public void onLevelStop(){
		super.onLevelStop();
		// Only the timer is cancelled; elapsedTicks keeps its value so that onPauseBlocked can
		// resume from it.
		if(countdownTimer != null){
			countdownTimer.cancel();
		}
	}


	@Override
	public void onClick(View v) {
		// Once the round is over, a tap only matters after readyForNext is set; every other tap is
		// ignored.
		if(roundEnded){
			if(readyForNext){
				readyForNext = false;
				readyForNext = false;
				failAnimationListener.onAnimationEnd(null);
			}
			return;
		}

		// During play the background layout is ignored; it only counts for continuing after a
		// failure.
		if(v.getId() == R.id.relativeLayout) return;

		if(!canTap || busy || !(v instanceof TextView)) return;
		TextView cell = (TextView) v;

		if(AppUtils.StringUtils.isBlank(cell.getText())) return;

		boolean isCorrect = false;
		try{
			// Text that does not parse counts as a wrong tap.
			isCorrect = Integer.parseInt(cell.getText().toString()) == targetNumber;
		}catch(Throwable t){}

		if(isCorrect){
			cell.setText("");
			busy = true;
			roundEnded = true;
			countdownTimer.cancel();
			// The elapsed ticks become the round score, and fewer ticks score better in
			// calculateStars.
			roundScores.put(currentRound, elapsedTicks);
			roundEndListener.onAnimationEnd(null);
		}else{
			busy = true;
			countdownTimer.cancel();
			cell.setTextColor(AppUtils.ColorUtils.redBg);
			roundEnded = true;
			canTap = false;
			showWrongAnswer();
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// The view tree and scores are built only on the first call; later calls reuse rootView
		// and only reset the progress bar and read the arguments again.
		if(rootView == null){

			initScores();

			levelNumber = 367;

			totalRounds = 5;

			rootView = inflater.inflate(R.layout.fragment_level166,
					container, false);

			initViews();


		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());

		return rootView;
	}


	/**
	 * Used for both wrong taps and time-outs: it blocks further taps and plays the bounce, and
	 * only when the bounce ends does it set readyForNext, so the next tap leads to the failed
	 * screen.
	 */
	public void showWrongAnswer(){

		try{
			if(!isAdded()) return;

			canTap = false;
			roundEnded = true;
			showWithBounce(null, new AnimationHelper.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					try{
						if(!isAdded()) return;
						busy = false;
						if(getActivity() == null){
							readyForNext = false;
							return;
						}
						readyForNext = true;
					}catch(Throwable e){
						Logger.logException(e, "Exception in onAnimationEnd");
					}
				}
			});

			// highlight the number that should have been tapped
			for(TextView cell : cells){
				// Blank cells are skipped, and text that does not parse is passed over.
				if(cell.getText() == null || cell.getText().toString().isEmpty()) continue;
				try{
					if(Integer.parseInt(cell.getText().toString()) == targetNumber){
						cell.setTextColor(highlightColor);
						cell.startAnimation(createRotateAnimation());
					}

				}catch(Throwable e){
					continue;
				}
			}

		}catch(Throwable e){
			Logger.logException(e, "Exception animating Wrong in Level82Fragment");
		}
	}


}
