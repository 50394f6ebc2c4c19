/*
 * Runs a three-round memory game over twelve cards. Each round shuffles the card order and zooms
 * the cards in. CardRevealTask then flips one card every 1250 ms until requiredTaps cards are
 * recorded in tappedCards, after which the cards zoom out and are turned back. The player must
 * then tap them in the same order against a progress-bar countdown. One Timer field serves both
 * the reveal and the countdown, and each start cancels the one before. A wrong tap or a timeout
 * shows the right order and leads to a fail screen; a passed round stores its elapsed ticks, which
 * become stars after round three.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

public class MemoryCardsFragment extends BaseLevelFragment {
	
	/**
	 * The twelve cards in layout order; cardOrder holds shuffled indices into this list.
	 */
	ArrayList<TextView> cards;
	private ArrayList<Integer> cardOrder;
	
	private int orderIndex;
	/**
	 * Cards flipped during the reveal, in reveal order; this is the sequence the player must
	 * repeat, checked at position tapIndex.
	 */
	ArrayList<TextView> tappedCards;
	int requiredTaps;
	private boolean awaitingTaps;

	/**
	 * Shared by scheduleReveal and startProgressBar; each of them cancels the previous timer
	 * before scheduling, so only one schedule is live.
	 */
	private Timer timer;

	private int cardBackRes;
	int cardFlippedRes;
	
	
	/**
	 * canContinue gates the tap that leaves the answer display and only turns true after the
	 * bounce animation ends.
	 */
	private boolean waitingForStart = false, canContinue = false;

	CardAnimator cardAnimator;

	/**
	 * On a wrong tap this holds the card that was expected, not the one tapped.
	 */
	private TextView lastTappedCard = null;
	private int tapIndex = 0;
	/**
	 * True once a round's reveal has started, so the next nextRound call turns the cards back and
	 * starts the countdown instead of revealing again.
	 */
	private boolean retrying = false;

	private final int timeRound1, timeRound2, timeRound3;
	
	private Animation.AnimationListener failListener, memorizeListener, finishListener, showRoundListener,
			afterRound1Listener;
	Animation.AnimationListener revealDoneListener;

	public MemoryCardsFragment() {
		super();
		
		// Time budgets in ticks by integer division; with a 100 ms tickInterval they would be 70,
		// 90 and 130.
		timeRound1 = 7000/tickInterval;
		timeRound2 = 9000/tickInterval;
		timeRound3 = 13000/tickInterval;
	}

	/**
	 * Set when a round is passed so that startRound zooms the cards out before showing the round
	 * message.
	 */
	private boolean nextRoundPending = false;
	/**
	 * onPauseBlocked uses this to choose between resuming the countdown and failing.
	 */
	private boolean timerRunning = false;
	/**
	 * Lets showTapToContinue and showFailScreen tell a timeout from a wrong tap.
	 */
	private boolean timedOut = false;

	/**
	 * Stops the countdown and shows the answer: on a wrong tap the expected card is flipped, and
	 * every revealed card is numbered 1, 2, 3 and so on in reveal order. roundEnded is set so the
	 * next tap takes the fail path, but only once canContinue turns true after the bounce; after
	 * an exception canContinue is set at once so taps still work.
	 */
	private void showTapToContinue() {
		try {
			if (!isAdded())
				return;
			
			timer.cancel();
			progressBar.setProgress(0);
			progressBar.setVisibility(View.INVISIBLE);
			wrongView.bringToFront();
			
			if(!timedOut && lastTappedCard != null)
			lastTappedCard.setBackgroundResource(cardFlippedRes);

			int i = 0;
			for (TextView view : tappedCards) {
				i++;
				view.setText("" + i);
				view.setBackgroundResource(cardFlippedRes);
			}
			
			roundEnded = true;
			awaitingTaps = false;
			
			showWithBounce(null, new AnimationEndListener() {
				
				@Override
				public void onAnimationEnd(Animator animator) {
					try {
						if (!isAdded())
							return;
						
						if (getActivity() == null) {
							canContinue = false;
						} else {
							canContinue = true;
						}
					}
					catch (Throwable ex) {
						Logger.logException(ex, "Exception in onAnimationEnd");
					}					
				}
			});
		} catch (Throwable t) {
			canContinue = true;
			Logger.logException(t, "Exception ViewTapToContinue Level6Fragment");
		}
	}

	
	
	/**
	 * Shown after the first reveal of round 1, with the round as, for example, round 1 of 3.
	 */
	private void showRoundIntro() {

		waitingForStart = true;

		callback.showMessageScreen(getLevelTitle(),
				getString(R.string.level6_tap_the_cards_in_order_memorized), "",
				String.format(getString(R.string.round_of_format), currentRound, totalRounds));
	}
	

	/**
	 * Builds the animation listeners that chain the round steps, collects the twelve cards under
	 * one shared click listener, and sets up the animator and the card order 0 to 11. Runs once,
	 * from onCreateView.
	 */
	private void setupViews() {

		afterRound1Listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The cards are face down again; the countdown starts from tick zero, and retrying
				// is cleared so the next round reveals again.
				try {
					retrying = false;
					startProgressBar(0);
				} catch (Throwable t) {
					Logger.logException(t, "onAnimationEnd animAfterRound1");
				}
			}
		};

		showRoundListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				showRoundScreen();
			}
		};

		finishListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				calculateStars();
				callback.showSuccessScreen(getExtraMessage(), starCount);
			}
		};

		failListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				showFailScreen();
			}
		};

		memorizeListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Starts the reveal one second after the zoom-in, unless the level has stopped or
				// the round has already moved on.
				if (!isStopped && !awaitingTaps && !roundEnded) {
					scheduleReveal(1000);
				}
			}
		};

		revealDoneListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Round 1 shows the intro message after its reveal, while later rounds call
				// nextRound at once; with retrying set, that turns the cards back and starts the
				// countdown.
				if (!isStopped) {
					waitingForStart = true;
					if (currentRound == 1) {
						showRoundIntro();
					} else {
						nextRound();
					}
				}
			}
		};

		// Maps each round number to the elapsed ticks of that round once it is passed.
		roundScores = new SparseArray<Integer>(3);
		cardBackRes = R.drawable.level168_card1;
		cardFlippedRes = R.drawable.level168_card2;
		new Random();
		tappedCards = new ArrayList<TextView>();

		cards = new ArrayList<TextView>(30);
		cards.add((TextView) rootView.findViewById(R.id.card1));
		cards.add((TextView) rootView.findViewById(R.id.card2));
		cards.add((TextView) rootView.findViewById(R.id.card3));
		cards.add((TextView) rootView.findViewById(R.id.card6));
		cards.add((TextView) rootView.findViewById(R.id.card7));
		cards.add((TextView) rootView.findViewById(R.id.card8));
		cards.add((TextView) rootView.findViewById(R.id.card11));
		cards.add((TextView) rootView.findViewById(R.id.card12));
		cards.add((TextView) rootView.findViewById(R.id.card13));
		cards.add((TextView) rootView.findViewById(R.id.card16));
		cards.add((TextView) rootView.findViewById(R.id.card17));
		cards.add((TextView) rootView.findViewById(R.id.card18));

		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

		tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
		tapToContinueView.setShadowLayer(3, 3, 3, AppUtils.ColorUtils.black);
		tapToContinueView.setTypeface(AppPreferences.font);

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked(v);
			}
		};

		for (TextView card : cards) {
			card.setOnClickListener(clickListener);
			card.setBackgroundResource(cardBackRes);

		}

		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

		int time = 320;
		this.cardAnimator = new CardAnimator(4, 3, cards);
		this.cardAnimator.setDuration(time);
		this.cardAnimator.setDelay(time);
		this.cardOrder = new ArrayList<Integer>();
		for (int i = 0; i < cards.size(); i++)
			cardOrder.add(i);
	}

	/**
	 * Resets the per-round indices and reshuffles, then returns early when roundEnded is set,
	 * leaving currentRound, its texts and its limits unchanged. Otherwise it advances currentRound
	 * and sets the texts, requiredTaps and maxTime; any round past 2 gets the round-3 values.
	 */
	private void prepareNextRound() {
		tapIndex = 0;

		orderIndex = 0;
		Collections.shuffle(cardOrder);

		waitingForStart = false;
		awaitingTaps = false;

		if (roundEnded)
			return;

		currentRound++;

		if (currentRound == 1) {
			headerText = getLevelTitle();
			ruleText = getString(R.string.level6_rules);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			requiredTaps = 7;
			maxTime = timeRound1;
		} else if (currentRound == 2) {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level6_memorize_again_new_order);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			requiredTaps = 8;
			maxTime = timeRound2;
		} else {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level6_memorize_again_new_order);
			tapToContinueText = getString(R.string.one_more_time);
			requiredTaps = 9;
			maxTime = timeRound3;
		}

		roundText = getRoundText();

		lastTappedCard = null;

		tapToContinueView.setText("");

		canContinue = false;

	}

	/**
	 * Pre-increments, so after a reset to 0 the reveal reads cardOrder positions 1, 2 and on; with
	 * at most 9 taps and twelve entries it stays in range, and any exception yields card 0.
	 */
	final int nextCardIndex() {
		try {
			return cardOrder.get(++orderIndex);
		} catch (Throwable t) {
		}
		return 0;
	}

	/**
	 * On a retry the list is kept so the same order is asked again; a new round clears it.
	 */
	private void resetCardBacks(boolean clearCollection) {
		for (TextView card : tappedCards) {
			card.setBackgroundResource(cardBackRes);
			card.setText("");
		}
		if (clearCollection)
			tappedCards.clear();
	}

	/**
	 * Clears the revealed cards and reports either a wrong tap or a timeout; timedOut is reset
	 * here so the next attempt starts without it.
	 */
	private void showFailScreen() {

		try {

			if (!isAdded())
				return;

			

			for (TextView card : tappedCards) {
				card.setBackgroundResource(0);
				card.setText("");
			}

			tapIndex = 0;

			// A set lastTappedCard with no timeout means the round ended on a wrong tap.
			if (lastTappedCard != null && !timedOut) {

				callback.showFailed(getString(R.string.you_failed_upper),
						getString(R.string.level6_you_tapped_wrong_card),
						"", String.format(getString(R.string.round_of_format), currentRound,
								totalRounds));
				if(lastTappedCard!=null)
				lastTappedCard.setText("");

			} else {
				// Fail after the time ran out.
				timedOut= false;
				callback.showFailed(getString(R.string.you_failed_upper),
						getString(R.string.time_is_up),
						getString(R.string.have_you_fallen_asleep),
						String.format(getString(R.string.round_of_format), currentRound,
								totalRounds));

			}

		} catch (Throwable e) {
			Logger.logException(e, "Level6Fragment setFailedScreen");
		}
	}

	private void showRoundScreen() {
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	/**
	 * Starts the countdown from elapsedTime ticks and accepts taps. A new Timer ticks every
	 * tickInterval after initialDelay; once elapsedTicks passes maxTime the task cancels itself
	 * and, if the round is still open, shows the answer as a timeout on the UI thread.
	 */
	private void startProgressBar(int elapsedTime) {

		awaitingTaps = true;

		this.elapsedTicks = elapsedTime;

		progressBar.setMax(maxTime);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();

		timerRunning = true;
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public boolean cancel() {
				// Overridden so that the task's own cancel after a timeout also clears
				// timerRunning.
				super.cancel();
				timerRunning = false;
				return true;
			}

			@Override
			public void run() {
				try {
					progressBar.setProgress(++elapsedTicks);
					if (elapsedTicks > maxTime) {
						// ran out, fail
						if (!roundEnded) {
							timerRunning = false;
							if (getActivity() != null)
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Checked again on the UI thread, because a tap may have
										// ended the round after the timer thread saw it open.
										if (roundEnded || !awaitingTaps)
											return;
										timedOut = true;
										showTapToContinue();
									}
								});
						}
						cancel();
					}
				} catch (Throwable t) {
					Logger.logException(t, "startProgressBar() Level6Fragment");
				}
			}
		}, initialDelay, tickInterval);
	}

	/**
	 * Replaces any running timer with a reveal task that first fires after startDelay ms and then
	 * every 1250 ms.
	 */
	private void scheduleReveal(int startDelay) {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new CardRevealTask(this), startDelay, 1250);
	}

	/**
	 * A tap means different things by phase. After the round has ended it opens the fail path once
	 * canContinue is set; while awaitingTaps it is compared with the next card of tappedCards;
	 * while waitingForStart it only clears that flag.
	 */
	private void clicked(View view) {

		try {

			if (roundEnded) {
				if (canContinue) {
					canContinue = false;
					cardAnimator.animate(failListener, CardAnimator.ZoomMode.OUT,
							CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
				}

			} else if (awaitingTaps) {
				// taps during the real gameplay.

				lastTappedCard = tappedCards.get(tapIndex++);

				if (view.getId() == lastTappedCard.getId()) {
					// successfully tapped, continue and check if round has
					// ended

					view.setBackgroundResource(cardFlippedRes);

					// Example: in round 2, the eighth correct tap ends the round, and its
					// elapsedTicks become the round score.
					if (tapIndex == requiredTaps) {
						timerRunning = false;
						// ROUND PASSED:
						timer.cancel();

						roundScores.put(currentRound, elapsedTicks);

						progressBar.setProgress(0);
						progressBar.setVisibility(View.INVISIBLE);

						if (currentRound == totalRounds) {
							roundEnded = true;
							cardAnimator.animate(finishListener, CardAnimator.ZoomMode.OUT,
									CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);

						} else {
							// Rounds before the last go to startRound, which zooms out first
							// because nextRoundPending is set.
							nextRoundPending = true;
							startRound();
						}
					}

				} else {
					// wrong tap

					timerRunning = false;
					showTapToContinue();
				}

			} else if (waitingForStart) {
				waitingForStart = false;
			}

		} catch (Throwable t) {
			Logger.logException(t, "clicked Level6Fragment ");
		}
	}

	@Override
	public void onPauseBlocked() {

		super.onPauseBlocked();

		// A pause during the countdown restarts it from the saved tick; at any other time it
		// counts as a failure.
		if (timerRunning) {
			// the timer was running; continue from the saved tick
			startProgressBar(elapsedTicks);
		} else {
			// the timer was not running; show the failure screen
			callback.showFailed(getString(R.string.you_failed_upper),
					getString(R.string.level6_on_pause_error), "", getRoundText());
		}
	}

	@Override
	public void calculateStars() {

		// Compares the used ticks with the total budget: below 45% gives 5 stars, below 55% gives
		// 4, 65% gives 3 and 75% gives 2, else 1. Example with budgets of 70, 90 and 130: the
		// total is 290, and 120 used ticks is under 130.5, giving 5 stars.
		int totalTicks = timeRound1 + timeRound2 + timeRound3;

		int yourTicks = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

		starCount = 1;

		if (yourTicks < totalTicks * 0.45) {

			starCount = 5;

		} else if (yourTicks < totalTicks * 0.55) {

			starCount = 4;
		} else if (yourTicks < totalTicks * 0.65) {

			starCount = 3;
		} else if (yourTicks < totalTicks * 0.75) {

			starCount = 2;
		}
	}

	@Override
	public String getExtraMessage() {
		if (starCount == 5) {
			return getString(R.string.you_have_a_great_memory);
		}

		else if (starCount == 4) {
			return getString(R.string.you_have_a_good_memory) + "\n" + getBeFasterMessage();
		}

		else {
			return getBeFasterMessage();
		}
	}

	@Override
	public void restartRound(boolean tryAgain) {
		// Rolls currentRound back so that prepareNextRound, which adds one, lands on the right
		// round: tryAgain in round 2 goes to 1 and then back to 2, otherwise it goes to 0 and then
		// 1.
		try {
			if (tryAgain) {
				currentRound--;
			} else {
				currentRound = 0;
			}

			roundEnded = false;
			retrying = false;
			timerRunning = false;

			startRound();
		} catch (Throwable tt) {
			Log.w("me2", "button_back_clicked :\n" + tt.getMessage());
		}
	}

	@Override
	public void startRound() {
		prepareNextRound();
		if (nextRoundPending) {
			cardAnimator.animate(showRoundListener, CardAnimator.ZoomMode.OUT,
					CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
			nextRoundPending = false;
		} else {
			showRoundScreen();
		}
	}

	@Override
	public void nextRound() {

		// on a retry the memorized cards are kept and only turned back
		if (retrying) {
			resetCardBacks(false);
			cardAnimator.animate(afterRound1Listener, CardAnimator.ZoomMode.IN,
					CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);

		} else {

			// First call in a round: clears the old sequence and zooms in, which leads to the
			// reveal; retrying is then set so the call after the reveal takes the branch above.
			resetCardBacks(true);

			awaitingTaps = false;

			cardAnimator.animate(memorizeListener, CardAnimator.ZoomMode.IN,
					CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
			retrying = true;

		}
	}

	@Override
	public void passRoundWithMaximum() {


		try {
			timerRunning = false;

			retrying = false;
			if (roundScores != null) {
				// Credits 44% of the current round's budget, just under the 45% five-star line;
				// for example a 130-tick round 3 is credited 57 ticks.
				if (currentRound == 1) {

					roundScores.put(1, (int) (timeRound1 * 0.44));

				} else if (currentRound == 2) {

					roundScores.put(2, (int) (timeRound2 * 0.44));
				} else {
					roundScores.put(3, (int) (timeRound3 * 0.44));

				}
			}
			


		} catch (Throwable t) {
			Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
		}

	}

	@Override
	public void onRelease() {
		// Cancels the timer and drops the views and callback; roundEnded is set so that a later
		// timeout check sees a finished round.
		releaseViews();
		callback = null;
		roundEnded = true;
		cards = null;
		cardOrder = null;
		tappedCards = null;
		wrongView = null;
		lastTappedCard = null;
		try {
			if (timer != null)
				timer.cancel();
		} catch (Throwable e) {
			Logger.logException(e, "Exception in Release Level6Fragment while canceling timer");
		}
		timer = null;
	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
		// Also cancels the reveal or countdown timer; reveal tasks check isStopped as well.
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Scores, the round count and the views are set up only on first creation, while the
		// arguments go through handleExtra on every call.
		if (this.rootView == null) {

			initScores();
			this.levelNumber = 345;
			totalRounds = 3;
			rootView = inflater.inflate(R.layout.fragment_level233, container, false);

			setupViews();
		}

		handleExtra(getArguments());
		return rootView;
	}
}
