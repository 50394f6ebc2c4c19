/*
 * Runs a three-stage timed matching level: each stage shows three items in turn, each with a
 * target image in squareImage and four shuffled cards, and the player must tap the card matching
 * correctImageRes. startRound calls nextRules to advance the stage and set its limits, then asks
 * the callback to show the rules; nextRound resets the item counter, starts the timer and deals
 * the first item. onClick advances through the items and stages, while a wrong tap or a timeout
 * runs animateWrong and a later tap opens the failure screen. The ticks used in each stage go into
 * roundScores, which calculateStars turns into a star rating.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils;

public class Level125Fragment extends BaseLevelFragment implements View.OnClickListener
{


	private RImageView squareImage;
	private TextView currentItemText;
	private View layoutView;
	private List<RImageView> cards;


	/**
	 * 1-based position of the current item within the stage; nextRound and nextRules reset it to 0
	 * and setupRound increments it before choosing an image set.
	 */
	private int roundIndex;


	private Timer timer;


	/**
	 * Set only after the wrong-answer animation finishes, so a tap during the animation does not
	 * open the failure screen early.
	 */
	private boolean canShowFailure;
	/**
	 * Chooses the time-is-up message over the wrong-answer message in showFailedScreen, which
	 * clears it again.
	 */
	private boolean timedOut;

	/**
	 * Number of items in the current stage; onClick compares roundIndex against it to decide
	 * whether the stage is complete.
	 */
	private int roundCount;

	/**
	 * Stage limits are counted in timer ticks, not milliseconds; for example, with a tickInterval
	 * of 100 the three stages allow 260, 400 and 500 ticks.
	 */
	private final int timeLimitStage1 = 26000 / tickInterval;
	private final int timeLimitStage2 = 40000 / tickInterval;
	private final int timeLimitStage3 = 50000 / tickInterval;

	/**
	 * Blocks further card taps once one has been handled; setupRound clears it so the next item
	 * accepts a tap.
	 */
	private boolean answerLocked;
	/**
	 * Resource id of the correct card for the current item, captured before the shuffle; onClick
	 * and animateWrong compare each card's getBackgroundImageRes() with it.
	 */
	private int correctImageRes;
	private TextView tapToContinueTextView;


	public Level125Fragment()
	{
	}


	/**
	 * Shared by wrong taps and timeouts: it marks the round as ended so the timer task stops, then
	 * bounces the wrong marker into view.
	 */
	private void animateWrong()
	{
		try
		{
			if(!isAdded()) return;
			for(RImageView currentView : cards)
			{
				// Only the card matching the answer spins, which shows the player what the right
				// choice was.
				if(currentView.getBackgroundImageRes() == correctImageRes)
				{
					currentView.startAnimation(createRotateAnimation());
				}
			}
			roundEnded = true;
			wrongView.bringToFront();
			showWithBounce(null, new AnimationHelper.AnimationEndListener()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					try
					{
						if(!isAdded()) return;
						// Failure is only armed once the bounce has finished, and only while an
						// activity is still attached.
						postTapToContinue(0);
						Activity activity = getActivity();
						if(activity == null)
						{
							canShowFailure = false;
							return;
						}
						canShowFailure = true;
					}
					catch(Throwable t)
					{
						Logger.logException(t, "Exception in onAnimationEnd");
					}
				}
			});


		}
		catch(Throwable t)
		{
			Logger.logException(t, "Exception in animatingWrong in Level64Fragment");
		}
	}


	/**
	 * Runs once per inflated layout; the four card views are collected in a fixed order, and
	 * setupRound fills them by index.
	 */
	private void initViews()
	{
		currentItemText = (TextView) rootView.findViewById(R.id.currentItem_textView);
		AppUtils.TextViewUtils.applyAppTypeface(currentItemText);

		layoutView = rootView.findViewById(R.id.linearLayout);

		squareImage = (RImageView) rootView.findViewById(R.id.squareImageView);

		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);


		cards = new ArrayList<>();

		cards.add((RImageView) rootView.findViewById(R.id.card1));
		cards.add((RImageView) rootView.findViewById(R.id.card2));
		cards.add((RImageView) rootView.findViewById(R.id.card3));
		cards.add((RImageView) rootView.findViewById(R.id.card4));

		for(RImageView rImageView : cards)
			rImageView.setOnClickListener(this);

		random = new Random();

		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

		tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);

		if(tapToContinueTextView != null)
			tapToContinueTextView.setTypeface(AppPreferences.font);

	}


	/**
	 * Deals the next item of the current stage: it picks the image set from currentRound and
	 * roundIndex, remembers the answer, shuffles the four images onto the cards and updates the
	 * counter. The three branches repeat the same steps and differ only in their resources.
	 */
	private void setupRound()
	{
		try
		{

			if(!isAdded()) return;
			List<Integer> images = new ArrayList<>();

			// Incremented before the set is chosen, so the first call after nextRound deals item
			// 1.
			roundIndex++;
			answerLocked = false;
			if(currentRound == 1)
			{
				int correctImageId = R.drawable.ic_level125_r1_i3_correct;
				if(roundIndex == 1)
				{
					correctImageId = R.drawable.ic_level125_r1_i1_correct;
					images.add(R.drawable.ic_level125_r1_i1_1);
					images.add(R.drawable.ic_level125_r1_i1_2);
					images.add(R.drawable.ic_level125_r1_i1_3);
					images.add(R.drawable.ic_level125_r1_i1_4);
				}
				else if(roundIndex == 2)
				{
					correctImageId = R.drawable.ic_level125_r1_i2_correct;
					images.add(R.drawable.ic_level125_r1_i2_1);
					images.add(R.drawable.ic_level125_r1_i2_2);
					images.add(R.drawable.ic_level125_r1_i2_3);
					images.add(R.drawable.ic_level125_r1_i2_4);
				}
				else
				{
					images.add(R.drawable.ic_level125_r1_i3_1);
					images.add(R.drawable.ic_level125_r1_i3_2);
					images.add(R.drawable.ic_level125_r1_i3_3);
					images.add(R.drawable.ic_level125_r1_i3_4);
				}

				Activity activity = getActivity();
				if(activity == null) return;

				// the first image of each set is the correct answer
				correctImageRes = images.get(0);

				Collections.shuffle(images);

				// The large square shows the target picture, while the cards hold the shuffled
				// candidates.
				squareImage.setImageResource(correctImageId);

				for(int i = 0; i < images.size(); i++)
				{
					RImageView rImageView = cards.get(i);
					// Clears any rotation left over from a previous wrong-answer animation before
					// the new image is shown.
					rImageView.clearAnimation();
					rImageView.setImageResource(images.get(i));
				}
			}
			else if(currentRound == 2)
			{
				int correctImageId = R.drawable.ic_level125_r3_i2_correct;
				if(roundIndex == 1)
				{
					correctImageId = R.drawable.ic_level125_r2_i1_correct;
					images.add(R.drawable.ic_level125_r2_i1_1);
					images.add(R.drawable.ic_level125_r2_i1_2);
					images.add(R.drawable.ic_level125_r2_i1_3);
					images.add(R.drawable.ic_level125_r2_i1_4);
				}
				else if(roundIndex == 2)
				{
					images.add(R.drawable.ic_level125_r3_i2_1);
					images.add(R.drawable.ic_level125_r3_i2_2);
					images.add(R.drawable.ic_level125_r3_i2_3);
					images.add(R.drawable.ic_level125_r3_i2_4);
				}
				else
				{
					correctImageId = R.drawable.ic_level125_r2_i3_correct;
					images.add(R.drawable.ic_level125_r2_i3_1);
					images.add(R.drawable.ic_level125_r2_i3_2);
					images.add(R.drawable.ic_level125_r2_i3_3);
					images.add(R.drawable.ic_level125_r2_i3_4);
				}

				Activity activity = getActivity();
				if(activity == null) return;

				correctImageRes = images.get(0);

				Collections.shuffle(images);

				squareImage.setImageResource(correctImageId);

				for(int i = 0; i < images.size(); i++)
				{
					RImageView rImageView = cards.get(i);
					rImageView.clearAnimation();
					rImageView.setImageResource(images.get(i));
				}
			}
			else
			{
				int correctImageId = R.drawable.ic_level125_r3_i3_correct;
				if(roundIndex == 1)
				{
					correctImageId = R.drawable.ic_level125_r3_i1_correct;
					images.add(R.drawable.ic_level125_r3_i1_1);
					images.add(R.drawable.ic_level125_r3_i1_2);
					images.add(R.drawable.ic_level125_r3_i1_3);
					images.add(R.drawable.ic_level125_r3_i1_4);
				}
				else if(roundIndex == 2)
				{
					correctImageId = R.drawable.ic_level125_r3_i2_correct;
					images.add(R.drawable.ic_level125_r3_i2_1);
					images.add(R.drawable.ic_level125_r3_i2_2);
					images.add(R.drawable.ic_level125_r3_i2_3);
					images.add(R.drawable.ic_level125_r3_i2_4);
				}
				else
				{
					images.add(R.drawable.ic_level125_r3_i3_1);
					images.add(R.drawable.ic_level125_r3_i3_2);
					images.add(R.drawable.ic_level125_r3_i3_3);
					images.add(R.drawable.ic_level125_r3_i3_4);
				}

				Activity activity = getActivity();
				if(activity == null) return;

				correctImageRes = images.get(0);

				Collections.shuffle(images);

				squareImage.setImageResource(correctImageId);

				for(int i = 0; i < images.size(); i++)
				{
					RImageView rImageView = cards.get(i);
					rImageView.clearAnimation();
					rImageView.setImageResource(images.get(i));
				}
			}


			// Produces text such as 2 \ 3 for the second of three items.
			String text = roundIndex + " \\ " + roundCount;

			currentItemText.setText(text);
		}
		catch(Throwable t)
		{
			Logger.logException(t, "Level44Fragment nextItem");
		}
	}


	/**
	 * Moves to the next stage, so restartRound adjusts currentRound before calling it. It sets the
	 * stage's item count, header and tick limit, and clears the leftover failure state.
	 */
	private void nextRules()
	{
		try
		{
			// Cleared here so the first setupRound of the new stage deals item 1.
			roundIndex = 0;
			currentRound++;

			tapToContinueTextView.setVisibility(View.INVISIBLE);

			ruleText = getString(R.string.level106_rule);
			tapToContinueText = getString(R.string.level43_rule_down);
			if(currentRound == 1)
			{
				roundCount = 3;
				headerText = getLevelTitle();
				maxTime = timeLimitStage1;
			}
			else if(currentRound == 2)
			{
				roundCount = 3;
				headerText = getString(R.string.success_congrats);
				maxTime = timeLimitStage2;
			}
			else
			{
				roundCount = 3;
				headerText = getString(R.string.success_congrats);
				maxTime = timeLimitStage3;
			}

			roundText = getRoundText();


			wrongView.setVisibility(View.INVISIBLE);

			answerLocked = false;
			canShowFailure = false;
		}
		catch(Throwable t)
		{
			Logger.logException(t, "Level64Framgent nextRules()");
		}
	}


	/**
	 * Called from a tap after a failure, or when onClick throws; the message depends on whether
	 * the timer ran out.
	 */
	private void showFailedScreen()
	{
		try
		{

			if(!isAdded()) return;
			if(timedOut)
			{
				callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
			}
			else
				callback.showFailed(getString(R.string.you_failed_upper),
						getString(R.string.level43_failed), "", getRoundText());

			timedOut = false;
		}
		catch(Throwable t)
		{
			Logger.logException(t, "Level64Fragment setFailedScreen");
		}
	}


	/**
	 * Starts a fresh countdown for the stage. Any earlier Timer is cancelled first so that only
	 * one task ever counts elapsedTicks.
	 */
	private void startTimer(int initialTicks)
	{
		answerLocked = false;
		roundEnded = false;
		elapsedTicks = initialTicks;
		progressBar.setMax(maxTime);
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				// The task stops itself on its next tick once a round ends or the level stops,
				// which is how onRelease and animateWrong halt it.
				if(roundEnded || isStopped)
				{
					this.cancel();
					return;
				}
				elapsedTicks++;

				progressBar.setProgress(elapsedTicks);

				// For example, with maxTime 260 the timeout branch runs on the tick that brings
				// elapsedTicks to 260.
				if(elapsedTicks >= maxTime)
				{
					this.cancel();
					if(roundEnded)
						return;

					// Forces the bar to full and then back to empty, clearing the countdown
					// display before the failure animation.
					progressBar.setMax(1);
					progressBar.setProgress(1);
					progressBar.setProgress(0);

					Activity activity = getActivity();
					if(activity == null)
					{
						this.cancel();
						return;
					}

					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Checked again on the UI thread because a correct final tap may have
							// ended the round after the timer thread posted this runnable.
							if(roundEnded)
								return;

							animateWrong();
							timedOut = true;

						}
					});
				}


			}
		}, 0, tickInterval);
	}


	@Override
	public void onPauseBlocked()
	{
		super.onPauseBlocked();

		callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused),"", getRoundText());

	}


	/**
	 * Rates the whole level by the ticks used across all three stages. Example with limits of 260,
	 * 400 and 500: the total is 1160, so 580 or fewer ticks gives 5 stars, under 754 gives 4,
	 * under 870 gives 3, under 1020.8 gives 2, and anything higher gives 1.
	 */
	@Override
	public void calculateStars()
	{
		int totalTime = (timeLimitStage1 + timeLimitStage2 + timeLimitStage3);
		int totalTicks = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3));
		starCount = 1;


		if(totalTicks <= totalTime * 0.5)
			starCount = 5;
		else if(totalTicks < totalTime * 0.65)
			starCount = 4;
		else if(totalTicks < totalTime * 0.75)
			starCount = 3;
		else if(totalTicks < totalTime * 0.88)
			starCount = 2;

	}


	@Override
	public void restartRound(boolean tryAgain)
	{
		try
		{
			// nextRules increments currentRound, so decrementing here replays the same stage.
			// Setting it to 0 restarts from stage 1.
			if(tryAgain)
				currentRound--;
			else
				currentRound = 0;
			roundEnded = false;
			startRound();
		}
		catch(Throwable t)
		{
			Logger.logException(t, "Exception in initForTryAgain:");
		}
	}


	/**
	 * Shows the rules dialog for the stage that nextRules has just prepared; gameplay for the
	 * stage begins when nextRound is called.
	 */
	@Override
	public void startRound()
	{
		nextRules();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}


	/**
	 * Begins play for the current stage with the counter at zero and the timer at zero ticks.
	 */
	@Override
	public void nextRound()
	{
		try
		{
			roundIndex = 0;
			canShowFailure = false;
			startTimer(0);
			setupRound();
			answerLocked = false;
		}
		catch(Throwable t)
		{
			Logger.reportException(t, "Exception in nextRound in Level125Fragment", true);
		}
	}


	/**
	 * Records half of each stage's limit, truncated to an int. With limits of 260, 400 and 500
	 * this gives 130, 200 and 250, a total of 580, which calculateStars rates at 5 stars.
	 */
	@Override
	public void passRoundWithMaximum()
	{
		try
		{
			if(roundScores != null)
			{
				if(currentRound == 1)
					roundScores.put(currentRound, (int) (timeLimitStage1 * 0.5));
				else if(currentRound == 2)
					roundScores.put(currentRound, (int) (timeLimitStage2 * 0.5));
				else if(currentRound == 3)
					roundScores.put(currentRound, (int) (timeLimitStage3 * 0.5));
			}
		}
		catch(Throwable t)
		{
			try
			{
				Logger.logException(t, "Exception in passRoundWithMaximum in Level64Fragment");
			}
			catch(Throwable t1)
			{
				Logger.logException(t1, "Exception in passRoundWithMaximum in Level64Fragment");
			}

		}
	}


	/**
	 * Setting roundEnded stops a running timer task on its next tick, even if cancelling the Timer
	 * throws.
	 */
	@Override
	public void onRelease()
	{
		releaseViews();
		callback = null;
		roundEnded = true;
		try
		{
			if(timer != null)
				timer.cancel();
			timer = null;
		}
		catch(Throwable t){}
	}

	@Override
	public void onLevelStop()
	{
		super.onLevelStop();
	}


	/**
	 * Takes the host as the callback only when none is set, so a callback assigned earlier is
	 * kept.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		if(callback == null)
		{

			if(context instanceof GameCallback)
			{
				callback = (GameCallback) context;
			}
		}
	}

	/**
	 * Handles both card taps and taps on the root view. The root view only matters after a
	 * failure, when it opens the failure screen.
	 */
	@Override
	public void onClick(View view)
	{
		try
		{
			if(!isAdded()) return;
			if(roundEnded)
			{
				if(canShowFailure)
					showFailedScreen();
				return;
			}

			if(!(view instanceof RImageView)) return;

			// Guards against a second tap on the same item being counted twice.
			if(answerLocked) return;
			answerLocked = true;

			boolean isCorrect = ((RImageView)view).getBackgroundImageRes() == correctImageRes;
			if(isCorrect)
			{
				// The last item of the stage records the ticks used as the stage score, then
				// either finishes the level or starts the next stage's rules.
				if(roundIndex == roundCount)
				{
					roundEnded = true;
					timer.cancel();
					roundScores.put(currentRound, elapsedTicks);
					if(currentRound == totalRounds)
					{
						calculateStars();
						callback.showSuccessScreen(getBeFasterMessage(), starCount);
					}
					else
						startRound();
				}
				else
					setupRound();
			}
			else
			{
				// The timer is cancelled before the animation so that it cannot also fire a
				// timeout for the same item.
				timer.cancel();
				animateWrong();
			}
		}
		catch(Throwable t)
		{
			Logger.reportException(t, "Level64Fragment onClick", true);
			showFailedScreen();
		}

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view is inflated and initialised only once per fragment instance, while the progress
		// bar and arguments are refreshed on every call.
		if(rootView == null)
		{
			initScores();
			levelNumber = 125;
			totalRounds = 3;
			rootView = inflater.inflate(R.layout.fragment_level125, container, false);
			rootView.setOnClickListener(this);

			initViews();

		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());
		return rootView;
	}


	/**
	 * Older attach overload with the same rule as the Context version, keeping an existing
	 * callback.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if(callback == null)
		{

			if(activity instanceof GameCallback)
			{
				callback = (GameCallback) activity;
			}
		}
	}
}
