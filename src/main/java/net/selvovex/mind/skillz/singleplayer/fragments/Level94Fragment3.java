/*
 * Runs a two-round timed pair-matching card game. startRound calls setupNextRound, which picks the
 * round's images, grid size and time limit, then asks the host to show the rules. nextRound builds
 * and shuffles the grid and plays the reveal animation, whose end starts a Timer that counts ticks
 * on a background thread. Card callbacks pair up selections, and clearing every pair stores the
 * elapsed ticks as that round's score. Running out of time instead ends the round with the failed
 * screen. roundEnded is shared between the timer thread and the UI thread and stops either path
 * once the other has ended the round.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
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
import net.selvovex.mind.skillz.rcomponents.reveal.manager.RevealManager;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level94Fragment3 extends BaseLevelFragment implements OnClickListener, Level94CardView.Callback {

	/**
	 * Time limits are counted in timer ticks: the period passed to scheduleAtFixedRate is in
	 * milliseconds, so this is 50 s. With a 100 ms tick it would be 500 ticks.
	 */
	private final int firstRoundTime = 50000 / tickInterval;
	private final int secondRoundTime = 50500 / tickInterval;

	/**
	 * setupNextRound sets these for each round (5x4, then 6x5). buildCardGrid, pairsLeft and
	 * CardAnimator all read them.
	 */
	private int rows = 8;
	private int columns = 6;

	private boolean roundActive;
	/**
	 * Holds two copies of each drawable id, one entry per card. Its size must equal rows *
	 * columns, because populateCards indexes it by card position.
	 */
	private List<Integer> cardImages;
	private List<Level94CardView> cards;
	/**
	 * The current unmatched selection, filled in order by onCardSelected.
	 */
	private Level94CardView firstCard;
	private Level94CardView secondCard;

	private Timer roundTimer;

	/**
	 * True from round setup until the start animation ends. While it is true, onPauseBlocked will
	 * not restart the timer.
	 */
	private boolean inputLocked = false;
	private boolean failPending = false;

	/**
	 * Counts down to zero as pairs match. Reaching zero wins the round.
	 */
	private int pairsLeft;
	private AnimationListener timeUpListener;
	private AnimationListener roundWonListener;
	private AnimationListener roundStartListener;
	private CardAnimator revealAnimator;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// Views are built once and the cached rootView is reused on later calls, but the progress
		// bar is reset every time.
		if (rootView == null) {
			initScores();
			levelNumber = 149;
			totalRounds = 2;
			rootView = inflater.inflate(R.layout.fragment_level149,
					container, false);
			initViews();
		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());
		return rootView;
	}

	private void showFailedScreen() {
		try {
			// getString needs the fragment to be attached, so a detached fragment shows nothing.
			if (!isAdded()) {
				return;
			}
			tapToContinueView.setText("");
			ruleText = getString(R.string.time_is_up);
			tapToContinueText = "";
			headerText = getString(R.string.you_failed_upper);
			roundText = getRoundText();
			callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
		} catch (Throwable e) {
			Logger.logException(e, "Level1Fragment setFailedScreen");
		}
	}

	private void advanceRound() {
		// After the last round, stars are computed from both round scores. Otherwise the next
		// round's setup and rules message follow.
		if (currentRound == totalRounds) {
			calculateStars();
			callback.showSuccessScreen(getExtraMessage(), starCount);
		} else {
			inputLocked = false;
			startRound();
		}
	}

	private void startTimer(int elapsedTicks) {

    	// A resumed timer continues counting from the given tick rather than from zero.
    	this.elapsedTicks = elapsedTicks;
    	progressBar.setMax(maxTime);

		// Cancels any earlier Timer so that only one task counts ticks.
		if (roundTimer != null) roundTimer.cancel();
		roundTimer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				// The task stops itself once a win, a release or a stop has ended the round.
				if (roundEnded || isStopped) {
					this.cancel();
					return;
				}

				Level94Fragment3.this.elapsedTicks++;
				progressBar.setProgress(elapsedTicks);

				if (elapsedTicks >= maxTime) {
					this.cancel();
					if (!roundEnded) {
						Activity activity = getActivity();
						if (activity == null) {
							this.cancel();
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// roundEnded is checked again on the UI thread, because a
									// winning pair may have ended the round after the background
									// check.
									if (!roundEnded) {
										roundEnded = true;
										blockAllCards();
										activity.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												revealAnimator.animate(timeUpListener, CardAnimator.ZoomMode.OUT,
														CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
											}
										});
									}
								}
							});

						}
					}
				}

			}
		};

		// The zero initial delay makes the first tick run right away.
		roundTimer.scheduleAtFixedRate(timerTask, 0, tickInterval);
	}

	private void blockAllCards() {
		for (Level94CardView card : cards) {
			card.setIsBlocked(true);
		}
	}

	private void initViews() {

		roundStartListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Clears the cards once the reveal finishes, then starts counting from zero and lets
			// selections count toward the timer.
			@Override
			public void onAnimationEnd(Animation animation) {
				resetAllCards();
				startTimer(0);
				inputLocked = false;

			}
		};

		roundWonListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The score is the number of ticks used, so lower is better; calculateStars relies
				// on this.
				roundScores.put(currentRound, elapsedTicks);
				advanceRound();
			}
		};

		timeUpListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				showFailedScreen();
			}
		};

		roundScores = new SparseArray<Integer>(2);

		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

		tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
		tapToContinueView.setTypeface(AppPreferences.font);

		// Passed to callback.showMessage along with the round texts.
		delay = 10000;

		cards = new ArrayList<>(84);
		cardImages = new ArrayList<>();
		random = new Random();

		rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

	}

	/**
	 * Increments currentRound, so restartRound sets the counter one step back before calling it.
	 */
	private void setupNextRound() {

		try {
			currentRound++;
			inputLocked = true;
			roundActive = true;

			cardImages.clear();


			ruleText = getString(R.string.level78_rule);


				// Ten drawables added twice give 20 cards, which fills 5 rows of 4.
				if (currentRound == 1) {
					headerText = getLevelTitle();
					tapToContinueText = getString(R.string.level33_tap_to_continue);
					maxTime = firstRoundTime;
					cardImages.add(R.drawable.ic_smiley_card_15);
					cardImages.add(R.drawable.ic_smiley_card_16);
					cardImages.add(R.drawable.ic_smiley_card_17);
					cardImages.add(R.drawable.ic_smiley_card_18);
					cardImages.add(R.drawable.ic_smiley_card_19);
					cardImages.add(R.drawable.ic_smiley_card_20);
					cardImages.add(R.drawable.ic_smiley_card_21);
					cardImages.add(R.drawable.ic_smiley_card_22);
					cardImages.add(R.drawable.ic_smiley_card_23);
					cardImages.add(R.drawable.ic_smiley_card_24);



					cardImages.add(R.drawable.ic_smiley_card_15);
					cardImages.add(R.drawable.ic_smiley_card_16);
					cardImages.add(R.drawable.ic_smiley_card_17);
					cardImages.add(R.drawable.ic_smiley_card_18);
					cardImages.add(R.drawable.ic_smiley_card_19);
					cardImages.add(R.drawable.ic_smiley_card_20);
					cardImages.add(R.drawable.ic_smiley_card_21);
					cardImages.add(R.drawable.ic_smiley_card_22);
					cardImages.add(R.drawable.ic_smiley_card_23);
					cardImages.add(R.drawable.ic_smiley_card_24);

					rows = 5;
					columns = 4;

				} else {
					headerText = getString(R.string.success_congrats);
					tapToContinueText = getString(R.string.level33_tap_to_continue);
					// Fifteen drawables added twice give 30 cards, which fills 6 rows of 5.
					maxTime = secondRoundTime;
					cardImages.add(R.drawable.ic_smiley_card_1);
					cardImages.add(R.drawable.ic_smiley_card_2);
					cardImages.add(R.drawable.ic_smiley_card_3);
					cardImages.add(R.drawable.ic_smiley_card_4);
					cardImages.add(R.drawable.ic_smiley_card_5);
					cardImages.add(R.drawable.ic_smiley_card_6);
					cardImages.add(R.drawable.ic_smiley_card_7);
					cardImages.add(R.drawable.ic_smiley_card_8);
					cardImages.add(R.drawable.ic_smiley_card_9);
					cardImages.add(R.drawable.ic_smiley_card_10);
					cardImages.add(R.drawable.ic_smiley_card_11);
					cardImages.add(R.drawable.ic_smiley_card_12);
					cardImages.add(R.drawable.ic_smiley_card_13);
					cardImages.add(R.drawable.ic_smiley_card_14);
					cardImages.add(R.drawable.ic_smiley_card_15);

					cardImages.add(R.drawable.ic_smiley_card_1);
					cardImages.add(R.drawable.ic_smiley_card_2);
					cardImages.add(R.drawable.ic_smiley_card_3);
					cardImages.add(R.drawable.ic_smiley_card_4);
					cardImages.add(R.drawable.ic_smiley_card_5);
					cardImages.add(R.drawable.ic_smiley_card_6);
					cardImages.add(R.drawable.ic_smiley_card_7);
					cardImages.add(R.drawable.ic_smiley_card_8);
					cardImages.add(R.drawable.ic_smiley_card_9);
					cardImages.add(R.drawable.ic_smiley_card_10);
					cardImages.add(R.drawable.ic_smiley_card_11);
					cardImages.add(R.drawable.ic_smiley_card_12);
					cardImages.add(R.drawable.ic_smiley_card_13);
					cardImages.add(R.drawable.ic_smiley_card_14);
					cardImages.add(R.drawable.ic_smiley_card_15);
					rows = 6;
					columns = 5;
				}

			// 5 * 4 / 2 = 10 pairs in round one, and 6 * 5 / 2 = 15 in round two.
			pairsLeft = rows * columns / 2;
			roundText = getRoundText();
			tapToContinueView.setText("");
			failPending = false;
			roundEnded = false;

		} catch (Throwable e) {
			Logger.logException(e, "Level94 next rules");
		}

	}

	private void buildCardGrid() {
		// Old cards lose their callback before they are dropped, so they can no longer report
		// selections.
		for (Level94CardView card : cards) {
			card.setCallBack(null);
		}
		cards.clear();

		LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.linearLayout1);

		parent.setOrientation(LinearLayout.VERTICAL);
		parent.removeAllViews();
		parent.removeAllViewsInLayout();

		int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

		Activity activity = getActivity();

		// Each row has weight 1 and each card in a row has weight 1, so rows share the height and
		// cards share the width equally. Cards are added row by row, which is the order
		// CardAnimator receives with rows and columns.
		for (int i = 0; i < rows; i++) {
			LinearLayout linearLayout = new LinearLayout(activity);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			layoutParams.weight = 1;
			linearLayout.setLayoutParams(layoutParams);

			for (int j = 0; j < columns; j++) {
				Level94CardView cardView = (Level94CardView) LayoutInflater.from(getActivity()).inflate(R.layout.level94_cardview, null, false);
				cardView.setCallBack(this);
				RevealManager revealManager = new RevealManager();
				revealManager.setStartValue(1);
				revealManager.setEndValue(1000);
				cardView.setViewRevealManager(revealManager);

				LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				cardParams.weight = 1;
				cardParams.setMargins(margin, margin, margin, margin);
				cardParams.gravity = Gravity.CENTER;
				cardView.setLayoutParams(cardParams);
				cardView.setOnClickListener(this);
				linearLayout.addView(cardView);

				cards.add(cardView);
			}
			parent.addView(linearLayout);
		}


		// The previous animator is reset before it is replaced by one sized for the new grid.
		if(revealAnimator!=null){
			revealAnimator.reset();
		}
		revealAnimator = new CardAnimator(rows, columns, cards);

		revealAnimator.setDuration(450);
		revealAnimator.setDelay(450);
	}

	private void populateCards() {
		try {

			// Shuffling the paired list randomizes where each pair lands. If the list is shorter
			// than the card list, get throws and the exception is logged.
			Collections.shuffle(cardImages);
			for (int i = 0; i < cards.size(); i++) {
				cards.get(i).setBackgroundImage(cardImages.get(i));
			}

		} catch (Throwable e) {
			Logger.logException(e, "populateAll");
		}
	}

	private void resetAllCards() {
		for (Level94CardView card : cards) {
			card.reset();
		}
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();

		if (roundTimer != null) {
			// Restarts counting from the saved tick only when a timer has existed, no fail is
			// pending and the round is not still being set up.
			if (!failPending && !inputLocked)
				startTimer(elapsedTicks);
		}
	}

	@Override
	public void calculateStars() {

		// Par is the sum of both limits. With a 100 ms tick it is 500 + 505 = 1005, so a total
		// under 683.4 earns 5 stars and a total of 905 or more earns 1.
		int totalPar = firstRoundTime + secondRoundTime;

		int totalScore = roundScores.get(1) + roundScores.get(2);

		starCount = 1;

		if (totalScore < 0.68 * totalPar) {
			starCount = 5;
		} else if (totalScore < 0.75 * totalPar) {
			starCount = 4;
		} else if (totalScore < 0.85 * totalPar) {
			starCount = 3;
		} else if (totalScore < 0.9 * totalPar) {
			starCount = 2;
		}

	}

	@Override
	public String getExtraMessage() {

		if (starCount == 5) {
			return getString(R.string.you_have_good_eye);
		} else {
			return getBeFasterMessage();
		}

	}

	/**
	 * With tryAgain, the decrement is cancelled out by setupNextRound's increment, so the same
	 * round replays. Without it, play restarts at round 1.
	 */
	@Override
	public void restartRound(boolean tryAgain) {

		try {

			if (tryAgain) {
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
		setupNextRound();

		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	@Override
	public void nextRound() {
		// Cards are blocked while the reveal animation runs. roundStartListener then calls
		// resetAllCards and starts the timer.
		buildCardGrid();
		resetAllCards();
		blockAllCards();
		populateCards();
		revealAnimator
				.animate(roundStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
	}

	@Override
	public void passRoundWithMaximum() {
		try {
			if (roundScores != null) {
				if (currentRound == 1) {
					// 0.67 of the limit is below the 0.68 threshold in calculateStars. For
					// example, 500 ticks gives 335.
					roundScores.put(1, (int) (firstRoundTime * 0.67));
				} else if (currentRound == 2) {
					roundScores.put(2, (int) (secondRoundTime * 0.67));
				}
			}
		} catch (Throwable e) {
			Logger.logException(e, "Exception in passRoundWithMaximum in Level94Fragment");
		}
	}

	@Override
	public void onRelease() {

		// Drops references to views and cards and ends the round, so that timer ticks stop.
		releaseViews();

		callback = null;
		roundEnded = true;
		if (roundTimer != null) roundTimer.cancel();

		wrongView = null;

		if (cards != null) {
			for (Level94CardView card : cards) {
				card.setCallBack(null);

			}
			cards.clear();
		}

		firstCard = null;
		secondCard = null;

	}

	@Override
	public void onLevelStop() {

		super.onLevelStop();

		// Only cancels the timer; onPauseBlocked later resumes it from elapsedTicks.
		if (roundTimer != null) {
			roundTimer.cancel();
		}

	}

	@Override
	public void onClick(View v) {

		// Once the round has ended, a tap only consumes a pending fail. Card selection arrives
		// through the card callbacks, not here.
		if (roundEnded) {
			if (failPending) {
				failPending = false;
				showFailedScreen();
			}
			return;
		}

		if (v.getId() == R.id.relativeLayout) {
			return;
		}

		if (v == null) {
			return;
		}
	}

	@Override
	public void onCardBlockedTap(Level94CardView cardView) {
		Logger.logTrace("onBlockedCardClicked");
	}

	@Override
	public void onCardDeselected(Level94CardView cardView) {
		// Any card that is not the first selection clears the second.
		if (firstCard == cardView) {
			firstCard = null;
		} else {
			secondCard = null;
		}
	}

	@Override
	synchronized public void onCardSelected(Level94CardView cardView) {
		if (firstCard == null) {
			firstCard = cardView;
		} else if (secondCard == null) {
			secondCard = cardView;
		} else {
			// A third selection replaces the second one and deselects the card it replaces.
			secondCard.setIsSelected(false);
			secondCard = cardView;
		}

		if (firstCard != null && secondCard != null) {
			// A match compares the two cards' background images as assigned by populateCards.
			if (firstCard.getBackgroundImage() == secondCard.getBackgroundImage()) {
				firstCard.setIsDisabled();
				secondCard.setIsDisabled();
				pairsLeft--;
				if (pairsLeft == 0) {
					// Setting roundEnded stops the timer task from later reporting a time-out for
					// a round that was won.
					roundEnded = true;
					roundTimer.cancel();
					blockAllCards();


					// The exit animation starts 600 ms later and is skipped if the fragment is no
					// longer attached to an activity.
					UiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (getActivity() == null) {
								return;
							}
							revealAnimator.animate(roundWonListener,
									CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
						}
					}, 600);

				}
			} else {
				firstCard.playSwingAnimation();
				secondCard.playSwingAnimation();
			}
			// Both slots are cleared whether or not the cards matched, so the next tap starts a
			// new pair.
			firstCard = null;
			secondCard = null;
		}
	}
}
