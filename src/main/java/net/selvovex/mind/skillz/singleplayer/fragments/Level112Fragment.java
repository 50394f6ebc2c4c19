/*
 * Runs a five-round memory level: each round shows a set of colors, then shows them again with one
 * extra color mixed in, and the player must tap the extra one before a timer runs out. startRound
 * and prepareRound advance the round counter, reset the per-round flags and choose the time limit;
 * nextRound then picks colors from the palette, lays them onto two card grids and starts the
 * memorize countdown. When that countdown ends or the player clicks, setTapText switches to the
 * second grid and restarts the countdown with a shorter limit. A correct tap stores the elapsed
 * ticks as the round score and either starts the next round or computes stars; a wrong tap or a
 * timeout runs animateWrong, and the next click opens the failed screen. The round flags and
 * maxTime are shared between the UI thread and the Timer thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.rcomponents.swipecards.RCardView;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Level112Fragment - Shows colors to memorize - then shows the same colors plus a new one and the new one must be tapped
 */
public class Level112Fragment extends BaseLevelFragment implements View.OnClickListener
{
	/**
	 * Only one timer runs at a time, because startCountdown cancels the previous one before
	 * creating a new one.
	 */
	private Timer countdownTimer;

	/**
	 * memorizing is false while the colors are on show and true once the tap phase begins.
	 * cardTapped lets only the first tap of a round count. timeUp picks the failure message.
	 * awaitingContinue is set only after the wrong-answer animation ends, so clicks during that
	 * animation are ignored.
	 */
	private boolean timeUp, cardTapped, memorizing, awaitingContinue;

	private View firstLayout, secondLayout;
	private TextView tapToContinueTextView, title1View, title2View;

	/**
	 * palette holds nine distinct colors, so the memorized colors and the extra color drawn from
	 * it never repeat within a round.
	 */
	private List<Integer> palette, shuffledColors;
	private Integer correctColorValue;

	private List<RCardView> firstCards, cards;
	/**
	 * Card holding the extra color in the tap grid; animateWrong keeps it fully visible while
	 * dimming the rest.
	 */
	private RCardView correctCard;

	/**
	 * Round limits in ticks. For example, a 100 ms tickInterval turns 14000 into 140 ticks.
	 */
	private final int limitRound1 = 14000 / tickInterval;
	private final int limitRound2 = 15000 / tickInterval;
	private final int limitRound3 = 16000 / tickInterval;
	private final int limitRound4 = 18000 / tickInterval;
	private final int limitRound5 = 20000 / tickInterval;

	public Level112Fragment()
	{
	}

	/**
	 * Must run after nextRound fills shuffledColors and sets correctColorValue. The list grows by
	 * one here, so calling it twice would add the extra color twice.
	 */
	private void setCards()
	{
		int numColors = shuffledColors.size();
		int numCardsToShuffle = firstCards.size();
		for(int i = 0; i < numCardsToShuffle; i++)
		{
			RCardView cardView = firstCards.get(i);
			// Cards beyond the color count are hidden. Round 1, for example, shows 3 of the 11
			// cards.
			if(i < numColors)
			{
				cardView.setVisibility(View.VISIBLE);
				cardView.setCardBackgroundColor(shuffledColors.get(i));
			}
			else
			{
				cardView.setVisibility(View.GONE);
			}
		}

		shuffledColors.add(correctColorValue);
		Collections.shuffle(shuffledColors);
		//In case the first color is the correct color, shuffle again (at most twice)
		if(shuffledColors.get(0).equals(correctColorValue))
		{
			Collections.shuffle(shuffledColors);
			if(shuffledColors.get(0).equals(correctColorValue))
			{
				Collections.shuffle(shuffledColors);
			}
		}

		for(int i = 0; i < numCardsToShuffle; i++)
		{
			RCardView cardView = cards.get(i);
			// The tap grid shows one more card than the memorize grid: 4 in round 1 and 5 in later
			// rounds.
			if(i < numColors + 1)
			{
				cardView.setVisibility(View.VISIBLE);
				cardView.setCardBackgroundColor(shuffledColors.get(i));
				if(shuffledColors.get(i).equals(correctColorValue))
				{
					correctCard = cardView;
				}
			}
			else
			{
				cardView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reached from onClick once awaitingContinue is true, so the player has already seen which
	 * card was correct.
	 */
	private void showFailedScreen()
	{
		try
		{
			if(!isAdded())
			{
				return;
			}

			countdownTimer.cancel();

			headerText = getString(R.string.you_failed_upper);
			if(timeUp)
			{
				ruleText = getString(R.string.time_is_up);
			}
			else
			{
				ruleText = getString(R.string.level112_failed_color);
			}

			tapToContinueText = "";

			callback.showFailed(headerText, ruleText, "", getRoundText());
		}
		catch(Throwable e)
		{
			Logger.logException(e, "setFailedScreen Level112Fragment");
		}
	}

	private void setMemorizeText()
	{
		title2View.setText(null);
		title1View.setText(getString(R.string.level112_memorize_the_colors));

		firstLayout.setVisibility(View.VISIBLE);
		secondLayout.setVisibility(View.GONE);
	}

	/**
	 * Resets the alpha that animateWrong may have lowered in an earlier round. It sets memorizing
	 * before the fade starts, so a second click during the fade goes to the tap branch of onClick
	 * instead of starting the fade again.
	 */
	private void setTapText()
	{
		for(RCardView cardView : cards)
		{
			cardView.setAlpha(1f);
		}

		memorizing = true;

		Animation fadeOut = AnimationFactory.createFadeOutAnimation();
		fadeOut.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				title1View.setText(null);
				title2View.setText(getString(R.string.level112_tap_the_color));

				firstLayout.setVisibility(View.GONE);
				secondLayout.setVisibility(View.VISIBLE);

				secondLayout.startAnimation(AnimationFactory.slideInFromRight());

				// Because memorizing is now true, startCountdown reduces maxTime to 70% for the
				// tap phase.
				startCountdown(0);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});

		firstLayout.startAnimation(fadeOut);
	}

	private void startCountdown(final int initialTime)
	{
		if(memorizing)
		{
			// This runs when the tap phase starts, since memorizing is true only after setTapText.
			// It shrinks the round limit set by prepareRound to 70%, e.g. 140 ticks become 98. It
			// runs once per round because prepareRound resets maxTime.
			maxTime *= 0.7;
		}

		this.elapsedTicks = initialTime;
		progressBar.setMax(maxTime);
		progressBar.setProgress(initialTime);

		roundEnded = false;

		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownTimer = new Timer();
		// The first run happens with no delay, so elapsedTicks becomes 1 at once. Each run moves
		// the progress bar forward by one tick.
		countdownTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				if(roundEnded || isStopped)
				{
					cancel();
					return;
				}

				elapsedTicks++;
				progressBar.setProgress(elapsedTicks);

				if(elapsedTicks >= maxTime)
				{
					this.cancel();
					if(!roundEnded)
					{
						// Sets the bar to full and then empty, so it is shown as reset once the
						// limit is reached.
						progressBar.setMax(1);
						progressBar.setProgress(1);
						progressBar.setProgress(0);
						Activity activity = getActivity();
						if(activity == null)
						{
							//Activity is already destroyed
							cancel();
						}
						else
						{
							// The end-of-phase action touches views, so it is posted to the UI
							// thread. roundEnded is checked again there because a tap may end the
							// round between the post and its run.
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if(!roundEnded)
									{
										// If the tap phase runs out, it counts as a timeout
										// failure. If the memorize phase runs out, the level moves
										// on to the tap phase.
										if(memorizing)
										{
											timeUp = true;
											animateWrong();
										}
										else
										{
											setTapText();
										}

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
	 * Sets roundEnded at once, which stops the timer task at its next tick and makes onClick
	 * ignore further card taps.
	 */
	private void animateWrong()
	{
		try
		{
			if(!isAdded())
			{
				return;
			}

			for(RCardView cardView : cards)
			{
				cardView.setAlpha(0.2f);
			}
			correctCard.setAlpha(1f);

			roundEnded = true;

			wrongView.bringToFront();

			showWithBounce(null, new AnimationHelper.AnimationEndListener()
			{
				@Override
				public void onAnimationEnd(Animator animator)
				{
					try
					{
						if(!isAdded())
						{
							return;
						}

						// Whether awaitingContinue is set depends on the activity being present,
						// so a detached fragment never moves on to the failed screen.
						postTapToContinue(0L);
						if(getActivity() == null)
						{
							awaitingContinue = false;
						}
						else
						{
							awaitingContinue = true;
						}
					}
					catch(Throwable e)
					{
						Logger.logException(e, "Exception in onAnimationEnd");
					}
				}
			});
		}
		catch(Throwable e)
		{
			Logger.logException(e, "Exception in animatingWrong in Level112Fragment");
		}
	}

	/**
	 * Called only once, from onCreateView, when rootView is first inflated.
	 */
	private void bindViews()
	{
		random = new Random();
		wrongView = rootView.findViewById(R.id.viewWrong);
		tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
		AppUtils.TextViewUtils.applyAppTypeface(tapToContinueTextView);

		firstLayout = rootView.findViewById(R.id.first_layout);
		secondLayout = rootView.findViewById(R.id.second_layout);

		title1View = rootView.findViewById(R.id.title1_textView);
		AppUtils.TextViewUtils.applyAppTypeface(title1View);

		title2View = rootView.findViewById(R.id.title2_textView);
		AppUtils.TextViewUtils.applyAppTypeface(title2View);

		progressBar = rootView.findViewById(R.id.timeProgressBar);

		shuffledColors = new ArrayList<>();
		palette = new ArrayList<>();
		palette.add(Color.parseColor("#4DB6AC"));
		palette.add(Color.parseColor("#827717"));
		palette.add(Color.parseColor("#004D40"));
		palette.add(Color.parseColor("#4CAF50"));
		palette.add(Color.parseColor("#388E3C"));
		palette.add(Color.parseColor("#1B5E20"));
		palette.add(Color.parseColor("#8BC34A"));
		palette.add(Color.parseColor("#33691E"));
		palette.add(Color.parseColor("#9E9D24"));

		firstCards = new ArrayList<>();
		firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst1));
		firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst2));
		firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst3));
		firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst4));
		firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst5));
		firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst6));
		firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst7));
		firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst8));
		firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst9));
		firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst10));
		firstCards.add((RCardView) rootView.findViewById(R.id.cardFirst11));

		cards = new ArrayList<>();
		cards.add((RCardView) rootView.findViewById(R.id.card1));
		cards.add((RCardView) rootView.findViewById(R.id.card2));
		cards.add((RCardView) rootView.findViewById(R.id.card3));
		cards.add((RCardView) rootView.findViewById(R.id.card4));
		cards.add((RCardView) rootView.findViewById(R.id.card5));
		cards.add((RCardView) rootView.findViewById(R.id.card6));
		cards.add((RCardView) rootView.findViewById(R.id.card7));
		cards.add((RCardView) rootView.findViewById(R.id.card8));
		cards.add((RCardView) rootView.findViewById(R.id.card9));
		cards.add((RCardView) rootView.findViewById(R.id.card10));
		cards.add((RCardView) rootView.findViewById(R.id.card11));

		// Both grids and the root view share this listener. During memorization a click anywhere
		// skips to the tap phase; during the tap phase only RCardView clicks are counted.
		for(RCardView cardView : cards)
		{
			cardView.setOnClickListener(this);
		}

		for(RCardView cardView : firstCards)
		{
			cardView.setOnClickListener(this);
		}

		rootView.setOnClickListener(this);
	}

	/**
	 * Any round past 4 uses limitRound5. maxTime is set again here on every round, which undoes
	 * the 70% cut from the previous tap phase.
	 */
	private void prepareRound()
	{
		currentRound++;

		timeUp = false;
		memorizing = false;
		cardTapped = false;
		awaitingContinue = false;

		shuffledColors.clear();

		tapToContinueTextView.setVisibility(View.GONE);

		wrongView.setVisibility(View.INVISIBLE);

		if(currentRound == 1)
		{
			headerText = getLevelTitle();
			maxTime = limitRound1;
			ruleText = getString(R.string.level112_rule);
		}
		else if(currentRound == 2)
		{
			headerText = getString(R.string.success_congrats);
			maxTime = limitRound2;
			ruleText = getString(R.string.level112_rule);
		}
		else if(currentRound == 3)
		{
			headerText = getString(R.string.success_congrats);
			maxTime = limitRound3;
			ruleText = getString(R.string.level112_rule);
		}
		else if(currentRound == 4)
		{
			headerText = getString(R.string.success_congrats);
			maxTime = limitRound4;
			ruleText = getString(R.string.level112_rule);
		}
		else
		{
			headerText = getString(R.string.success_congrats);
			maxTime = limitRound5;
			ruleText = getString(R.string.level112_rule);
		}

		roundText = getRoundText();
		awaitingContinue = false;
	}

	@Override
	public void onPauseBlocked()
	{
		super.onPauseBlocked();
		// Pausing this level counts as a failure rather than suspending it.
		callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
	}

	@Override
	public void calculateStars()
	{
		// Lower totals earn more stars. The thresholds are fractions of the sum of all five round
		// limits, e.g. a total of 40% of that sum or under gives 5 stars and 85% or more gives 1.
		int max = limitRound1 + limitRound2 + limitRound3 + limitRound4 + limitRound5;

		// Each score is the tick count at the moment of a correct tap, or 40% of the round limit
		// when passRoundWithMaximum is used.
		int collected = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

		starCount = 1;
		// Example with limits 140, 150, 160, 180 and 200 (max 830): a total of 332 or less gives 5
		// stars, under 415 gives 4, under 498 gives 3, and under 705.5 gives 2.
		if(collected <= 0.4 * max)
		{
			starCount = 5;
		}
		else if(collected < 0.5 * max)
		{
			starCount = 4;
		}
		else if(collected < 0.6 * max)
		{
			starCount = 3;
		}
		else if(collected < max * 0.85)
		{
			starCount = 2;
		}
	}

	@Override
	public void restartRound(boolean tryAgain)
	{
		try
		{
			// startRound calls prepareRound, which increments currentRound. Decrementing here replays
			// the same round, and 0 restarts from round 1.
			if(tryAgain)
			{
				currentRound--;
			}
			else
			{
				currentRound = 0;
			}

			roundEnded = false;
			startRound();
		}
		catch(Throwable e)
		{
			Logger.logException(e, "Exception in initForTryAgain:");
		}
	}

	@Override
	public void startRound()
	{
		prepareRound();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	/**
	 * Round 1 memorizes 3 colors and later rounds 4. The extra color is the palette entry right
	 * after the memorized ones, so after shuffling it is a different color from all of them.
	 */
	@Override
	public void nextRound()
	{
		shuffledColors.clear();

		if(currentRound == 1)
		{
			Collections.shuffle(palette);
			for(int iterator = 0; iterator < 3; iterator++)
			{
				shuffledColors.add(palette.get(iterator));
			}
			correctColorValue = palette.get(3);
		}
		else if(currentRound == 2)
		{
			Collections.shuffle(palette);
			for(int iterator = 0; iterator < 4; iterator++)
			{
				shuffledColors.add(palette.get(iterator));
			}
			correctColorValue = palette.get(4);
		}
		else if(currentRound == 3)
		{
			Collections.shuffle(palette);
			for(int iterator = 0; iterator < 4; iterator++)
			{
				shuffledColors.add(palette.get(iterator));
			}
			correctColorValue = palette.get(4);
		}
		else if(currentRound == 4)
		{
			Collections.shuffle(palette);

			for(int iterator = 0; iterator < 4; iterator++)
			{
				shuffledColors.add(palette.get(iterator));
			}
			correctColorValue = palette.get(4);
		}
		else
		{
			Collections.shuffle(palette);
			for(int iterator = 0; iterator < 4; iterator++)
			{
				shuffledColors.add(palette.get(iterator));
			}

			correctColorValue = palette.get(4);
		}

		setCards();
		setMemorizeText();
		startCountdown(0);
	}

	@Override
	public void passRoundWithMaximum()
	{
		try
		{
			if(roundScores != null)
			{
				if(currentRound == 1)
				{
					// 40% matches the 5-star threshold in calculateStars. With a 140-tick limit
					// this stores 56, and for the example limits the five stored values add up to
					// exactly 332, which earns 5 stars.
					roundScores.put(currentRound, (int) (limitRound1 * 0.4));
				}
				else if(currentRound == 2)
				{
					roundScores.put(currentRound, (int) (limitRound2 * 0.4));
				}
				else if(currentRound == 3)
				{
					roundScores.put(currentRound, (int) (limitRound3 * 0.4));
				}
				else if(currentRound == 4)
				{
					roundScores.put(currentRound, (int) (limitRound4 * 0.4));
				}
				else
				{
					roundScores.put(currentRound, (int) (limitRound5 * 0.4));
				}
			}
		}
		catch(Throwable e)
		{
			try
			{
				Logger.logException(e, "Exception in passRoundWithMaximum in Level112Fragment");
			}
			catch(Throwable e2)
			{
				Logger.logException(e2, "Exception in passRoundWithMaximum in Level112Fragment");
			}
		}
	}

	@Override
	public void onRelease()
	{
		releaseViews();

		callback = null;
		// Setting roundEnded makes any timer task that is still scheduled cancel itself on its
		// next run.
		roundEnded = true;
		if(countdownTimer != null)
		{
			countdownTimer.cancel();
		}
	}

	@Override
	public void onLevelStop()
	{
		super.onLevelStop();
		if(countdownTimer != null)
		{
			countdownTimer.cancel();
		}
	}

	@Override
	public void onClick(View clickedView)
	{
		try
		{
			if(!isAdded() || !ClickThrottle.isIntervalElapsed())
			{
				return;
			}

			if(roundEnded)
			{
				// While awaitingContinue is still false, the wrong-answer animation has not
				// finished yet, so the click does nothing.
				if(awaitingContinue)
				{
					showFailedScreen();
				}
			}
			else
			{
				if(!memorizing)
				{
					// Any click during memorization cancels the memorize timer, so it cannot also
					// call setTapText when it runs out.
					countdownTimer.cancel();
					setTapText();
				}
				else
				{
					if(clickedView instanceof RCardView && !cardTapped)
					{
						cardTapped = true;

						boolean isPositiveA = ((RCardView) clickedView).getBgColor() == correctColorValue;

						if(isPositiveA)
						{
							roundEnded = true;
							countdownTimer.cancel();
							// The score is the number of tap-phase ticks used before the correct
							// tap, so a faster answer gives a lower score, and lower scores earn
							// more stars.
							roundScores.put(currentRound, elapsedTicks);
							if(currentRound == totalRounds)
							{
								calculateStars();
								callback.showSuccessScreen(getBeFasterMessage(), starCount);
							}
							else
							{
								startRound();
							}
						}
						else
						{
							countdownTimer.cancel();
							animateWrong();

							// Runs after animateWrong has dimmed every card, and shakes the card
							// that was tapped wrongly.
							clickedView.setAlpha(0.2f);
							AnimationHelper.AnimationBuilder shake = AnimationHelper.with(AnimationType.Shake);
							shake.duration(1000);
							shake.playOn(clickedView);
						}
					}
				}
			}
		}
		catch(Throwable e)
		{
			Logger.logException(e, "onClick Level112Fragment");
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState)
	{
		// rootView is kept when the view is recreated, so scores, level settings and view bindings
		// are set up only on the first call, while the progress bar is reset and the arguments are
		// handled on every call.
		if(rootView == null)
		{
			initScores();
			levelNumber = 349;

			totalRounds = 5;

			rootView = layoutInflater.inflate(R.layout.fragment_level112, parent, false);

			bindViews();
		}

		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());

		return rootView;
	}

}
