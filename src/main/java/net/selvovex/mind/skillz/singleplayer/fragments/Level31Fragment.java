/*
 * Runs a three-round timed level in which the player must tap the coloured button matching the
 * winner reported by a RandomLinesTextView, three correct taps per round. startRound advances the
 * round and asks the GameCallback to show its intro message. nextRound then sets up two or three
 * lines, shows the tap panel and starts a Timer that fills the progress bar tick by tick. A wrong
 * tap or a timeout ends the round with a slide animation and a failed panel, and a later tap
 * reports the failure through the callback. The tick count at each round's last correct tap is
 * stored as that round's score, and the summed scores decide the star rating.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Fragment for level 31 game
 */

public class Level31Fragment extends BaseLevelFragment implements View.OnClickListener
{
	/**
	 * Draws the lines and tells which colour wins; it is regenerated after each correct tap and at
	 * each round start.
	 */
	private RandomLinesTextView buttonsView;
	private Timer timer;
	/**
	 * Correct taps needed to finish a round; advanceRound resets tapCount to 0.
	 */
	private int maxTaps = 3, tapCount;
	/**
	 * Round time limits measured in timer ticks, not milliseconds.
	 */
	private final int timeLimitRound1, timeLimitRound2, timeLimitRound3;
	private View bottomLayout, bottomFailed;
	private TextView failedTextView, tapToContinueTextView;
	/**
	 * timeExpired selects the failed message. canContinue turns true only after the wrong-answer
	 * animation has ended, and it gates the tap that opens the failed screen.
	 */
	private boolean timeExpired, canContinue;

	public Level31Fragment()
	{
		super();
		// Integer division of milliseconds by the inherited tickInterval; with a tickInterval of
		// 100 the limits would be 420, 470 and 500 ticks.
		timeLimitRound1 = 42000 / tickInterval;
		timeLimitRound2 = 47000 / tickInterval;
		timeLimitRound3 = 50000 / tickInterval;
	}

	//region Animations
	private Animation createSlideOutAnimation()
	{
		// Slides the view left by one full parent width in 200 ms, speeding up; with fill-after
		// off, the view does not stay at the end position.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				0f, Animation.RELATIVE_TO_PARENT, -1f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		animation.setRepeatCount(0);
		animation.setDuration(200);
		animation.setFillAfter(false);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}

	private Animation createEnterAnimation()
	{
		// Starts one parent width to the right and settles in place over 250 ms, slowing down.
		Animation animationImages = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				1f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		animationImages.setDuration(250);
		animationImages.setInterpolator(new DecelerateInterpolator());
		animationImages.setFillAfter(false);
		return animationImages;
	}
	//endregion

	private void playWrongAnimation()
	{
		bottomLayout.setVisibility(View.VISIBLE);
		// The tap panel slides out, and its end listener swaps it for the failed panel, filled
		// with the result text of buttonsView, which then slides in.
		Animation animation = createSlideOutAnimation();
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				bottomFailed.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				failedTextView.setText(String.format(getString(R.string.level31_failed_color_format),
						buttonsView.getResultText(getActivity())));

				bottomFailed.startAnimation(createEnterAnimation());
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		bottomLayout.startAnimation(animation);
	}

	private void finishRound()
	{
		// Stars must be computed first because starCount is passed to the success screen.
		calculateStars();

		callback.showSuccessScreen(getBeFasterMessage(), starCount);
	}

	private void startTimer(int gameTicks)
	{
		elapsedTicks = gameTicks;
		progressBar.setMax(maxTime);

		// Captured so that a timeout posted by an older timer cannot end a later round; the
		// UI-thread check compares it with currentRound.
		final int timerRound = currentRound;
		if (timer != null) timer.cancel();
		timer = new Timer();
		// Runs on the Timer's own thread every tickInterval ms, starting at once.
		timer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				// A wrong tap, a release or a stop sets these flags, and the task then cancels
				// itself on its next tick.
				if (roundEnded || isStopped)
				{
					cancel();
					return;
				}
				progressBar.setProgress(++elapsedTicks);

				// Reaching maxTime means the time is up: the task stops, the bar is emptied and
				// the round is ended on the UI thread.
				if (elapsedTicks >= maxTime)
				{
					cancel();

					if (roundEnded)
					{
						return;
					}

					progressBar.setMax(1);
					progressBar.setProgress(1);
					progressBar.setProgress(0);

					Activity activity = getActivity();
					if (activity == null)
					{
						cancel();
					}
					else
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (!roundEnded && currentRound == timerRound)
								{
									endRound(true);
									// Set after endRound; it is read only in showFailedScreen,
									// which first needs the animation to finish and then a tap.
									timeExpired = true;
								}
							}
						});
					}
				}
			}
		}, 0, tickInterval);
	}

	@Override
	public void restartRound(boolean tryAgain)
	{
		try
		{
			// startRound increments currentRound, so stepping back by one replays the same round,
			// and 0 restarts at round 1.
			if (tryAgain)
			{
				currentRound -= 1;
			}
			else
			{
				currentRound = 0;
			}
			roundEnded = false;
			startRound();
		}
		catch (Throwable e)
		{
			Logger.logException(e, "Exception in initForTryAgain:");
		}
	}

	private void bindViews()
	{
		View backgroundLayout = rootView.findViewById(R.id.background_layout);
		// The background catches taps outside the buttons; these count only once a round has
		// ended.
		backgroundLayout.setOnClickListener(this);

		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
		bottomLayout = rootView.findViewById(R.id.bottom_layout);
		bottomFailed = rootView.findViewById(R.id.bottom_failed);
		failedTextView = (TextView) rootView.findViewById(R.id.failed_text_view);
		applyFont(failedTextView);
		tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
		applyFont(tapToContinueTextView);

		random = new Random();
		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

		rootView.findViewById(R.id.black_button).setOnClickListener(this);
		rootView.findViewById(R.id.red_button).setOnClickListener(this);
		rootView.findViewById(R.id.green_button).setOnClickListener(this);

		buttonsView = new RandomLinesTextView(getActivity());
		buttonsView.regenerateLines();

		LinearLayout linearLayout1 = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		linearLayout1.addView(buttonsView, params);
	}

	@Override
	public void startRound()
	{
		// advanceRound must run first so the message texts and maxTime are set; nextRound then
		// depends on currentRound already being advanced.
		advanceRound();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	private void advanceRound()
	{
		currentRound++;
		if (currentRound == 1)
		{
			headerText = getLevelTitle();
			ruleText = getString(R.string.level31_rule);
			maxTime = timeLimitRound1;
		}
		else if (currentRound == 2)
		{
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level31_rule);
			maxTime = timeLimitRound2;
		}
		else if (currentRound == 3)
		{
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level31_rule);
			maxTime = timeLimitRound3;
		}

		tapCount = 0;
		roundText = getRoundText();
		canContinue = false;
		timeExpired = false;
		roundEnded = false;
		tapToContinueText = getString(R.string.level33_tap_to_continue);
		wrongView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void nextRound()
	{
		roundEnded = false;
		// Round 1 is played with two lines and no green button; later rounds add the third line
		// and show green.
		if (currentRound == 1)
		{
			buttonsView.setThreeLines(false);
			rootView.findViewById(R.id.green_button).setVisibility(View.GONE);
		}
		else
		{
			buttonsView.setThreeLines(true);
			rootView.findViewById(R.id.green_button).setVisibility(View.VISIBLE);
		}

		wrongView.setVisibility(View.INVISIBLE);
		buttonsView.regenerateLines();

		showTapPanel();

		startTimer(0);
	}

	private void showTapPanel()
	{
		bottomFailed.setVisibility(View.GONE);

		bottomLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void calculateStars()
	{
		// Compares the summed scores with the summed limits: under 60% gives 5 stars, under 70% 4,
		// under 80% 3, under 90% 2, and anything else 1. With limits 420, 470 and 500 (sum 1390)
		// and scores totalling 900, the ratio is about 0.65, so 4 stars.
		int sumTime = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
		int sumScores = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
		starCount = 1;
		if (sumScores < sumTime * 0.6d)
		{
			starCount = 5;
		}
		else if (sumScores < sumTime * 0.7d)
		{
			starCount = 4;
		}
		else if (sumScores < sumTime * 0.8d)
		{
			starCount = 3;
		}
		else if (sumScores < sumTime * 0.9d)
		{
			starCount = 2;
		}
	}

	@Override
	public void passRoundWithMaximum()
	{
		try
		{
			if (roundScores == null) return;

			if (currentRound == 1)
			{
				// 59% sits just under the 60% threshold, so if all three rounds are scored this
				// way, their sum rates 5 stars.
				roundScores.put(1, (int) (timeLimitRound1 * 0.59d));
			}
			else if (currentRound == 2)
			{
				roundScores.put(2, (int) (timeLimitRound2 * 0.59d));
			}
			else if (currentRound == 3)
			{
				roundScores.put(3, (int) (timeLimitRound3 * 0.59d));
			}

		}
		catch (Throwable e)
		{
			try
			{
				Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
			}
			catch (Throwable e1)
			{
				Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
			}
		}
	}

	@Override
	public void onRelease()
	{
		releaseViews();
		callback = null;
		// Also makes a still-running TimerTask cancel itself on its next tick.
		roundEnded = true;
		try
		{
			if (timer != null)
				timer.cancel();
		}
		catch (Throwable ignored)
		{}
		timer = null;
	}

	@Override
	public void onLevelStop()
	{
		super.onLevelStop();
		// Stops the ticking while the level is stopped; the next nextRound call creates a fresh
		// timer.
		if (timer != null)
		{
			timer.cancel();
		}
	}

	@Override
	public void onClick(View v)
	{
		// After a round ends, taps are ignored until canContinue is set; then any tap, on the
		// background or on a button, opens the failed screen.
		if (roundEnded)
		{
			if (canContinue)
			{
				showFailedScreen();
			}
			return;
		}

		boolean correctlyTapped = false;
		if (v.getId() == R.id.black_button)
		{
			if (!buttonsView.isBlackWinner())
			{
				endRound(false);
			}
			else
			{
				correctlyTapped = true;
			}
		}
		else if (v.getId() == R.id.green_button)
		{
			if (!buttonsView.isGreenWinner())
			{
				endRound(false);
			}
			else
			{
				correctlyTapped = true;
			}
		}
		else if (v.getId() == R.id.red_button)
		{
			if (!buttonsView.isRedWinner())
			{
				endRound(false);
			}
			else
			{
				correctlyTapped = true;
			}
		}

		// Background taps match no button id and leave correctlyTapped false, so they neither
		// score nor fail.
		if (correctlyTapped)
		{
			tapCount++;
			if (tapCount == maxTaps)
			{
				roundEnded = true;
				timer.cancel();
				// The score is the tick count at the last correct tap, so faster play gives a
				// lower score and more stars.
				roundScores.put(currentRound, elapsedTicks);

				if (currentRound == totalRounds)
				{
					finishRound();
				}
				else
				{
					startRound();
				}
			}
			else
			{
				// Fewer than maxTaps so far, so a new set of lines is drawn for the next tap.
				buttonsView.regenerateLines();
				buttonsView.invalidate();
			}
		}
	}

	private void endRound(boolean isFailed)
	{
		try
		{
			// Set first so that further taps are ignored at once and the timer task stops on its
			// next tick.
			roundEnded = true;
			playWrongAnimation();
			// After the bounce, the tap-to-continue hint is posted, and canContinue is set only
			// while the fragment is still added and has an activity.
			showWithBounce(null, new AnimationHelper.AnimationEndListener()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							try
							{
								if (!isAdded())
								{
									return;
								}

								postTapToContinue(0);

								Activity activity = getActivity();
								if (activity == null)
								{
									canContinue = false;
									return;
								}
								canContinue = true;
							}
							catch (Throwable e)
							{
								Logger.logException(e, "Exception in onAnimationEnd");
							}
						}
					}
			);
		}
		catch (Throwable e)
		{
			Logger.logException(e, "Exception animating Wrong in Level1Fragment");
		}
	}

	@Override
	public void onPauseBlocked()
	{
		super.onPauseBlocked();
		// A pause during play is reported as a failure with the default pause message.
		callback.showFailed(getLevelTitle(), getString(R.string.on_pause_error_default), "", getRoundText());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Scores, level number and round count are set only on first inflation; later calls reuse
		// the bound views.
		if (rootView == null)
		{
			initScores();
			levelNumber = 31;
			totalRounds = 3;

			rootView = inflater.inflate(R.layout.fragment_level31, container, false);

			bindViews();
		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());

		return rootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Both onAttach overloads may run for one attach; the null check keeps the first callback.
		if (callback == null)
		{
			if (activity instanceof GameCallback)
			{
				callback = (GameCallback) activity;
			}
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		if (callback == null)
		{
			if (context instanceof GameCallback)
			{
				callback = (GameCallback) context;
			}
		}
	}

	private void applyFont(TextView textView)
	{
		textView.setTypeface(AppPreferences.font);
	}

	public void showFailedScreen()
	{
		try
		{
			if (!isAdded()) return;

			roundEnded = true;

			String failedTitle = getString(R.string.you_failed_upper);
			String failedText = timeExpired ? getString(R.string.time_is_up) : getString(R.string.failed_try_again_carefully);
			callback.showFailed(failedTitle, failedText, null, getRoundText());
		}
		catch (Throwable e)
		{
			Logger.logException(e, "Level31Fragment setFailedScreen");
		}
	}
}
