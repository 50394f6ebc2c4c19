/*
 * Runs a five-round level in which twelve dice images spin at different speeds and the player must
 * tap the one die that drew random index 0 before a tick counter reaches the round limit.
 * setupRound prepares the round's rule text, time limit and spin durations, startRound hands the
 * round message to the callback, and nextRound starts the animations and the countdown. onClick
 * and the timer thread both end a round through the shared roundEnded flag. A correct tap stores
 * the tick count in roundScores and advances, while a wrong tap or a timeout runs
 * showWrongFeedback, after which a further tap opens the failed screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class RotatingDiceFragment extends BaseLevelFragment implements View.OnClickListener
{
	/**
	 * Per-round tick limits, fixed in the constructor and read by setupRound, passRoundWithMaximum
	 * and calculateStars.
	 */
	private final int round1Time;
	private final int round2Time;
	private final int round3Time;
	private final int round4Time;
	private final int round5Time;

	private List<ImageView> cardViews;
	private Timer countdownTimer;
	private TextView tapToContinueTextView;
	/**
	 * Set only when the countdown expires, so showFailedScreen can pick the time-up message over
	 * the wrong-tap message; showFailedScreen resets it.
	 */
	private boolean timeUp;
	/**
	 * Gates the tap that leaves the wrong-answer state; it turns true 1500 ms after
	 * showWrongFeedback or when its bounce ends, whichever comes first.
	 */
	private boolean continueEnabled;
	/**
	 * True from startTimer until showWrongFeedback; onClick ignores answers while it is false.
	 */
	private boolean timerRunning;
	/**
	 * Reassigned on each startCardAnimations pass to the card that drew index 0; onClick compares
	 * view ids with correctCardId and showWrongFeedback tints this view green.
	 */
	private ImageView correctCard;
	/**
	 * Milliseconds per full turn for each random index, so smaller values spin faster; refilled by
	 * setupRound every round.
	 */
	private List<Long> cardDurations;
	private int correctCardId;
	/**
	 * Indices already drawn during one pass over the cards, so no two cards share an index and
	 * exactly one card gets index 0.
	 */
	private HashSet<Integer> usedIndices;
	/**
	 * Chosen once in initViews; when true the cards spin with property animators tracked in
	 * runningAnimators, otherwise with view animations.
	 */
	private boolean useObjectAnimator;

	public RotatingDiceFragment()
	{
		// tickInterval is the timer period in milliseconds, so each millisecond budget becomes a
		// tick count; with a tickInterval of 100 the first round allows 6000 / 100 = 60 ticks, and
		// integer division drops any remainder.
		int interval = tickInterval;
		round1Time = 6000 / interval;
		round2Time = 8000 / interval;
		round3Time = 16000 / interval;
		round4Time = 18000 / interval;
		round5Time = 23000 / interval;
	}

	/**
	 * Gives each card a unique random index from 0 to 11, uses it to pick the card's spin speed
	 * from cardDurations and to decide whether that card is the target, then shows the round's die
	 * face. Since twelve cards draw from twelve indices without repeats, each pass assigns index 0
	 * to exactly one card. Earlier animations are cleared first so no card runs two rotations at
	 * once.
	 */
	private void startCardAnimations() {
		try
		{
			if (!isAdded()) return;

			clearAnimations();

			for (int i = 0; i < cardViews.size(); i++) {

				int randomIndex = pickRandomIndex(12);
				ImageView card = cardViews.get(i);

				// the card that draws index 0 is the one to find
				if (randomIndex == 0)
				{
					correctCardId = card.getId();
					correctCard = card;
				}

				// From round two on, cards at even list positions spin the opposite way to their
				// neighbours.
				if (i % 2 == 0 && currentRound > 1)
				{
					if (useObjectAnimator) {
						ObjectAnimator animator = createCounterRotationAnimator(cardDurations.get(randomIndex), card);
						runningAnimators.add(animator);
						animator.start();
					}
					else {
					  card.startAnimation(createCounterRotation(cardDurations.get(randomIndex)));
					}
				}
				else if (useObjectAnimator)
				{
					ObjectAnimator animator = createRotationAnimator(cardDurations.get(randomIndex), card);
					runningAnimators.add(animator);
					animator.start();
				}
				else card.startAnimation(createRotation(cardDurations.get(randomIndex)));

				// Removes a green or red tint left by an earlier failed attempt.
				card.clearColorFilter();
				if (currentRound == 1) card.setImageResource(R.drawable.ic_die_6);
				else if (currentRound == 2) card.setImageResource(R.drawable.ic_die_3);
				else if (currentRound == 3) card.setImageResource(R.drawable.ic_die_5);
				else if (currentRound == 4) card.setImageResource(R.drawable.ic_die_4);
				else card.setImageResource(R.drawable.ic_die_1);
			}
			// Emptied so the next pass can draw all twelve indices again; with all twelve taken
			// pickRandomIndex could never find a free one.
			usedIndices.clear();
		}
		catch (Throwable t)
		{
			Logger.logException(t, "Level152Fragment startAnimatingWheels");
		}
	}

	/**
	 * Starts a fixed-rate countdown on a background Timer, one tick per tickInterval ms with no
	 * initial delay, cancelling any earlier timer so two counters never advance elapsedTicks
	 * together. nextRound passes 0 as the starting count.
	 */
	private void startTimer(int startValue) {
		timerRunning = true;
		// Captured so a timeout that reaches the UI thread after the round has changed is ignored.
		final int round = currentRound;
		elapsedTicks = startValue;
		progressBar.setMax(maxTime);

		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownTimer = new Timer();
		countdownTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The task stops itself once a tap, a timeout or onRelease has set roundEnded, or
				// the level is stopped.
				if (roundEnded || isStopped) {
					cancel();
					return;
				}
				elapsedTicks++;
				progressBar.setProgress(elapsedTicks);
				// With a 60-tick limit, the 60th run of the task brings elapsedTicks from 59 to 60
				// and triggers the timeout.
				if (elapsedTicks >= maxTime) {
					cancel();
					if (roundEnded == false)
					{
						progressBar.setMax(1);
						progressBar.setProgress(1);
						progressBar.setProgress(0);

						Activity activity = getActivity();
						if (activity == null) cancel();
						else activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Skips the timeout if the player already answered or a new round
								// began while this runnable was queued.
								if (!roundEnded && round == currentRound) {
									timeUp = true;
									showWrongFeedback();
								}
							}
						});
					}
				}
			}
		}, 0, tickInterval);
	}

	/**
	 * Shared end of a failed round, reached from a wrong tap or a timeout: it marks the round
	 * ended, stops accepting answers and reveals the target card in green. Taps made before the
	 * 1500 ms delay or the end of the bounce are ignored by onClick.
	 */
	private void showWrongFeedback() {
		try {
			if (!isAdded()) return;
			progressBar.setVisibility(View.INVISIBLE);
			timerRunning = false;
			roundEnded = true;
			correctCard.setColorFilter(ColorUtils.greenBg);

			UiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					continueEnabled = true;
				}
			}, 1500);
			wrongView.bringToFront();
			// After the bounce, shows the tap-to-continue prompt; continuing stays disabled if the
			// fragment no longer has an activity.
			showWithBounce(null, new net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator ignored) {

					try
					{
						if (!isAdded()) return;
						postTapToContinue(0);
						Activity activity = getActivity();
						if (activity == null) continueEnabled = false;
						else continueEnabled = true;
					}
					catch (Throwable t)
					{
						Logger.logException(t, "Exception in onAnimationEnd");
					}
				}
			});
		}
		catch (Throwable t)
		{
			Logger.logException(t, "Exception animating Wrong in Level1Fragment");
		}
	}

	/**
	 * View-animation fallback for a counter-clockwise turn about the card's centre, repeating
	 * endlessly at constant speed; duration is the time for one full turn.
	 */
	private RotateAnimation createCounterRotation(long duration)
	{
		RotateAnimation counterRotate = new RotateAnimation(
				0f, -360f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		counterRotate.setDuration(duration);
		counterRotate.setRepeatCount(Animation.INFINITE);
		counterRotate.setRepeatMode(Animation.RESTART);
		counterRotate.setInterpolator(new LinearInterpolator());
		return counterRotate;
	}

	private RotateAnimation createRotation(long duration)
	{
		RotateAnimation rotate = new RotateAnimation(
				0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(duration);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setRepeatMode(Animation.RESTART);
		rotate.setInterpolator(new LinearInterpolator());
		return rotate;
	}

	/**
	 * Looks up the progress bar, the twelve cards and the feedback views once per inflated layout,
	 * and makes this fragment the click listener of every card so all answers arrive in onClick.
	 */
	private void initViews()
	{
		useObjectAnimator = AnimationFactory.isAnimationScaleNormal();
		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

		random = new Random();
		usedIndices = new HashSet<>();
		cardDurations = new ArrayList<>(9);
		cardViews = new ArrayList<>(9);
		cardViews.add((ImageView) rootView.findViewById(R.id.card1));
		cardViews.add((ImageView) rootView.findViewById(R.id.card2));
		cardViews.add((ImageView) rootView.findViewById(R.id.card3));
		cardViews.add((ImageView) rootView.findViewById(R.id.card4));
		cardViews.add((ImageView) rootView.findViewById(R.id.card5));
		cardViews.add((ImageView) rootView.findViewById(R.id.card6));
		cardViews.add((ImageView) rootView.findViewById(R.id.card7));
		cardViews.add((ImageView) rootView.findViewById(R.id.card8));
		cardViews.add((ImageView) rootView.findViewById(R.id.card9));
		cardViews.add((ImageView) rootView.findViewById(R.id.card10));
		cardViews.add((ImageView) rootView.findViewById(R.id.card11));
		cardViews.add((ImageView) rootView.findViewById(R.id.card12));
		for (ImageView card : cardViews) card.setOnClickListener(this);

		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

		tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
		tapToContinueTextView.setTypeface(AppPreferences.font);
	}

	/**
	 * Prepares the next round without starting it: bumps currentRound, clears flags and
	 * animations, and fills maxTime, texts and cardDurations. startCardAnimations reads the
	 * duration list by indices 0 to 11, so each branch must add at least twelve entries. Any round
	 * number above four takes the final branch.
	 */
	private void setupRound()
	{
		clearAnimations();
		// restartRound lowers currentRound before startRound calls this, so the increment replays
		// the same round on a retry, or starts round one after a reset to 0.
		currentRound++;
		timeUp = false;
		continueEnabled = false;
		roundEnded = false;
		usedIndices.clear();
		cardDurations.clear();
		
		if (currentRound == 1)
		{
			headerText = getLevelTitle();
			ruleText = getString(R.string.level24_rule_1);
			maxTime = round1Time;
			cardDurations.add(2500L);
			cardDurations.add(3600L);
			cardDurations.add(8000L);
			cardDurations.add(4250L);
			cardDurations.add(5250L);
			cardDurations.add(6200L);
			cardDurations.add(9000L);
			cardDurations.add(6400L);
			cardDurations.add(4550L);
      cardDurations.add(4950L);
      cardDurations.add(3950L);
			cardDurations.add(3850L);
			cardDurations.add(3750L);
		}
		else if (currentRound == 2)
		{
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level24_rule_1);
			maxTime = round2Time;
			cardDurations.add(1200L);
			cardDurations.add(2400L);
			cardDurations.add(2600L);
			cardDurations.add(2850L);
			cardDurations.add(3050L);
			cardDurations.add(2300L);
			cardDurations.add(2350L);
			cardDurations.add(4400L);
			cardDurations.add(4550L);
			cardDurations.add(3000L);
			cardDurations.add(3100L);
			cardDurations.add(3080L);
		}
		else if (currentRound == 3)
		{
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level24_rule_1);
			maxTime = round3Time;
			cardDurations.add(7700L);
			cardDurations.add(11800L);
			cardDurations.add(11600L);
			cardDurations.add(11500L);
      cardDurations.add(10050L);
      cardDurations.add(13600L);
      cardDurations.add(12700L);
			cardDurations.add(11800L);
			cardDurations.add(11600L);
			cardDurations.add(10450L);
			cardDurations.add(10950L);
			cardDurations.add(10850L);
		}
		else if (currentRound == 4)
		{
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level24_rule_1);
			maxTime = round4Time;
			cardDurations.add(1100L);
			cardDurations.add(1720L);
			cardDurations.add(1750L);
			cardDurations.add(1860L);
			cardDurations.add(1870L);
			cardDurations.add(1880L);
			cardDurations.add(1890L);
			cardDurations.add(1600L);
			cardDurations.add(1800L);
			cardDurations.add(1700L);
			cardDurations.add(1780L);
			cardDurations.add(1650L);
		}
		else
		{
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level24_rule_2);
			maxTime = round5Time;
			cardDurations.add(19000L);
			cardDurations.add(12500L);
			cardDurations.add(13205L);
			cardDurations.add(13100L);
      cardDurations.add(11100L);
      cardDurations.add(11300L);
      cardDurations.add(11400L);
      cardDurations.add(11500L);
      cardDurations.add(11600L);
			cardDurations.add(12400L);
			cardDurations.add(12500L);
			cardDurations.add(12600L);
		}
		wrongView.setVisibility(View.INVISIBLE);
		tapToContinueTextView.setText("");
		roundText = getRoundText();
		tapToContinueText = getString(R.string.level33_tap_to_continue);
		continueEnabled = false;
	}

	/**
	 * Draws from 0 to limit - 1 and retries by recursion until it finds an index not in
	 * usedIndices, then records it. It only returns while fewer than limit indices are used; with
	 * twelve cards and a limit of 12 the last card receives the single remaining index.
	 */
	private int pickRandomIndex(int limit)
	{
		int index = random.nextInt(limit);
		if (usedIndices.contains(index)) return pickRandomIndex(limit);
		usedIndices.add(index);
		return index;
	}

	private void showFailedScreen()
	{
		try
		{
			if (!isAdded()) return;
			// The time-up text applies only when the countdown ended the round; a wrong tap gets
			// the failure text.
			if (timeUp)
			{
				ruleText = getString(R.string.level24_time_is_up);
				timeUp = false;
			}
			else ruleText = getString(R.string.level24_failed);
			tapToContinueText = "";
			headerText = getString(R.string.you_failed_upper);
			roundText = getRoundText();
			callback.showFailedScreen(headerText, ruleText, tapToContinueText, roundText, currentRound);
		}
		catch (Throwable t)
		{
			Logger.logException(t, "Level152Fragment setFailedScreen");
		}
	}

	/**
	 * A blocked pause is reported to the callback as a failed screen for the current round.
	 */
	@Override
	public void onPauseBlocked()
	{
		super.onPauseBlocked();
		callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText(), currentRound);
	}

	/**
	 * Sums the ticks used over all five rounds and compares them with the summed limits; fewer
	 * ticks earn more stars, with one star as the floor. With a tickInterval of 100 the limits
	 * total 60 + 80 + 160 + 180 + 230 = 710, so under 0.57 × 710 ≈ 404.7 ticks earns five stars
	 * and 632 or more earns one.
	 */
	@Override
	public void calculateStars()
	{
		int totalTime = round1Time + round2Time + round3Time + round4Time + round5Time;
		int userTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

		starCount = 1;
		if (userTime < 0.57*totalTime) starCount = 5;
		else if (userTime < 0.69*totalTime) starCount = 4;
		else if (userTime < 0.77*totalTime) starCount = 3;
		else if (userTime < 0.89*totalTime) starCount = 2;
	}

	@Override
	public void restartRound(boolean tryAgain)
	{
		try
		{
			// tryAgain replays the current round because setupRound adds one back; otherwise play
			// restarts from round one.
			if (tryAgain) currentRound--;
			else currentRound = 0;
			roundEnded = false;
			startRound();
		}
		catch (Throwable e)
		{
			Logger.logException(e, "Exception in initForTryAgain:");
		}
	}

	/**
	 * The cards stay still until nextRound runs; this only sets up the round and shows its message
	 * after delay.
	 */
	@Override
	public void startRound()
	{
		setupRound();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	@Override
	public void nextRound()
	{
		startCardAnimations();
		startTimer(0);
	}

	@Override
	public void passRoundWithMaximum()
	{
		try
		{
			if (roundScores != null)
			{
				// Stores 56% of the round's limit, just below the 0.57 five-star threshold, so
				// passing every round this way yields five stars; a 60-tick round stores (int)
				// 33.6 = 33.
				if (currentRound == 1) roundScores.put(currentRound, (int) (round1Time * 0.56d));
				else if (currentRound == 2) roundScores.put(currentRound, (int) (round2Time * 0.56d));
        else if (currentRound == 3) roundScores.put(currentRound, (int) (round3Time * 0.56d));
        else if (currentRound == 4) roundScores.put(currentRound, (int) (round4Time * 0.56d));
        else roundScores.put(currentRound, (int) (round5Time * 0.56d));
			}
		}
		catch (Throwable t)
		{
			try
			{
				Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
			}
			catch (Throwable inner)
			{
				Logger.logException(inner, "Exception in passRoundWithMaximum in Level5Fragment");
			}
		}
	}

	@Override
	public void onRelease()
	{
		releaseViews();
		callback = null;
		// Also makes any timer task still scheduled cancel itself on its next run.
		roundEnded = true;

		try
		{
			if (countdownTimer != null)
			{
				countdownTimer.cancel();
				countdownTimer = null;
			}
		}
		catch (Throwable ignored) { }

		clearAnimations();
	}

	@Override
	public void onLevelStop()
	{
		super.onLevelStop();
		clearAnimations();
		if (countdownTimer != null) countdownTimer.cancel();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Android can call both onAttach overloads, so the null check keeps the first callback
		// found.
		if (callback == null && context instanceof GameCallback) callback = (GameCallback) context;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if (callback == null && activity instanceof GameCallback) callback = (GameCallback) activity;
	}

	@Override
	public void onClick(View v)
	{
		// Once a round has ended, any card tap acts as continue after continueEnabled is set;
		// clearing it first stops a second tap from opening the failed screen again.
		if (roundEnded)
		{
			if (continueEnabled)
			{
				continueEnabled = false;
				showFailedScreen();
			}
		}
		else
		{
			// The timer is cancelled before the answer is judged so it cannot also fire a timeout
			// for this round.
			if (timerRunning)
			{
        countdownTimer.cancel();
				roundEnded = true;
				if (v.getId() == correctCardId)
				{
					// The score is the number of ticks taken, so a faster answer scores lower.
					roundScores.put(currentRound, elapsedTicks);
					if (currentRound == totalRounds)
					{
						calculateStars();
						callback.showSuccessScreen(getBeFasterMessage(), starCount);
					}
					else startRound();
				}
				else
				{
					// The tapped card turns red while showWrongFeedback turns the target green,
					// showing both.
					if (v instanceof ImageView) ((ImageView) v).setColorFilter(ColorUtils.redBg);
					showWrongFeedback();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// The inflated view is kept across calls, so scores, level constants and view lookups are
		// set up once, while the progress bar is reset each time.
		if (rootView == null)
		{
			initScores();
			levelNumber = 318;
			totalRounds = 5;
			rootView = inflater.inflate(R.layout.fragment_level318, container, false);
			initViews();
		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());
		return rootView;
	}

	/**
	 * Field initializers run before the constructor body, so this list exists before any call to
	 * clearAnimations.
	 */
	private final List<ObjectAnimator> runningAnimators = new ArrayList<>();

	public void clearAnimations()
	{
		try
		{
			// Stops both kinds of rotation, since startCardAnimations used one or the other
			// depending on useObjectAnimator.
			for (ImageView card : cardViews) card.clearAnimation();
			if (runningAnimators.size() > 0) {
				for (ObjectAnimator animator : runningAnimators) animator.cancel();
				runningAnimators.clear();
			}
		}
		catch (Throwable t)
		{
			Logger.logException(t, "clearAnimations Level152Fragment");
		}
	}

	ObjectAnimator createCounterRotationAnimator(long duration, View card)
	{
		// Property-animator version of createCounterRotation; Animation.INFINITE and
		// Animation.RESTART share their values with ValueAnimator's constants, so the animator
		// repeats forever from the start.
		ObjectAnimator counterRotate = ObjectAnimator.ofFloat(card, "rotation", 0, -360f);
		counterRotate.setDuration(duration);
		counterRotate.setRepeatCount(Animation.INFINITE);
		counterRotate.setRepeatMode(Animation.RESTART);
		counterRotate.setInterpolator(new LinearInterpolator());
		return counterRotate;
	}

	ObjectAnimator createRotationAnimator(long duration, View card)
	{
		ObjectAnimator rotate = ObjectAnimator.ofFloat(card, "rotation", 0, 360f);
		rotate.setDuration(duration);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setRepeatMode(Animation.RESTART);
		rotate.setInterpolator(new LinearInterpolator());
		return rotate;
	}
}
