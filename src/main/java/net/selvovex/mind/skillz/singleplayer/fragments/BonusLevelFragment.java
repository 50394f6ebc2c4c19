/*
 * Runs a single-round bonus game (totalRounds is 1) on a 12 by 8 grid of brain images. startRound
 * resets state and shows the intro message, nextRound zooms the cards in through CardAnimator, and
 * the end of that animation starts a tick timer. Until the timer reaches maxTime, each card the
 * player taps loses its image and listener and is added to selectedViews. When time runs out, the
 * number of selected cards goes to BonusLevelActivity. The animating and roundEnded flags gate
 * taps and ticks, and the timer thread hands its final step back to the UI thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.activities.BonusLevelActivity;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

public class BonusLevelFragment extends BaseLevelFragment implements View.OnClickListener
{

	/**
	 * Holds all 96 cards in row-major order, so the card at row r and column c sits at index r * 8
	 * + c.
	 */
	private ArrayList<ImageView> cards;
	private CardAnimator cardAnimator;
	private boolean animating = false;
	private Animation.AnimationListener animationListener;
	private boolean inputEnabled;
	/**
	 * Cards tapped in the current round; its size is the result reported when time runs out.
	 */
	private List<View> selectedViews;
	private Timer timer;
	/**
	 * Round length in timer ticks rather than milliseconds; for example, a tickInterval of 50
	 * gives 250 ticks.
	 */
	private int roundMaxTime = 12500 / tickInterval;

	private void initViews() {
		selectedViews = new ArrayList<View>();
		createAnimationListener();
		// Scores are keyed by round number, and calculateStars reads keys 1 to 3.
		roundScores = new SparseArray<Integer>(5);

		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
		// Passed as the last argument to callback.showMessage in startRound.
		delay = 10000;

		LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		cards = new ArrayList<ImageView>();
		int defaultColor = getResources().getColor(R.color.level1_card_background);
		final int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

		Activity activity = getActivity();
		// Builds 12 rows that share the height equally through weight 1, each holding 8 equally
		// wide cards.
		for (int i = 0; i < 12; i++) {
			LinearLayout innerLayout = new LinearLayout(activity);
			innerLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			rowParams.weight = 1;
			innerLayout.setLayoutParams(rowParams);

			for (int j = 0; j < 8; j++) {

				final ImageView card = new ImageView(activity);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				layoutParams.weight = 1;
				layoutParams.setMargins(margin, margin, margin, margin);
				// Every card gets the same id, so onClick tells cards apart from the background
				// only by comparing against R.id.relativeLayout.
				card.setId(R.id.card0);
				card.setLayoutParams(layoutParams);
				card.setBackgroundColor(defaultColor);
				card.setOnClickListener(this);
				cards.add(card);
				innerLayout.addView(card);
			}

			linearLayout.addView(innerLayout);

		}

		random = new Random();

		// The animator is given the same 12 by 8 shape as the grid, so its direction walks the
		// cards in the order they were added.
		cardAnimator = new CardAnimator(12, 8, cards);
		cardAnimator.setDelay(450);
		cardAnimator.setDuration(450);

		View recyclerView = rootView.findViewById(R.id.relativeLayout);
		// Taps on the background reach onClick too, but they are filtered out there and change
		// nothing.
		recyclerView.setOnClickListener(this);
	}

	private void createAnimationListener() {
		animationListener = new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				try {
					// Only round 3 adds an endless spin on top of the grid.
					if (currentRound == 3) {
						for (ImageView imageView : cards) {
							RotateAnimation spinAnimation;
							spinAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
							spinAnimation.setInterpolator(new LinearInterpolator());
							// Each card gets its own period of 4000 to 4999 ms, so the spins drift
							// out of step with each other.
							spinAnimation.setDuration(4000 + random.nextInt(1000));
							spinAnimation.setRepeatCount(Animation.INFINITE);
							spinAnimation.setRepeatMode(Animation.RESTART);
							imageView.startAnimation(spinAnimation);
						}
					}

					// The count starts only after the zoom-in ends, so the intro animation does
					// not eat into the player's time.
					startTimer(0);
					// Cleared after the timer starts; from this point onClick accepts taps.
					animating = false;
				} catch (Throwable t) {
					Logger.reportException(t, "onAnimationEnd BonusLevelChristmas", true);
				}
			}
		};
	}

	private void prepareRound() {

		// startRound increments the round before anything else, which is why restartRound lowers
		// currentRound first to replay a round.
		currentRound++;
		animating = true;
		inputEnabled = true;

		headerText = getString(R.string.bonus_level);
		ruleText = getString(R.string.bonus_level_brain_rule);
		tapToContinueText = getString(R.string.bonus_level_brain_rule_down);
		roundText = getString(R.string.level33_tap_to_continue);

		maxTime = roundMaxTime;

		// Cards tapped in the previous round had their listener removed, so it is attached again
		// before selections are cleared.
		for (ImageView card : cards) {
			card.setOnClickListener(this);
		}
		selectedViews.clear();
	}

	private void clearAnimations() {
		try {
			for (ImageView card : cards) {
				card.clearAnimation();
			}
		} catch (Throwable t) {
			Logger.logException(t, "Exception in restoreSelectedAnimation BonuLevelChristmas");
		}
	}

	private void setCardsVisibility(int visibility) {
		for (ImageView card : cards) {
			card.setVisibility(visibility);
		}
	}

	private void startTimer(int initialTicks) {
		try {
			// A nonzero start lets onPauseBlocked resume the count where it stopped.
			elapsedTicks = initialTicks;
			progressBar.setMax(maxTime);
			if (timer != null) {
				timer.cancel();
			}
			// Any earlier timer is cancelled first, so only one task counts ticks at a time.
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run() {
					try {
						// The task stops itself once the round has ended or the level is stopped,
						// so a stale timer cannot finish a round.
						if (roundEnded || isStopped) {
							cancel();
							return;
						}
						elapsedTicks += 1;
						progressBar.setProgress(elapsedTicks);
						// With maxTime of 250, the task cancels itself on its 250th tick, about
						// 250 * tickInterval ms after it starts.
						if (elapsedTicks >= maxTime) {
							cancel();

							if (!roundEnded) {
								// Setting max to 1 and progress to 1 and then 0 leaves the bar
								// drawn empty.
								progressBar.setMax(1);
								progressBar.setProgress(1);
								progressBar.setProgress(0);

								Activity activity = getActivity();
								if (activity == null) {
									cancel();
								} else {
									// The finish step runs on the UI thread because it calls back
									// into the activity.
									activity.runOnUiThread(new Runnable()
									{
										@Override
										public void run() {
											try {
												// roundEnded is checked again because it may change
												// between the timer thread posting this and the UI
												// thread running it.
												if (!roundEnded) {
													onTimePassed();
												}
											} catch (Throwable t) {
												Logger.reportException(t, "runOnUiThread BonuLevelChristmas", true);
											}
										}
									});
								}
							}
						}
					} catch (Throwable t) {
						Logger.logException(t, "startTimer BonuLevelChristmas");
					}
				}
			}, 0, tickInterval);
		} catch (Throwable t) {
			Logger.reportException(t, "startTimer2 BonuLevelChristmas", true);
		}
	}

	/**
	 * Reports the number of cards the player selected; any failure, including a host that is not a
	 * BonusLevelActivity, is only logged.
	 */
	private void onTimePassed() {
		try {
			((BonusLevelActivity) getActivity()).onBonusLevelFinished(selectedViews.size());
		} catch (Throwable t) {
			Logger.logException(t, "timePassed() BonusLevelChristmas");
		}
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		try {
			// Restarts counting from the ticks already elapsed, but only if a timer was created
			// before and the round is running with its intro animation finished.
			if (timer != null && !animating && !roundEnded) {
				startTimer(elapsedTicks);
			}
		} catch (Throwable t) {
			Logger.logException(t, "resumeGame in BonusLevelChristmas");
		}
	}

	@Override
	public void calculateStars() {
		// Scores are in ticks and are compared against the round length in ticks.
		int duration = roundMaxTime;
		int totalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

		starCount = 1;

		// The three round scores are summed and compared with roundMaxTime; a lower total earns more
		// stars. With 250 ticks, a total below 175 gives 5 stars.
		if (totalScore < 0.7d * duration) {
			starCount = 5;
		} else if (totalScore < 0.75d * duration) {
			starCount = 4;
		} else if (totalScore < 0.85d * duration) {
			// With 250 ticks, a total of 200 lies between 187.5 and 212.5 and gets 3 stars, and a
			// total of 230 or more keeps 1 star.
			starCount = 3;
		} else if ((totalScore < 0.92d * duration)) {
			starCount = 2;
		}
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			// tryAgain steps back one round so that startRound's increment replays the same
			// round. Otherwise play restarts from round 1.
			if (tryAgain) {
				currentRound--;
			} else {
				currentRound = 0;
			}

			roundEnded = false;
			startRound();

		} catch (Throwable t) {
			Logger.logException(t, "Exception in initForTryAgain BonuLevelChristmas");
		}
	}

	@Override
	public void startRound() {
		// Spins left over from a previous round are cleared before the new round is set up.
		clearAnimations();
		prepareRound();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	@Override
	public void nextRound() {
		try {
			setCardsVisibility(View.VISIBLE);
			for (ImageView card : cards) {
				// Cards begin transparent with the brain image, so a tapped card, whose image is
				// removed, shows as an empty cell.
				card.setBackgroundColor(Color.TRANSPARENT);
				card.setImageResource(R.drawable.brain);
				card.setTag(null);
			}

			// The animationListener attached here is what starts the timer once the zoom-in ends.
			cardAnimator.animate(animationListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);

		} catch (Throwable t) {
			Logger.logException(t, "nextRound BonusLevelChristmas");
		}
	}

	@Override
	public void onRelease() {
		releaseViews();

		callback = null;
		// Setting roundEnded makes any running timer task cancel itself on its next tick.
		roundEnded = true;

		cardAnimator = null;
		animationListener = null;

		if (cards != null) {
			cards.clear();
			cards = null;
		}
	}

	@Override
	public void passRoundWithMaximum() {
		// nothing to do
	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
		if (timer != null) {
			timer.cancel();
		}
		// The endless round-3 spins are cleared only when the final round has been reached.
		if (currentRound == totalRounds) {
			clearAnimations();
		}
	}

	@Override
	public void onClick(View v) {
		if (!roundEnded) {
			// A card counts only while input is enabled and no intro animation is running.
			if (v.getId() != R.id.relativeLayout && inputEnabled && !animating) {
				ImageView selectedCard = (ImageView) v;
				// The card's listener is removed as well, so repeated taps on the same card add it
				// only once.
				selectedCard.setImageResource(0);
				selectedCard.setOnClickListener(null);
				selectedViews.add(v);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// rootView survives view recreation, so scores and the grid are built only on the first
		// call.
		if (rootView == null) {
			initScores();
			totalRounds = 1;
			rootView = inflater.inflate(R.layout.fragment_bonus, container, false);
			initViews();
		}

		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		// The view is reused, but arguments are read again on every call.
		handleExtra(getArguments());

		return rootView;
	}
}
