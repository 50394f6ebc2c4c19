/*
 * Runs a four-round timed game on a grid of eighteen dot cards, where each round one dot is drawn
 * at a size no other dot has (largest in rounds one and three, smallest in rounds two and four)
 * and the player must tap it. startRound advances the round and shows its rule message; nextRound
 * resizes the dots, reveals them and starts a fixed-rate Timer whose ticks fill the progress bar.
 * A correct tap stores the elapsed ticks as the round score and moves on. A wrong tap or a timeout
 * highlights the target, and a later tap opens the failed screen. After the last round
 * calculateStars turns the summed ticks into stars, with fewer ticks earning more.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Level153Fragment extends BaseLevelFragment implements View.OnClickListener {
	private ArrayList<TextView> cardTexts;
	private ArrayList<CardView> cardViews;
	private ObjectAnimator selectedAnimator;
	private TextView tapToContinueTextView;
	private boolean timeUp;
	private Timer countdownTimer;
	/**
	 * Index into cardTexts (0 to 17) of the dot the player must find, chosen anew by nextRound.
	 */
	private int selectedIndex;
	private boolean roundActive;
	private float cardTextBaseSize;
	private boolean canContinue = false, inputLocked = false;
	/**
	 * Round time limits in timer ticks, each a millisecond budget divided by tickInterval; they
	 * become maxTime per round and their sum is the denominator in calculateStars.
	 */
	private final int roundDuration1 = 12000 / tickInterval;
	private final int roundDuration2 = 11500 / tickInterval;
	private final int roundDuration3 = 12500 / tickInterval;
	private final int roundDuration4 = 11000 / tickInterval;

	/**
	 * Counts ticks from startFromTicks up to maxTime on a background Timer thread; the task stops
	 * itself once the round ends, the level stops or time runs out.
	 */
	private void startCountdown(int startFromTicks) {
		elapsedTicks = startFromTicks;

		progressBar.setMax(maxTime);

		// Cancelling the previous Timer keeps a single task incrementing elapsedTicks; two live
		// timers would double the tick rate.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownTimer = new Timer();
		countdownTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (roundEnded || isStopped) {
					this.cancel();
					return;
				}

				elapsedTicks += 1;
				progressBar.setProgress(elapsedTicks);

				// On timeout the task cancels itself and hands the failure to the UI thread,
				// because animateSelectedAnswer touches views.
				if (elapsedTicks >= maxTime) {
					this.cancel();
					if (!roundEnded) {
						Activity activity = getActivity();
						if(activity == null) {
							this.cancel();
						} else {
							activity.runOnUiThread(
									new Runnable() {
										@Override
										public void run() {
											// Checked again on the UI thread, since a tap can end
											// the round between the post and this run.
											if (!roundEnded) {
												timeUp = true;
												animateSelectedAnswer();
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
	 * Shared end path for a wrong tap and a timeout: marks the round over, paints the target card
	 * green and rotates its dot, then after the bounce animation arms canContinue so the next tap
	 * reaches showFailedScreen.
	 */
	private void animateSelectedAnswer() {
		try {
			if (!isAdded())
				return;

			roundActive = false;
			roundEnded = true;
			wrongView.bringToFront();
			((CardView) cardTexts.get(selectedIndex).getParent())
					.setCardBackgroundColor(ColorUtils.greenBg);
			cardTexts.get(selectedIndex).startAnimation(createRotateAnimation());
			showWithBounce(null, new AnimationHelper.AnimationEndListener() {

						@Override
						public void onAnimationEnd(
								final Animator animation) {
							try {
								if (!isAdded())
									return;

								inputLocked = false;
								postTapToContinue(0);
								Activity activity = getActivity();
								if(activity == null){
									canContinue = false;
								}else{
									// canContinue is what lets onClick open the failed screen; it
									// stays false when the fragment has no activity.
									canContinue = true;
								}
							} catch (Throwable throwable) {
								Logger.logException(
										throwable,
										"Exception in onAnimationEnd");
							}
						}
					});
		} catch (Throwable throwable) {
			Logger.logException(throwable, "Exception animating Wrong in Level1Fragment");
		}
	}

	/**
	 * Gives every dot an independent random size between the two percentages of cardTextBaseSize,
	 * e.g. 65 and 88 with a base of 40 sp give sizes from 26 to 35.2 sp, and resets the dot color.
	 */
	private void applyRandomTextSizes(int minPercent, int maxPercent) {
		float sizeMultiplier;
		for (TextView cardText: cardTexts) {
			 sizeMultiplier = randomInRange(minPercent, maxPercent) / 100f;
			cardText.setTextColor(ColorUtils.textColorPrimary);
			cardText.setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize * sizeMultiplier);
		}
	}

	private void initViews() {
		// Converts the pixel dimension to dp, truncates it to a whole number and doubles it, e.g.
		// 20.6 dp becomes 20 and then 40, used as the sp base size.
		cardTextBaseSize = (int) (getResources().getDimension(R.dimen.level35_card_text_size)
				/ getResources().getDisplayMetrics().density) * 2;

		roundScores = new SparseArray<>(5);
		progressBar = rootView.findViewById(R.id.timeProgressBar);
		wrongView = rootView.findViewById(R.id.viewWrong);
		tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
		tapToContinueTextView.setTypeface(AppPreferences.font);

		totalRounds = 4;
		delay = 10000;
		final LinearLayout linearLayout1 = rootView
				.findViewById(R.id.linearLayout1);

		linearLayout1.setOrientation(LinearLayout.VERTICAL);
		final Resources resources = getResources();
		TextView tempCard;
		cardTexts = new ArrayList<>(18);
		cardViews = new ArrayList<>(18);
		LinearLayout horizontalLayout;
		final int whiteColor = ColorUtils.white;
		final Activity activity = getActivity();
		int innerPadding = resources.getDimensionPixelSize(R.dimen.level15_card_margin);

		int innerCardCornerRadius = 10;
		// 6 rows of 3 cards, each card holding one dot
		for (int k = 0; k < 6; k++) {

			horizontalLayout = new LinearLayout(activity);
			horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
			horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 1));
			for (int j = 0; j < 3; j++) {
				CardView card = new CardView(activity);
				card.setRadius(innerCardCornerRadius);
				card.setCardBackgroundColor(whiteColor);
				tempCard = new TextView(activity);
				tempCard.setText("\u26ab");

				tempCard.setTypeface(AppPreferences.font);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, 1);
				params.setMargins(innerPadding, innerPadding, innerPadding, innerPadding);
				params.gravity = android.view.Gravity.CENTER;
				card.setLayoutParams(params);
				tempCard.setTextColor(ColorUtils.colorAccent);
				tempCard.setGravity(Gravity.CENTER);
				tempCard.setIncludeFontPadding(false);
				card.addView(tempCard);
				card.setOnClickListener(this);

				// Cards are added row by row, so a card in row r and column c sits at index r * 3
				// + c, covering exactly the range 0 to 17 that randomInRange(0, 17) produces.
				cardTexts.add(tempCard);
				horizontalLayout.addView(card);
				cardViews.add(card);
			}
			linearLayout1.addView(horizontalLayout);
		}
		random = new Random();
		// the background is clickable too; onClick ignores its clicks
		final View relativeLayout = rootView
				.findViewById(R.id.relativeLayout);
		relativeLayout.setOnClickListener(this);
	}

	private void finishOrNextRound() {
		// Undoes the green text that onClick put on the target before the next round or the
		// success screen.
		cardTexts.get(selectedIndex).setTextColor(ColorUtils.textColorPrimary);
		// currentRound has already been advanced for this round, so equality with totalRounds
		// means the fourth round was just won.
		if (currentRound == totalRounds) {
			calculateStars();
			callback.showSuccessScreen(getBeFasterMessage(), starCount);
		} else {
			inputLocked = false;
			startRound();
		}
	}

	/**
	 * Moves to the next round and loads its header, rule text and time limit; rounds one and three
	 * share rule_1 and rounds two and four share rule_2, matching the largest and smallest target
	 * sizes chosen in nextRound.
	 */
	private void advanceRound() {
		currentRound++;
		wrongView.setVisibility(View.INVISIBLE);
		// Input stays locked through the round info screen; nextRound unlocks it once the cards
		// are sized and the countdown runs.
		inputLocked = true;
		roundActive = true;
		if (currentRound == 1) {
			headerText = getLevelTitle();
			ruleText = getString(R.string.level153_rule_1);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = roundDuration1;
		} else if (currentRound == 2) {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level153_rule_2);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = roundDuration2;
		} else if (currentRound == 3) {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level153_rule_1);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = roundDuration3;
		} else if (currentRound == 4) {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level153_rule_2);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = roundDuration4;
		}
		roundText = getRoundText();
		tapToContinueTextView.setText("");
		canContinue = false;
	}

	private void restoreSelectedAnimation() {
		if (selectedAnimator != null) {
			try {
				TextView selectedTextView = cardTexts.get(selectedIndex);
				selectedTextView.setTextColor(ColorUtils.textColorPrimary);
				selectedAnimator.cancel();
				selectedAnimator = ObjectAnimator.ofFloat(selectedTextView,
						"rotation", 0f);
				selectedAnimator.setDuration(0);
				selectedAnimator.start();
				selectedAnimator.cancel();
			} catch (Throwable throwable) {
				Logger.logException(throwable,
						"Exception in restoreSelectedAnimation:");
			}
		}
	}

	/**
	 * Besides showing or hiding the dots, this resets every card background to white, clearing the
	 * green target and red wrong-tap colors of the last round.
	 */
	private void setCardsVisibility(final int visibility) {
		for (TextView cardText: cardTexts) {
			cardText.setVisibility(visibility);
			((CardView )cardText.getParent()).setCardBackgroundColor(ColorUtils.white);
		}
	}

	private void showFailedScreen() {
		try {
			if (!isAdded())
				return;

			tapToContinueTextView.setText("");
			// timeUp picks the timeout message and is cleared here, so a later failure by a wrong
			// tap gets the regular failure text.
			if (timeUp) {
				ruleText = getString(R.string.time_is_up);
				timeUp = false;
			} else {
				ruleText = getString(R.string.level153_failed);
			}
			tapToContinueText = "";
			headerText = getString(R.string.you_failed_upper);
			roundText = getRoundText();
			callback.showFailed(headerText, ruleText,
					tapToContinueText, roundText);
		} catch (Throwable throwable) {
			Logger.logException(throwable,
					"Level35Fragment setFailedScreen");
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
		// Lower summed ticks mean faster answers and more stars; e.g. if every round was won at
		// half its limit, good / total is 0.5, below 0.55, giving five stars, while anything at or
		// above 0.9 keeps one star.
		int total = roundDuration1 + roundDuration2
				+ roundDuration3 + roundDuration4;
		int good = roundScores.get(1) + roundScores.get(2)
				+ roundScores.get(3) + roundScores.get(4);
		starCount = 1;

		if (good < total * 0.55) {
			starCount = 5;
		} else if (good < total * 0.65) {
			starCount = 4;
		} else if (good < total * 0.75) {
			starCount = 3;
		} else if (good < total * 0.9) {
			starCount = 2;
		}

	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			// advanceRound increments currentRound, so stepping back one replays the same round,
			// while zero restarts from round one.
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
		advanceRound();
		callback.showMessage(headerText, ruleText, tapToContinueText,
				roundText, delay);
	}

	@Override
	public void nextRound() {
		restoreSelectedAnimation();
		// The decoy indices below are drawn independently and may hit the target or each other;
		// the target's size is set last, so it always wins.
		selectedIndex = randomInRange(0, 17);
		if (currentRound == 1) {
			// Round one: others get 65% to 88% and two decoys 90% and 89%, while the target gets
			// the full base size, making it the only largest dot.
			applyRandomTextSizes(65, 88);
			cardTexts.get(randomInRange(0, 17)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize * 0.9f);
			cardTexts.get(randomInRange(0, 17)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize * 0.89f);
			cardTexts.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize);
		} else if (currentRound == 2) {
			// Round two: others get 62% to 90% and two decoys 59% and 60%, while the target gets
			// 50%, making it the only smallest dot; rounds three and four repeat this pattern with
			// four tighter decoys.
			applyRandomTextSizes(62, 90);
			cardTexts.get(randomInRange(0, 17)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize * 0.59f);
			cardTexts.get(randomInRange(0, 17)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize * 0.6f);
			cardTexts.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize * 0.5f);
		} else if (currentRound == 3) {
			applyRandomTextSizes(75, 91);
			cardTexts.get(randomInRange(0, 17)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize * 0.91f);
			cardTexts.get(randomInRange(0, 17)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize * 0.9f);
			cardTexts.get(randomInRange(0, 17)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize * 0.91f);
			cardTexts.get(randomInRange(0, 17)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize * 0.9f);
			cardTexts.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize);
		} else {
			applyRandomTextSizes(57, 85);
			cardTexts.get(randomInRange(0, 17)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize * 0.59f);
			cardTexts.get(randomInRange(0, 17)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize * 0.6f);
			cardTexts.get(randomInRange(0, 17)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize * 0.6f);
			cardTexts.get(randomInRange(0, 17)).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize * 0.59f);
			cardTexts.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextBaseSize * 0.5f);
		}
		// Dots become visible only after all sizes are set, and input unlocks only after the
		// countdown has started.
		setCardsVisibility(View.VISIBLE);
		roundEnded = false;
		startCountdown(0);
		inputLocked = false;
	}

	@Override
	public void passRoundWithMaximum() {
		try {
			if(roundScores == null)
				return;

			// Credits the current round with 56% of its limit, a ratio inside the 0.55 to 0.65
			// band that calculateStars scores as four stars, less any loss from int truncation.
			if (currentRound == 1) {
				roundScores.put(1, (int)(roundDuration1 * 0.56));
			} else if (currentRound == 2) {
				roundScores.put(2, (int)(roundDuration2 * 0.56));
			} else if (currentRound == 3) {
				roundScores.put(3, (int)(roundDuration3 * 0.56));
			} else if (currentRound == 4) {
				roundScores.put(4, (int)(roundDuration4 * 0.56));
			}
		} catch (Throwable throwable) {
			Logger.logException(throwable,
					"Exception in passRoundWithMaximum in Level5Fragment");
		}
	}

	@Override
	public void onRelease() {
		releaseViews();

		callback = null;

		// Setting roundEnded makes any still-scheduled timer task cancel itself on its next tick.
		roundEnded = true;
		wrongView = null;
		if(cardTexts != null) {
			cardTexts.clear();
			cardTexts = null;
		}

		try {
			if(selectedAnimator != null) {
				selectedAnimator.cancel();
				selectedAnimator = null;
			}
		} catch (Throwable throwable) {
			//no need to log sneaky exception
		}

	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
		// The Timer thread is not tied to the fragment lifecycle, so it must be cancelled here
		// explicitly.
		if (countdownTimer != null)
			countdownTimer.cancel();
	}

	@Override
	public void onClick(final View v) {
		// Once a round has ended, taps only matter after the failure animation armed canContinue;
		// clearing it first makes a double tap open the failed screen just once.
		if (roundEnded) {
			if (canContinue) {
				canContinue = false;
				showFailedScreen();
			}
			return;
		}

		// Background taps and taps while the round is inactive or input is locked (round info
		// screen, during resizing, after a tap) are ignored.
		if ((v.getId() == R.id.relativeLayout)
				|| !(roundActive && !inputLocked)) {
			return;
		}

		// Locking input and stopping the timer freezes elapsedTicks at the moment of the tap.
		inputLocked = true;
		countdownTimer.cancel();

		final TextView selectedTextView = cardTexts.get(selectedIndex);
		selectedTextView.setTextColor(ColorUtils.greenBg);
		if (v instanceof CardView) {
			final TextView clickedCardText = (TextView) ((ViewGroup) v)
					.getChildAt(0);
			if (selectedTextView == clickedCardText) {
				roundEnded = true;
				// The score is the number of ticks used, so a faster correct tap stores a smaller
				// value.
				roundScores.put(currentRound, elapsedTicks);
				finishOrNextRound();
				return;
			} else {
				((CardView) v).setCardBackgroundColor(ColorUtils.redBg);
			}

		}
		roundEnded = true;
		roundActive = false;
		animateSelectedAnswer();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// The view hierarchy is built only once and reused on later calls; the progress bar is
		// still reset every time.
		if (rootView == null) {
			initScores();
			levelNumber = 353;
			totalRounds = 4;

			rootView = inflater.inflate(R.layout.fragment_level153, container, false);
			initViews();
		}

		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());
		return rootView;
	}

	public int randomInRange(int min, int max) {
		// Both bounds are inclusive, e.g. min 0 and max 17 call nextInt(18) and yield 0 through
		// 17.
		return random.nextInt((max - min) + 1) + min;
	}
}
